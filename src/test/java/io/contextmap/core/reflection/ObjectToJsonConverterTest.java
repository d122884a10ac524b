/*
 * Checks which JSON shapes ObjectToJsonConverter gives controller request and response bodies,
 * using a compact notation built by shape. endpoints() runs PublishedEndpointService over the json
 * fixtures and indexes each endpoint by method and path. The last test calls the converter
 * directly with a Property built by hand.
 */
package io.contextmap.core.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import io.contextmap.TestProject;
import io.contextmap.application.PublishedEndpointService;
import io.contextmap.application.ReflectionService;
import io.contextmap.fixtures.json.Line;
import io.contextmap.fixtures.json.Order;
import io.contextmap.fixtures.json.Shapes;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.infrastructure.client.JacksonConfiguration;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectToJsonConverterTest {

    /**
     * Shape notation: {key:shape,...} for objects, [shape] for arrays, and otherwise the node type
     * name.
     */
    private static final String LINE = "{name:STRING}";
    /**
     * The parent field is expected as ANONYMOUS_OBJECT rather than expanded into another Order.
     */
    private static final String ORDER = "{id:STRING,amount:NUMBER,paid:BOOLEAN,status:STRING,line:" + LINE
            + ",lines:[" + LINE + "],parent:ANONYMOUS_OBJECT}";

    @TempDir
    Path dir;

    /**
     * Scans the fixtures with the publishing service alone, converts the result with the project's
     * ObjectMapper, and keys endpoints as "METHOD path". Duplicate keys overwrite each other in
     * the HashMap.
     */
    private Map<String, JsonNode> endpoints() throws Exception {
        TestProject testProject = new TestProject(dir, "io.contextmap.fixtures.json");
        JsonNode groups = JacksonConfiguration.createObjectMapper().valueToTree(
                new PublishedEndpointService(new ReflectionService(testProject.project)).scan(testProject.baseDir));
        Map<String, JsonNode> endpoints = new HashMap<>();
        groups.forEach(group -> group.get("endpoints").forEach(endpoint ->
                endpoints.put(endpoint.get("requestMethod").asText() + " " + endpoint.get("path").asText(), endpoint)));
        return endpoints;
    }

    /**
     * Recursively reduces a node tree to the notation; a JSON null becomes "null". Properties keep
     * the order of the tree's fields.
     */
    private static String shape(JsonNode node) {
        if (node.isNull()) {
            return "null";
        }
        String type = node.get("nodeType").asText();
        if (type.equals("OBJECT")) {
            StringJoiner properties = new StringJoiner(",", "{", "}");
            node.get("properties").fields().forEachRemaining(p -> properties.add(p.getKey() + ":" + shape(p.getValue())));
            return properties.toString();
        }
        return type.equals("ARRAY") ? "[" + shape(node.get("element")) + "]" : type;
    }

    /**
     * Converts any value to a tree with the same ObjectMapper first, then reduces it.
     */
    private static String shape(Object node) {
        return shape(JacksonConfiguration.createObjectMapper().<JsonNode>valueToTree(node));
    }

    @Test
    void controllerBodiesHaveTheShapesJacksonWritesAndReads() throws Exception {
        Map<String, JsonNode> endpoints = endpoints();

        assertEquals(ORDER, shape(endpoints.get("GET /one").get("responseBodyJsonNode")));
        assertEquals("[" + ORDER + "]", shape(endpoints.get("GET /all").get("responseBodyJsonNode")));
        assertEquals(ORDER, shape(endpoints.get("GET /entity").get("responseBodyJsonNode")));
        // A GET without a body has a null request body, and a POST without a return value has a
        // null response body.
        assertEquals("null", shape(endpoints.get("GET /one").get("requestBodyJsonNode")));
        assertEquals(ORDER, shape(endpoints.get("POST /new").get("requestBodyJsonNode")));
        assertEquals("null", shape(endpoints.get("POST /new").get("responseBodyJsonNode")));
    }

    @Test
    void routeBodiesKeepGetterOnlyOrSetterOnlyPropertiesAndAccessorAnnotations() throws Exception {
        JsonNode login = endpoints().get("POST /login");

        // Both sides carry user and mail, but token appears only when writing and password only
        // when reading.
        assertEquals("{user:STRING,mail:STRING,token:STRING}", shape(login.get("responseBodyJsonNode")));
        assertEquals("{user:STRING,mail:STRING,password:STRING}", shape(login.get("requestBodyJsonNode")));
    }

    @Test
    void elementTypesWrappersAnnotationsAndLoopsFollowTheRules() throws Exception {
        // The instance is discarded after construction, and the converter uses MojoLogger.logger.
        new TestProject(dir);
        ObjectToJsonConverter converter = new ObjectToJsonConverter(new ReflectionService(null), MojoLogger.logger);

        // Lists, arrays and the maybe wrapper all become arrays of Line. The map is
        // ANONYMOUS_OBJECT, renamed shows the annotated property name, and children is an array of
        // ANONYMOUS_OBJECT.
        assertEquals("{list:[" + LINE + "],array:[" + LINE + "],maybe:[" + LINE + "],map:ANONYMOUS_OBJECT,renamed:STRING,"
                + "children:[ANONYMOUS_OBJECT]}", shape(converter.serializedJson(Shapes.class, new Property("", null, null, null, Shapes.class), List.of())));
        // With Line.class in the third argument, every place where a Line would expand shows
        // ANONYMOUS_OBJECT instead, as ORDER.replace shows.
        assertEquals(ORDER.replace(LINE, "ANONYMOUS_OBJECT"),
                shape(converter.deserializedJson(Order.class, new Property("", null, null, null, Order.class), List.of(Line.class))));
    }
}
