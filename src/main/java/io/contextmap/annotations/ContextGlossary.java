package io.contextmap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a term of the ubiquitous language.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContextGlossary {

    /**
     * The definition of the term.
     */
    String value();

    /**
     * The name of the term, when it differs from the class name.
     */
    String name() default "";

    String[] aliases() default {};
}
