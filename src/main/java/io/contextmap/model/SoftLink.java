/*
 * An entity name with a component name, used by DomainObject.softDependsOnEntities.
 */
package io.contextmap.model;

public class SoftLink {

    public String entityName;
    public String componentName;
}
