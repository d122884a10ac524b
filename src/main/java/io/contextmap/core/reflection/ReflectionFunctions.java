package io.contextmap.core.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Annotations are matched by the name of their type, so that annotations loaded by the project's
 * class loader are found without this plugin depending on them.
 */
public class ReflectionFunctions {

    public static Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName) {
        return getAnnotationOf(type, annotationFullyQualifiedName);
    }

    public static Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName) {
        return getAnnotationOf(method, annotationFullyQualifiedName);
    }

    public static Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName) {
        return getAnnotationOf(field, annotationFullyQualifiedName);
    }

    /**
     * The parameters that carry the annotation, in the order of the method's parameters.
     */
    public static Map<Parameter, Annotation> getArgumentsWithAnnotation(Method method, String annotationFullyQualifiedName) {
        Map<Parameter, Annotation> result = new LinkedHashMap<>();
        for (Parameter parameter : method.getParameters()) {
            getAnnotationOf(parameter, annotationFullyQualifiedName).ifPresent(annotation -> result.put(parameter, annotation));
        }
        return result;
    }

    /**
     * The value of the annotation's attribute, empty where the annotation type has no such
     * attribute or it cannot be read.
     */
    public static Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName) {
        try {
            Method attribute = annotation.annotationType().getMethod(fieldName);
            attribute.setAccessible(true);
            return Optional.ofNullable(attribute.invoke(annotation));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static Optional<Annotation> getAnnotationOf(AnnotatedElement element, String annotationFullyQualifiedName) {
        return Arrays.stream(element.getAnnotations())
                .filter(annotation -> annotation.annotationType().getName().equals(annotationFullyQualifiedName))
                .findFirst();
    }
}
