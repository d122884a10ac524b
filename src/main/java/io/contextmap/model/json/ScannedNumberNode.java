/*
 * Leaf node for a number value; no content is kept.
 */
package io.contextmap.model.json;

public class ScannedNumberNode extends ScannedJsonNode {

    @Override
    public NodeType getNodeType() {
        return NodeType.NUMBER;
    }
}
