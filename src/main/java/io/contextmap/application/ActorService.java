/*
 * Finds the classes annotated with ContextActor through ReflectionService and turns each one into
 * an Actor. The annotation is looked up a second time per class, and a class whose lookup comes
 * back empty is dropped. A failure anywhere in the stream gives an empty list, not a partial one.
 */
package io.contextmap.application;

import io.contextmap.annotations.ContextActor;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.Actor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ActorService {

    private final ReflectionService reflectionService;

    public ActorService(ReflectionService reflectionService) {
        this.reflectionService = reflectionService;
    }

    /**
     * Any exception during the scan gives an empty list with only a warning.
     */
    public List<Actor> scan() {
        try {
            // Annotations are passed by fully qualified name; here only the one is asked for.
            String[] classesUsedByActors = new String[]{ContextActor.class.getName()};
            Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(classesUsedByActors);
            return classes.stream()
                    .map(this::toActor)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Only the message is logged, not the exception, so its cause does not appear in the
            // output.
            MojoLogger.logger.warn("Unable to scan for actors");
            return Collections.emptyList();
        }
    }

    /**
     * The name defaults to the simple class name; a non-empty name in the annotation overrides it.
     */
    private Optional<Actor> toActor(Class<?> type) {
        // This runs inside scan's stream, so an exception here, such as a failed cast, empties the
        // whole result and not just this actor.
        return reflectionService.getAnnotation(type, ContextActor.class.getName()).map(annotation -> {
            ContextActor contextActor = (ContextActor) annotation;
            Actor actor = new Actor();
            actor.name = contextActor.name().isEmpty() ? type.getSimpleName() : contextActor.name();
            actor.description = contextActor.value();
            return actor;
        });
    }
}
