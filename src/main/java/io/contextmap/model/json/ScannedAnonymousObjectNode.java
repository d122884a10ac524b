/*
 * Holds no properties, unlike ScannedObjectNode; only its node type differs.
 */
package io.contextmap.model.json;

public class ScannedAnonymousObjectNode extends ScannedJsonNode {

    @Override
    public NodeType getNodeType() {
        return NodeType.ANONYMOUS_OBJECT;
    }
}
