package io.contextmap.model.json;

public class ScannedArrayNode extends ScannedJsonNode {

    /**
     * The shape of every element, or null when it is unknown.
     */
    public ScannedJsonNode element;

    public void setElement(ScannedJsonNode element) {
        this.element = element;
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.ARRAY;
    }
}
