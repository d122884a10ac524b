/*
 * Builds a tree of ScannedJsonNode values by walking a Java type recursively. toJson maps simple
 * types to leaf nodes, maps arrays and collections to an array node over their element type, and
 * sends any other class through getProperties to an object node. The path list passed down holds
 * the classes being expanded, and each branch gets its own copy with the current class added.
 * Jackson annotations are found by their fully qualified name through the injected
 * ObjectToJsonReflection, and their values are read the same way.
 */
package io.contextmap.core.reflection;

import io.contextmap.model.json.ScannedAnonymousObjectNode;
import io.contextmap.model.json.ScannedArrayNode;
import io.contextmap.model.json.ScannedBooleanNode;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.model.json.ScannedNullNode;
import io.contextmap.model.json.ScannedNumberNode;
import io.contextmap.model.json.ScannedObjectNode;
import io.contextmap.model.json.ScannedStringNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Gives the shape of the JSON that Jackson writes for a type (serialized, as in a response body)
 * or reads for it (deserialized, as in a request body). A class that is already on the path being
 * walked becomes an anonymous object, so recursive types end.
 */
public class ObjectToJsonConverter {

    /**
     * Referenced by name only, so no Jackson class is loaded here.
     */
    private static final String JSON_IGNORE = "com.fasterxml.jackson.annotation.JsonIgnore";
    private static final String JSON_PROPERTY = "com.fasterxml.jackson.annotation.JsonProperty";
    /**
     * These types take the JSON of their first type argument, so Optional<Order> or
     * ResponseEntity<Order> gives the node for Order.
     */
    private static final List<String> WRAPPERS_OF_TYPE_ARGUMENT = Arrays.asList(
            Optional.class.getName(), "org.springframework.http.ResponseEntity", "org.springframework.http.HttpEntity");

    public interface ObjectToJsonLogger {

        void debug(CharSequence text);

        void debug(CharSequence text, Throwable t);

        void info(CharSequence text);

        void error(CharSequence text, Throwable throwable);

        void error(CharSequence text);

        void warn(CharSequence text);
    }

