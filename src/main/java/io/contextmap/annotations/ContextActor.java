package io.contextmap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an actor that uses this component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContextActor {

    /**
     * The description of the actor.
     */
    String value() default "";

    /**
     * The name of the actor, when it differs from the class name.
     */
    String name() default "";
}
