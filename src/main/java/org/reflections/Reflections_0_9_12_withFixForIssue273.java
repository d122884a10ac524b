package org.reflections;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

import org.reflections.scanners.TypeAnnotationsScanner;

/**
 * Reflections 0.9.12, except that a query whose scanner stored nothing at all gives an empty set
 * where 0.9.12 throws a ReflectionsException (its issue 273).
 */
public class Reflections_0_9_12_withFixForIssue273 extends Reflections {

    public Reflections_0_9_12_withFixForIssue273(Configuration configuration) {
        super(configuration);
    }

    @Override
    public Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
        try {
            return super.getTypesAnnotatedWith(annotation);
        } catch (ReflectionsException e) {
            // 0.9.12 also reads the subtype index, which is absent when no class has a supertype
            // besides Object; the annotated types themselves are still found.
            return store.keySet().contains(TypeAnnotationsScanner.class.getSimpleName())
                    ? ReflectionUtils.forNames(store.getAll(TypeAnnotationsScanner.class, annotation.getName()), getConfiguration().getClassLoaders())
                    : Collections.emptySet();
        }
    }

    @Override
    public Set<Method> getMethodsAnnotatedWith(Class<? extends Annotation> annotation) {
        try {
            return super.getMethodsAnnotatedWith(annotation);
        } catch (ReflectionsException e) {
            return Collections.emptySet();
        }
    }

    @Override
    public <T> Set<Class<? extends T>> getSubTypesOf(Class<T> type) {
        try {
            return super.getSubTypesOf(type);
        } catch (ReflectionsException e) {
            return Collections.emptySet();
        }
    }
}
