/*
 * One constant for each ScannedJsonNode subclass, returned by that subclass's getNodeType.
 */
package io.contextmap.model.json;

public enum NodeType {
    OBJECT,
    ANONYMOUS_OBJECT,
    ARRAY,
    STRING,
    NUMBER,
    BOOLEAN,
    VALUE_NULL
}
