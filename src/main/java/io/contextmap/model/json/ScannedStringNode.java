/*
 * Leaf node for a string value; no content is kept.
 */
package io.contextmap.model.json;

public class ScannedStringNode extends ScannedJsonNode {

    @Override
    public NodeType getNodeType() {
        return NodeType.STRING;
    }
}
