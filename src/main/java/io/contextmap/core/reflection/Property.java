package io.contextmap.core.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * One property of a type as Jackson sees it: its name in the JSON, where its value is read from or
 * written to, and its type. Getter, setter and field may each be null.
 */
public class Property {

    public final String name;
    public final Method getter;
    public final Method setter;
    public final Field field;
    public final Class<?> type;

    public Property(String name, Method getter, Method setter, Field field, Class<?> type) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.field = field;
        this.type = type;
    }
}
