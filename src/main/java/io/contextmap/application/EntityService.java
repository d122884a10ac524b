/*
 * Finds persistence-annotated and context-annotated classes through ReflectionService and turns
 * each one into a DomainObject with its fields, an aggregate-root flag and its links to other
 * found entities. scan first collects the directly annotated classes. It then walks field types
 * outward from document-store style roots and merges both sets before scanClasses converts them.
 * scanClasses builds the set of all found class names first, and toEntity records only those
 * dependencies, base classes and interfaces whose names are in that set. Soft links come from
 * ContextSoftLink annotations on fields and public methods, and any scanning exception yields an
 * empty list.
 */
package io.contextmap.application;

import io.contextmap.annotations.entity.ContextSoftLink;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.DomainObject;
import io.contextmap.model.SoftLink;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class EntityService {

    /**
     * Cap on how many DomainObjects scanClasses returns; classes beyond it are dropped without any
     * message.
     */
    private static final int MAX_NR_OF_ENTITIES = 100;

    /**
     * Fully qualified annotation names handed to ReflectionService; a class carrying any of them
     * is treated as an entity.
     */
    private static final String[] classesUsedByEntities = new String[]{"javax.persistence.Entity", "javax.persistence.MappedSuperclass", "jakarta.persistence.Entity", "jakarta.persistence.MappedSuperclass",
            "org.springframework.data.mongodb.core.mapping.Document", "org.springframework.data.elasticsearch.annotations.Document", "org.springframework.data.solr.core.mapping.SolrDocument",
            "org.springframework.data.couchbase.core.mapping.Document", "org.springframework.data.redis.core.RedisHash", "org.springframework.data.cassandra.core.mapping.Table", "org.springframework.data.neo4j.core.schema.Node", "io.contextmap.annotations.ContextAggregateRoot", "io.contextmap.annotations.ContextEntity",
            "com.microsoft.azure.spring.data.cosmosdb.core.mapping.Document", "com.azure.spring.data.cosmos.core.mapping.Container"};

    /**
     * Annotations whose classes also seed the nested-field walk, so classes reachable through
     * their fields become entities without an annotation of their own; every entry here also
     * appears in classesUsedByEntities.
     */
    private static final String[] classesUsedByEntitiesWhereFieldsAreAutomaticallyEntities = new String[]{
            "org.springframework.data.mongodb.core.mapping.Document", "org.springframework.data.elasticsearch.annotations.Document", "org.springframework.data.solr.core.mapping.SolrDocument",
            "org.springframework.data.couchbase.core.mapping.Document", "com.microsoft.azure.spring.data.cosmosdb.core.mapping.Document", "com.azure.spring.data.cosmos.core.mapping.Container",
            "io.contextmap.annotations.ContextAggregateRoot"};

    /**
     * Annotation names that make isAggregateRoot return true; the entries are the same seven names
     * as in classesUsedByEntitiesWhereFieldsAreAutomaticallyEntities.
     */
    private static final Set<String> classesSeenAsAggregateRoot = new HashSet<>(Arrays.asList("io.contextmap.annotations.ContextAggregateRoot", "org.springframework.data.mongodb.core.mapping.Document",
            "org.springframework.data.elasticsearch.annotations.Document",
            "org.springframework.data.solr.core.mapping.SolrDocument",
            "org.springframework.data.couchbase.core.mapping.Document",
            "com.microsoft.azure.spring.data.cosmosdb.core.mapping.Document",
            "com.azure.spring.data.cosmos.core.mapping.Container"));

    private final ReflectionService reflectionService;

    public EntityService(ReflectionService reflectionService) {
        this.reflectionService = reflectionService;
    }

    public List<DomainObject> scan() {
        try {
            // A set, so a class found both directly and through the nested walk is converted only
            // once.
            Set<Class<?>> classes = new HashSet<>();
            Collection<Class<?>> classesFromEntities = reflectionService.scanForClassesAnnotatedWith(classesUsedByEntities);
            classes.addAll(classesFromEntities);

            Collection<Class<?>> classesFromNestedEntities = getClassesWithFieldsThatShouldAlsoBeIncluded();
            classes.addAll(classesFromNestedEntities);

            return scanClasses(classes);
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for entities");
            return Collections.emptyList();
        }
    }

    /**
     * For managed types like Mongodb or Elasticsearch we want to scan fields as well
     */
    private Set<Class<?>> getClassesWithFieldsThatShouldAlsoBeIncluded() throws Exception {
        // Breadth-first walk from the root classes: each dequeued class is inspected, and the
        // types of its non-static, non-transient fields are queued when ReflectionService places
        // them in the source directory; any other type is marked processed so it is checked just
        // once. Because processedClasses is consulted before queueing, a cycle such as A holding a
        // B and B holding an A ends after both are visited.
        Collection<Class<?>> classesToGetNestedFieldsOf = reflectionService.scanForClassesAnnotatedWith(classesUsedByEntitiesWhereFieldsAreAutomaticallyEntities);
        if (classesToGetNestedFieldsOf.isEmpty()) {
            return Collections.emptySet();
        }

        List<Class<?>> classesToProcess = new ArrayList<>(classesToGetNestedFieldsOf);
        final Set<Class<?>> entityClasses = new HashSet<>();
        final Set<Class<?>> processedClasses = new HashSet<>();
        while (!classesToProcess.isEmpty()) {
            // remove(0) makes the list a FIFO queue; a class can be queued twice before it is
            // dequeued, which only repeats work because entityClasses is a set.
            Class<?> classToProcess = classesToProcess.remove(0);
            processedClasses.add(classToProcess);
            // Enums still have their fields walked but are not reported as entities.
            if (!classToProcess.isEnum()) {
                entityClasses.add(classToProcess);
            }

            Arrays.stream(classToProcess.getDeclaredFields())
                    .filter(field -> !Modifier.isStatic(field.getModifiers()))
                    .filter(field -> !Modifier.isTransient(field.getModifiers()))
                    .forEach(field -> {
                        // For generic fields the type arguments are followed instead of the raw
                        // type: Map<String, Address> checks String and Address, and the Map type
                        // itself is never queued. Wildcards and type variables are not Class
                        // instances and are skipped.
                        if (field.getGenericType() instanceof ParameterizedType) {
                            ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
                            Type[] parameterTypes = parameterizedType.getActualTypeArguments();
                            List<Class<?>> parameterClasses = new ArrayList<>();
                            if (parameterTypes != null) {
                                parameterClasses = Arrays.stream(parameterTypes)
                                        .filter(pt -> pt instanceof Class)
                                        .map(pt -> (Class<?>) pt)
                                        .collect(Collectors.toList());
                            }

                            parameterClasses.stream()
                                    .filter(cl -> !processedClasses.contains(cl))
                                    .forEach(cl -> {
                                        if (reflectionService.isClassInSourceDirectory(cl)) {
                                            classesToProcess.add(cl);
                                        } else {
                                            processedClasses.add(cl);
                                        }
                                    });

                        } else {
                            // Non-generic fields follow their declared type, and primitives and
                            // arrays go through the same source-directory check.
                            Class<?> fieldType = field.getType();
                            if (!processedClasses.contains(fieldType)) {
                                if (reflectionService.isClassInSourceDirectory(fieldType)) {
                                    classesToProcess.add(fieldType);
                                } else {
                                    processedClasses.add(fieldType);
                                }
                            }
                        }

                    });
        }
        // Includes the root classes themselves, which scan then deduplicates against the directly
        // annotated set.
        return entityClasses;
    }

    /**
     * The name set is built from the whole input before the limit, so an entity may list a
     * dependency whose class was cut by the limit. Because the stream is lazy, only the first 100
     * classes in the collection's iteration order are converted, and for a HashSet that order is
     * unspecified.
     */
    List<DomainObject> scanClasses(Collection<Class<?>> classes) {
        Set<String> allEntityFullyQualifiedNames = classes.stream().map(Class::getName).collect(Collectors.toSet());
        return classes
                .stream()
                .map(type -> toEntity(type, allEntityFullyQualifiedNames))
                .limit(MAX_NR_OF_ENTITIES)
                .collect(Collectors.toList());
    }

    /**
     * The dependency list is filled in this order: raw field types, generic type arguments, base
     * class, then directly declared interfaces, each kept only if its name is among the found
     * entities. Duplicates are kept, so two Address fields put Address in the list twice.
     */
    private DomainObject toEntity(Class<?> type, Set<String> allEntityFullyQualifiedNames) {
        DomainObject entity = new DomainObject();
        entity.name = type.getSimpleName();
        entity.fullyQualifiedName = type.getName();
        entity.aggregateRoot = isAggregateRoot(type);

        // Transient fields are kept here, unlike in the nested walk; static fields are excluded in
        // both places.
        List<FieldDescriptor> fieldDescriptors = Arrays.stream(type.getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .map(this::toFieldDescriptor)
                .collect(Collectors.toList());
        entity.fields = fieldDescriptors.stream().map(FieldDescriptor::getField).collect(Collectors.toList());

        // Copied into a new ArrayList because the base class, interfaces and type arguments are
        // appended afterwards; each field is matched by the raw type name it was created with.
        List<String> dependencies = new ArrayList<>(entity.fields.stream()
                .map(f -> f.typeFullyQualifiedName)
                .filter(allEntityFullyQualifiedNames::contains)
                .collect(Collectors.toList()));

        // Extra scan should already be made for nested entities so we can only include dependencies found in the set
        dependencies.addAll(
                fieldDescriptors.stream()
                        .flatMap(fd -> fd.getParameterClasses().stream())
                        .map(Class::getName)
                        .filter(allEntityFullyQualifiedNames::contains)
                        .collect(Collectors.toList())
        );

        // A superclass counts only if it is itself a found entity; baseTypeNames is set only in
        // that case.
        getBaseClass(type)
                .ifPresent(baseClass -> {
                    String baseClassFQN = baseClass.getName();
                    if (allEntityFullyQualifiedNames.contains(baseClassFQN)) {
                        dependencies.add(baseClassFQN);
                        entity.baseTypeNames = Collections.singletonList(baseClass.getSimpleName());
                    }
                });

        // getInterfaces lists only the interfaces this class declares, not inherited ones;
        // implementationTypeNames is created lazily, so it stays unset when no interface matches.
        getImplementedInterfaces(type)
                .forEach(interfaceClass -> {
                    String interfaceClassFQN = interfaceClass.getName();
                    if (allEntityFullyQualifiedNames.contains(interfaceClassFQN)) {
                        dependencies.add(interfaceClassFQN);
                        if (entity.implementationTypeNames == null) {
                            entity.implementationTypeNames = new ArrayList<>();
                        }
                        entity.implementationTypeNames.add(interfaceClass.getSimpleName());
                    }
                });

        entity.dependsOnEntityFullyQualifiedNames = dependencies;

        entity.softDependsOnEntities = getSoftLinks(type);

        return entity;
    }

    /**
     * An annotation yields a SoftLink either from a non-void entity class or from a non-empty
     * entityName and component pair. The class wins when both forms are given, and an annotation
     * with neither form is skipped. getMethods includes inherited public methods, while only
     * declared fields are inspected.
     */
    private List<SoftLink> getSoftLinks(Class<?> type) {
        List<Annotation> softLinkAnnotations = new ArrayList<>();

        Arrays.stream(type.getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .map(field -> reflectionService.getAnnotation(field, ContextSoftLink.class.getName()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(softLinkAnnotations::add);

        Arrays.stream(type.getMethods())
                .map(method -> reflectionService.getAnnotation(method, ContextSoftLink.class.getName()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(softLinkAnnotations::add);

        List<SoftLink> softLinks = new ArrayList<>();
        for (Annotation softLinkAnnotation : softLinkAnnotations) {
            Optional<?> entity = reflectionService.getAnnotationFieldValue(softLinkAnnotation, "entity");
            // void.class is treated as no class given; entity = Order.class produces a link whose
            // entityName is the full class name and whose componentName is left unset.
            if (entity.isPresent() && !void.class.equals(entity.get())) {
                SoftLink softLink = new SoftLink();
                softLink.entityName = ((Class) entity.get()).getName();
                softLinks.add(softLink);
                continue;
            }

            // Both strings must be present and non-empty, so entityName "Order" with an empty
            // component produces no link.
            Optional<?> entityName = reflectionService.getAnnotationFieldValue(softLinkAnnotation, "entityName");
            Optional<?> component = reflectionService.getAnnotationFieldValue(softLinkAnnotation, "component");
            if (entityName.isPresent() && component.isPresent()) {
                String entityNameString = (String) entityName.get();
                String componentString = (String) component.get();
                if (entityNameString != null && !entityNameString.isEmpty() && componentString != null && !componentString.isEmpty()) {
                    SoftLink softLink = new SoftLink();
                    softLink.entityName = entityNameString;
                    softLink.componentName = componentString;
                    softLinks.add(softLink);
                }
            }
        }
        return softLinks;
    }

    private boolean isAggregateRoot(Class<?> type) {
        // getAnnotations includes @Inherited annotations from superclasses; the first match logs
        // the class name and returns true.
        Annotation[] annotations = type.getAnnotations();
        for (Annotation ann : annotations) {
            String annotationFullyQualifiedName = ann.annotationType().getName();
            if (classesSeenAsAggregateRoot.contains(annotationFullyQualifiedName)) {
                MojoLogger.logger.info("Found aggregate root " + type.getName());
                return true;
            }
        }
        return false;
    }

    private List<Class<?>> getImplementedInterfaces(Class<?> type) {
        return Arrays.asList(type.getInterfaces());
    }

    private Optional<Class<?>> getBaseClass(Class<?> type) {
        // A plain class yields its Class superclass, and extends Base<Long> yields a
        // ParameterizedType whose raw Base is used. Interfaces, primitives and Object give null,
        // which matches neither branch and returns empty.
        Type baseType = type.getGenericSuperclass();
        if (baseType instanceof Class) {
            return Optional.of((Class<?>) baseType);
        } else if (baseType instanceof ParameterizedType && ((ParameterizedType) baseType).getRawType() instanceof Class) {
            return Optional.of((Class<?>) ((ParameterizedType) baseType).getRawType());
        } else {
            return Optional.empty();
        }
    }

    private FieldDescriptor toFieldDescriptor(Field f) {
        // Generic fields show the simple names of their Class type arguments: Map<String, Address>
        // becomes "Map<String,Address>" with parameterClasses [String, Address], while List<?
        // extends X> becomes "List<>" with none. The third argument is always the raw type's full
        // name.
        if (f.getGenericType() instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) f.getGenericType();
            Type[] parameterTypes = parameterizedType.getActualTypeArguments();
            List<Class<?>> parameterClasses = new ArrayList<>();
            if (parameterTypes != null) {
                parameterClasses = Arrays.stream(parameterTypes)
                        .filter(pt -> pt instanceof Class)
                        .map(pt -> (Class<?>) pt)
                        .collect(Collectors.toList());
            }
            String parameterDescription = "<" + parameterClasses.stream().map(Class::getSimpleName)
                    .collect(Collectors.joining(",")) + ">";
            io.contextmap.model.Field field = new io.contextmap.model.Field(f.getName(), f.getType().getSimpleName() + parameterDescription, f.getType().getName());
            return new FieldDescriptor(field, parameterClasses);
        } else {
            io.contextmap.model.Field field = new io.contextmap.model.Field(f.getName(), f.getType().getSimpleName(), f.getType().getName());
            return new FieldDescriptor(field);
        }
    }

    /**
     * Pairs the model field with its Class type arguments so toEntity can add dependencies reached
     * through generics; non-generic fields carry an empty list.
     */
    private static class FieldDescriptor {
        private final io.contextmap.model.Field field;
        private final List<Class<?>> parameterClasses;

        public FieldDescriptor(io.contextmap.model.Field field) {
            this(field, Collections.emptyList());
        }

        public FieldDescriptor(io.contextmap.model.Field field, List<Class<?>> parameterClasses) {
            this.field = field;
            this.parameterClasses = parameterClasses;
        }

        public io.contextmap.model.Field getField() {
            return field;
        }

        public List<Class<?>> getParameterClasses() {
            return parameterClasses;
        }
    }
}
