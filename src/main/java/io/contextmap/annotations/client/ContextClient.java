package io.contextmap.annotations.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a component whose endpoints are called from here.
 */
@Repeatable(ContextClients.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ContextClient {

    /**
     * The name of the called component.
     */
    String value();
}