    /**
     * Supplied by the caller so that annotations are matched by the name of their type.
     */
    public interface ObjectToJsonReflection {

        Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName);

        Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName);

        Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName);
    }

    private final ObjectToJsonReflection reflection;
    private final ObjectToJsonLogger logger;

    public ObjectToJsonConverter(ObjectToJsonReflection reflection, ObjectToJsonLogger logger) {
        this.reflection = reflection;
        this.logger = logger;
    }

    /**
     * The given list starts the path, and any type in it becomes an anonymous object instead of
     * being expanded.
     */
    public ScannedJsonNode serializedJson(Class<?> type, Property property, List<Class<?>> typesToExcludeToPreventLoop) {
        return toJson(genericTypeOf(type, property, true), typesToExcludeToPreventLoop, true);
    }

    public ScannedJsonNode deserializedJson(Class<?> type, Property property, List<Class<?>> typesToExcludeToPreventLoop) {
        return toJson(genericTypeOf(type, property, false), typesToExcludeToPreventLoop, false);
    }

    /**
     * The generic form of the type, from the getter's return (serialized) or the setter's
     * parameters (deserialized), else from the field; the raw type where none of them matches.
     */
    private Type genericTypeOf(Class<?> type, Property property, boolean serialized) {
        List<Type> candidates = new ArrayList<>();
        if (serialized && property.getter != null) {
            candidates.add(property.getter.getGenericReturnType());
        }
        if (!serialized && property.setter != null) {
            candidates.addAll(Arrays.asList(property.setter.getGenericParameterTypes()));
        }
        if (property.field != null) {
            candidates.add(property.field.getGenericType());
        }
        // Only a candidate whose raw class equals type is kept. For example, type List with a
        // getter returning List<Order> yields List<Order>, so the array node learns that its
        // element is Order.
        return candidates.stream().filter(candidate -> rawClassOf(candidate) == type).findFirst().orElse(type);
    }

    private ScannedJsonNode toJson(Type genericType, List<Class<?>> path, boolean serialized) {
        Class<?> type = rawClassOf(genericType);
        // Checks go from specific to general, and the order matters: enums, dates and char must
        // hit isString before the later branches.
        if (type == void.class || type == Void.class) {
            return new ScannedNullNode();
        }
        if (isString(type)) {
            return new ScannedStringNode();
        }
        // char was already taken by isString, so the primitives left here are the numeric ones.
        if (type.isPrimitive() && type != boolean.class || Number.class.isAssignableFrom(type)) {
            return new ScannedNumberNode();
        }
        if (type == boolean.class || type == Boolean.class) {
            return new ScannedBooleanNode();
        }
        // Recurses on the element type with the same path; a raw List has Object as its element
        // and so gives an anonymous object.
        if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            ScannedArrayNode arrayNode = new ScannedArrayNode();
            arrayNode.setElement(toJson(elementTypeOf(genericType), path, serialized));
            return arrayNode;
        }
        // The path check is what ends recursion. A Node class with a Node field gives an object
        // whose field is anonymous.
        if (Map.class.isAssignableFrom(type) || type == Object.class || path.contains(type)) {
            return new ScannedAnonymousObjectNode();
        }
        // Wrappers pass the same path on and add no level of their own; a raw Optional unwraps to
        // Object.
        if (isWrapperOfTypeArgument(type)) {
            return toJson(typeArgumentOf(genericType, 0), path, serialized);
        }
        return toObjectNode(type, path, serialized);
    }

    private ScannedJsonNode toObjectNode(Class<?> type, List<Class<?>> path, boolean serialized) {
        logger.debug("Converting " + type.getName() + " to json");
        // Copied so that sibling properties do not see each other's types. Only ancestors count as
        // a loop, so a class used by two fields is expanded twice.
        List<Class<?>> pathWithType = new ArrayList<>(path);
        pathWithType.add(type);
        ScannedObjectNode objectNode = new ScannedObjectNode();
        try {
            for (Property property : getProperties(type, serialized)) {
                // Each property's generic type comes from its own accessors, so a List<Item> field
                // gives an array of Item objects.
                objectNode.addProperty(property.name, toJson(genericTypeOf(property.type, property, serialized), pathWithType, serialized));
            }
        } catch (Throwable t) {
            // A class of the project may refer to classes that its class loader cannot find
            logger.warn("Unable to convert " + type.getName() + " to json");
            logger.debug("Exception", t);
            // The whole object falls back, even when some properties were converted before the
            // failure.
            return new ScannedAnonymousObjectNode();
        }
        return objectNode;
    }

    /**
     * Serialized: the getters and public fields; deserialized: the setters and public fields.
     * Fields come in their declared order, superclasses first, then the properties that have no
     * field. Static and transient fields and everything marked JsonIgnore are left out.
     */
    private List<Property> getProperties(Class<?> type, boolean serialized) {
        // A subclass field named like a superclass field replaces it, but keeps the superclass's
        // position in the LinkedHashMap.
        Map<String, Field> fields = new LinkedHashMap<>();
        List<Class<?>> hierarchy = new ArrayList<>();
        // Stops before Object and inserts at the front, so the topmost class comes first.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            hierarchy.add(0, current);
        }
        hierarchy.forEach(current -> Arrays.stream(current.getDeclaredFields())
                .filter(field -> !field.isSynthetic())
                .forEach(field -> fields.put(field.getName(), field)));

        // accessors holds the methods for the direction asked for and counterparts those for the
        // other direction; both are used for the annotation checks.
        Map<String, Method> accessors = new LinkedHashMap<>();
        Map<String, Method> counterparts = new LinkedHashMap<>();
        // getMethods gives public methods only, inherited ones included. Sorting by name lets
        // putIfAbsent keep a stable first match, e.g. getX wins over isX for property x.
        Arrays.stream(type.getMethods())
                .filter(method -> !Modifier.isStatic(method.getModifiers()) && !method.isBridge())
                .sorted(Comparator.comparing(Method::getName))
                .forEach(method -> {
                    accessorName(method, serialized).ifPresent(name -> accessors.putIfAbsent(name, method));
                    accessorName(method, !serialized).ifPresent(name -> counterparts.putIfAbsent(name, method));
                });

        // Field order comes first, then names that exist only as accessors, such as getFullName
        // without a fullName field.
        List<String> names = new ArrayList<>(fields.keySet());
        accessors.keySet().stream().filter(name -> !fields.containsKey(name)).forEach(names::add);

        List<Property> properties = new ArrayList<>();
        for (String name : names) {
            Field field = fields.get(name);
            Method accessor = accessors.get(name);
            // A static or transient field drops the property even when it has an accessor.
            if (field != null && (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))) {
                continue;
            }
            // Without an accessor only a public field counts; a private field with no getter is
            // left out.
            if (accessor == null && (field == null || !Modifier.isPublic(field.getModifiers()))) {
                continue;
            }
            // For deserialized, this is the setter's first parameter, which accessorName
            // guarantees exists.
            Class<?> propertyType = accessor == null ? field.getType() : serialized ? accessor.getReturnType() : accessor.getParameterTypes()[0];
            // As in Jackson, JsonIgnore and JsonProperty on the getter or the setter apply to both directions
            Property property = serialized
                    ? new Property(name, accessor, counterparts.get(name), field, propertyType)
                    : new Property(name, counterparts.get(name), accessor, field, propertyType);
            // JsonIgnore on any of field, getter or setter drops the property, but
            // JsonIgnore(false) does not.
            if (isAnnotated(property, JSON_IGNORE)) {
                continue;
            }
            // The rebuilt Property carries the JSON name, which toObjectNode uses as the key.
            properties.add(new Property(jsonNameOf(property), property.getter, property.setter, field, propertyType));
        }
        return properties;
    }

    /**
     * getX, and isX only for boolean returns, count as getters; a one-argument setX counts as a
     * setter. Bare get, is or set do not match, and getClass is excluded so that no class property
     * appears.
     */
    private Optional<String> accessorName(Method method, boolean serialized) {
        String name = method.getName();
        if (serialized && method.getParameterCount() == 0 && method.getReturnType() != void.class) {
            if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
                return Optional.of(decapitalize(name.substring(3)));
            }
            if (name.startsWith("is") && name.length() > 2 && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                return Optional.of(decapitalize(name.substring(2)));
            }
        }
        if (!serialized && method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
            return Optional.of(decapitalize(name.substring(3)));
        }
        return Optional.empty();
    }

    /**
     * As Jackson names a property after its accessor: the leading capitals in lower case, so
     * getName gives name and getURL gives url.
     */
    private String decapitalize(String name) {
        StringBuilder result = new StringBuilder(name);
        // Stops at the first character that is not a capital, so URLValue gives urlvalue.
        for (int i = 0; i < result.length() && Character.isUpperCase(result.charAt(i)); i++) {
            result.setCharAt(i, Character.toLowerCase(result.charAt(i)));
        }
        return result.toString();
    }

    private boolean isAnnotated(Property property, String annotationFullyQualifiedName) {
        return annotationsOf(property, annotationFullyQualifiedName)
                .anyMatch(annotation -> (Boolean) reflection.getAnnotationFieldValue(annotation, "value").orElse(true));
    }

    private String jsonNameOf(Property property) {
        // The first non-empty JsonProperty value in the order field, getter, setter wins; an empty
        // value leaves the Java name.
        return annotationsOf(property, JSON_PROPERTY)
                .map(annotation -> (String) reflection.getAnnotationFieldValue(annotation, "value").orElse(""))
                .filter(name -> !name.isEmpty())
                .findFirst()
                .orElse(property.name);
    }

    /**
     * Gathers the named annotation from field, getter and setter in that order and skips those
     * that are absent.
     */
    private Stream<Annotation> annotationsOf(Property property, String annotationFullyQualifiedName) {
        List<Optional<Annotation>> annotations = new ArrayList<>();
        if (property.field != null) {
            annotations.add(reflection.getAnnotation(property.field, annotationFullyQualifiedName));
        }
        if (property.getter != null) {
            annotations.add(reflection.getAnnotation(property.getter, annotationFullyQualifiedName));
        }
        if (property.setter != null) {
            annotations.add(reflection.getAnnotation(property.setter, annotationFullyQualifiedName));
        }
        return annotations.stream().filter(Optional::isPresent).map(Optional::get);
    }

    private boolean isString(Class<?> type) {
        // All of these become string nodes: text, char, enums, Date, Calendar, java.time values
        // and UUID.
        return CharSequence.class.isAssignableFrom(type) || type == char.class || type == Character.class || type.isEnum()
                || Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type)
                || TemporalAccessor.class.isAssignableFrom(type) || type == UUID.class;
    }

    private boolean isWrapperOfTypeArgument(Class<?> type) {
        // Walks superclasses, so a subclass of ResponseEntity also unwraps; interfaces are not
        // checked.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (WRAPPERS_OF_TYPE_ARGUMENT.contains(current.getName())) {
                return true;
            }
        }
        return false;
    }

    private Type elementTypeOf(Type genericType) {
        if (genericType instanceof GenericArrayType) {
            return ((GenericArrayType) genericType).getGenericComponentType();
        }
        Class<?> type = rawClassOf(genericType);
        // A raw collection has no type argument, so its element comes out as Object.
        return type.isArray() ? type.getComponentType() : typeArgumentOf(genericType, 0);
    }

    private Type typeArgumentOf(Type genericType, int index) {
        if (genericType instanceof ParameterizedType) {
            return ((ParameterizedType) genericType).getActualTypeArguments()[index];
        }
        // A raw type has no arguments to read, so Object is used.
        return Object.class;
    }

    private Class<?> rawClassOf(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClassOf(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            // Builds an empty array to obtain the array class, e.g. T[] with T bounded by Number
            // gives Number[].
            return java.lang.reflect.Array.newInstance(rawClassOf(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            // Wildcards and type variables take their first upper bound: ? extends Item gives
            // Item, and an unbounded T gives Object.
            return rawClassOf(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawClassOf(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }
}
