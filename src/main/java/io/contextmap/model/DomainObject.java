/*
 * An entry of Scan.entities; it lists Field entries, and holds dependencies as name strings or as
 * SoftLink pairs.
 */
package io.contextmap.model;

import java.util.List;

public class DomainObject {

    public String name;
    public String fullyQualifiedName;
    public boolean aggregateRoot;
    public List<Field> fields;
    public List<String> baseTypeNames;
    public List<String> implementationTypeNames;
    public List<String> dependsOnEntityFullyQualifiedNames;
    public List<SoftLink> softDependsOnEntities;
}
