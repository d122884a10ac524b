/*
 * Leaf node for a JSON null; no content is kept.
 */
package io.contextmap.model.json;

public class ScannedNullNode extends ScannedJsonNode {

    @Override
    public NodeType getNodeType() {
        return NodeType.VALUE_NULL;
    }
}
