package io.contextmap.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Links an entity to another entity that it refers to without holding it: either a class of this
 * component, or an entity by name in another component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ContextSoftLink {

    Class<?> entity() default void.class;

    String entityName() default "";

    String component() default "";
}
