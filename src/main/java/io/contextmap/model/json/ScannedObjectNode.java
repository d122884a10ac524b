package io.contextmap.model.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScannedObjectNode extends ScannedJsonNode {

    /**
     * Kept in the order in which the properties were added.
     */
    public Map<String, ScannedJsonNode> properties = new LinkedHashMap<>();

    public void addProperty(String name, ScannedJsonNode node) {
        properties.put(name, node);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.OBJECT;
    }
}
