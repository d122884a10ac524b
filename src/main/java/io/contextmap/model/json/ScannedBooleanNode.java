/*
 * Leaf node for a boolean value; no content is kept.
 */
package io.contextmap.model.json;

public class ScannedBooleanNode extends ScannedJsonNode {

    @Override
    public NodeType getNodeType() {
        return NodeType.BOOLEAN;
    }
}
