package io.contextmap.model.json;

/**
 * The shape of a JSON value without its content. The node type is written with the node, so that
 * a reader can tell the kinds apart.
 */
public abstract class ScannedJsonNode {

    public abstract NodeType getNodeType();
}
