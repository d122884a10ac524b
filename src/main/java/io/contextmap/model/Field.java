/*
 * Name, simple type and fully qualified type of one DomainObject field, settable through the
 * constructor or directly.
 */
package io.contextmap.model;

public class Field {

    public String name;
    public String type;
    public String typeFullyQualifiedName;

    public Field() {
    }

    public Field(String name, String type, String typeFullyQualifiedName) {
        this.name = name;
        this.type = type;
        this.typeFullyQualifiedName = typeFullyQualifiedName;
    }
}
