/*
 * Checks the REST part of a scan in three areas. The first is API info, taken from OpenAPI or
 * Swagger. The second is published endpoint groups, found from controllers, composed mappings,
 * exchanges and routes, or as a last resort from REST Docs snippets. The third is subscribed
 * endpoints, found from clients. Most tests point TestProject at a fixture package and then read
 * JSON pointers out of the scan result. byKey turns JSON arrays into sorted maps so that
 * order-independent lists can be compared. snippet writes the asciidoc files that the REST Docs
 * fallback reads.
 */
package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import io.contextmap.TestProject;
import io.contextmap.fixtures.rest.published.Orders;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestEndpointsTest {

    /**
     * Package prefix of the fixture classes. Each test appends a subpackage to pick which classes
     * the scan sees.
     */
    private static final String FIXTURES = "io.contextmap.fixtures.rest.";

    @TempDir
    Path dir;

    /**
     * Keys each node by its chosen fields joined with a space, such as "GET /orders/search". The
     * TreeMap sorts the keys, so keySet order is fixed. Nodes with equal keys overwrite each
     * other, which is why some tests also check the array size.
     */
    private static Map<String, JsonNode> byKey(JsonNode nodes, String... fields) {
        Map<String, JsonNode> map = new TreeMap<>();
        nodes.forEach(n -> map.put(Arrays.stream(fields).map(f -> n.get(f).asText()).collect(Collectors.joining(" ")), n));
        return map;
    }

    /**
     * Writes the three files of one snippet folder. The request file holds the request line
     * followed by a Host header and a blank line inside a [source,http] block. The two body files
     * wrap their text in a plain [source] block.
     */
    private static void snippet(TestProject p, String name, String request, String requestBody, String responseBody) throws IOException {
        String folder = "target/generated-snippets/" + name + "/";
        p.write(folder + "http-request.adoc", "[source,http]\n----\n" + request + "\nHost: localhost\n\n----\n");
        p.write(folder + "request-body.adoc", "[source]\n----\n" + requestBody + "\n----\n");
        p.write(folder + "response-body.adoc", "[source]\n----\n" + responseBody + "\n----\n");
    }

    @Test
    void restApiInfoComesFromOpenApiBeforeSwagger() throws Exception {
        // This fixture carries both OpenAPI and Swagger data, and the OpenAPI description and
        // server are expected.
        JsonNode info = new TestProject(dir.resolve("both"), FIXTURES + "info").scan().at("/restApiInfo");
        assertEquals("Orders API", info.at("/description").asText());
        assertEquals("[{\"name\":\"Production\",\"host\":\"https://orders.example\"}]", info.at("/servers").toString());

        // With only Swagger present, the single server is named "Default Host" and its host joins
        // the host and base path.
        info = new TestProject(dir.resolve("swagger"), FIXTURES + "swagger").scan().at("/restApiInfo");
        assertEquals("Legacy API", info.at("/description").asText());
        assertEquals("[{\"name\":\"Default Host\",\"host\":\"localhost:8080/api\"}]", info.at("/servers").toString());
    }

    @Test
    void publishedEndpointsOfController() throws Exception {
        TestProject p = new TestProject(dir, FIXTURES + "published");
        // A snippet is written, yet only the controller group is expected. Snippets are therefore
        // ignored once endpoints are found in code.
        snippet(p, "unused", "GET /unused HTTP/1.1", "", "");
        JsonNode groups = p.scan().at("/publishedEndpointGroups");

        assertEquals(1, groups.size());
        assertEquals("Orders", groups.at("/0/dataType").asText());
        assertEquals("Orders", groups.at("/0/name").asText());
        assertEquals("Order handling", groups.at("/0/description").asText());
        Map<String, JsonNode> endpoints = byKey(groups.at("/0/endpoints"), "requestMethod", "path");
        // The path variable is reported as "{}", not by its name.
        assertEquals(List.of("GET /orders/search", "PUT /orders/{}"), List.copyOf(endpoints.keySet()));

        JsonNode search = endpoints.get("GET /orders/search");
        assertEquals("Search orders", search.at("/description").asText());
        assertFalse(search.at("/deprecated").asBoolean());
        assertEquals("[{\"key\":\"Role\",\"value\":\"ROLE_ADMIN\"}]", search.at("/securityRoleOrPermissions").toString());
        // The second parameter's name is read through reflection. It depends on how the fixture
        // was compiled, so it is not hard-coded.
        String page = Orders.class.getMethod("search", String.class, Integer.class, String.class).getParameters()[1].getName();
        assertEquals("[{\"name\":\"q\",\"optional\":false},{\"name\":\"" + page + "\",\"optional\":true}]", search.at("/requestParameters").toString());
        // A header without a fixed value is reported with an empty string value.
        assertEquals("[{\"name\":\"X-Trace\",\"value\":\"\"}]", search.at("/requestHeaders").toString());
        assertEquals("[{\"name\":\"Content-Type\",\"value\":\"application/json\"}]", search.at("/responseHeaders").toString());

        JsonNode replace = endpoints.get("PUT /orders/{}");
        assertEquals("Replace orders", replace.at("/description").asText());
        assertTrue(replace.at("/deprecated").asBoolean());
        assertEquals("[{\"key\":\"Role\",\"value\":\"ROLE_USER\"}]", replace.at("/securityRoleOrPermissions").toString());
        assertEquals("[{\"name\":\"Content-Type\",\"value\":\"application/json\"}]", replace.at("/requestHeaders").toString());
        assertEquals("[]", replace.at("/responseHeaders").toString());
    }

    @Test
    void publishedEndpointsOfComposedMappingExchangesAndRoutes() throws Exception {
        Map<String, JsonNode> groups = byKey(new TestProject(dir, FIXTURES + "composed").scan().at("/publishedEndpointGroups"), "dataType");

        // TreeMap order puts upper-case keys before lower-case ones, so "routes" comes last.
        assertEquals(List.of("Items", "Stock", "routes"), List.copyOf(groups.keySet()));
        assertEquals("Stock", groups.get("Stock").at("/name").asText());
        assertEquals("Stock levels", groups.get("Stock").at("/description").asText());
        assertEquals(List.of("GET /stock/levels"), List.copyOf(byKey(groups.get("Stock").at("/endpoints"), "requestMethod", "path").keySet()));
        assertEquals(List.of("GET /items/purge", "POST /items/import"), List.copyOf(byKey(groups.get("Items").at("/endpoints"), "requestMethod", "path").keySet()));

        Map<String, JsonNode> routes = byKey(groups.get("routes").at("/endpoints"), "requestMethod", "path");
        assertEquals(List.of("GET /routes", "GET /routes/plain", "POST /routes"), List.copyOf(routes.keySet()));
        // The routes group has no name, and its two routes share the "Routes" description and a
        // required q parameter.
        assertTrue(groups.get("routes").at("/name").isNull());
        for (String route : List.of("GET /routes", "POST /routes")) {
            assertEquals("Routes", routes.get(route).at("/description").asText());
            assertEquals("[{\"name\":\"q\",\"optional\":false}]", routes.get(route).at("/requestParameters").toString());
        }
    }

    @Test
    void publishedEndpointsFromRestDocsWhenNothingElseIsFound() throws Exception {
        TestProject p = new TestProject(dir);
        // No fixture package is given, so only the snippets can supply endpoints. The query string
        // stays part of the path.
        snippet(p, "get-order", "PUT /orders/7?full=true HTTP/1.1", "{\"id\": 1, \"tags\": [\"a\"]}", "");
        // A request line with no path cannot be parsed; it is logged as a warning that ends with
        // the folder name.
        snippet(p, "broken", "GET", "", "");
        // This snippet has only a request file without a [source,http] header, and it yields no
        // endpoint: only one endpoint is expected below.
        p.write("target/generated-snippets/partial/http-request.adoc", "----\nGET /partial HTTP/1.1\n----\n");
        TestProject.LOG.clear();
        JsonNode scan = p.scan();
        JsonNode groups = scan.at("/publishedEndpointGroups");

        // Snippets give no API info, so restApiInfo is not an object.
        assertFalse(scan.at("/restApiInfo").isObject());
        assertEquals(1, groups.size());
        assertEquals("", groups.at("/0/dataType").asText());
        assertEquals(1, groups.at("/0/endpoints").size());
        JsonNode endpoint = groups.at("/0/endpoints/0");
        assertEquals("PUT", endpoint.at("/requestMethod").asText());
        assertEquals("/orders/7?full=true", endpoint.at("/path").asText());
        // The description is the snippet folder name, and the group's dataType is empty.
        assertEquals("get-order", endpoint.at("/description").asText());
        // The request body JSON becomes a tree of node types. An array records its element type,
        // here STRING from ["a"].
        assertEquals("OBJECT NUMBER ARRAY STRING", String.join(" ", endpoint.at("/requestBodyJsonNode/nodeType").asText(),
                endpoint.at("/requestBodyJsonNode/properties/id/nodeType").asText(),
                endpoint.at("/requestBodyJsonNode/properties/tags/nodeType").asText(),
                endpoint.at("/requestBodyJsonNode/properties/tags/element/nodeType").asText()));
        // An empty response body gives a null node, not an empty object.
        assertTrue(endpoint.at("/responseBodyJsonNode").isNull());
        assertTrue(TestProject.LOG.stream().anyMatch(line -> line.startsWith("WARN Unable to scan for published endpoint at") && line.endsWith("broken")));
    }

    @Test
    void subscribedEndpointsOfClientsAndClientAnnotations() throws Exception {
        JsonNode subscribed = new TestProject(dir, FIXTURES + "subscribed").scan().at("/subscribedEndpoints");

        // "actual" is true only for the two clients with a concrete path. The others are expected
        // as "GET /" with actual false.
        assertEquals(List.of("audit GET / false", "catalog GET /catalog/items true", "http://billing:8080 GET /api/invoices true", "ledger GET / false",
                "mail GET / false", "pricing GET / false", "sms GET / false", "stock GET / false", "tax GET / false", "users GET / false",
                "vault GET / false"), List.copyOf(byKey(subscribed, "componentName", "requestMethod", "path", "actual").keySet()));
        // byKey would silently merge duplicate keys, so the size confirms that none were merged.
        assertEquals(11, subscribed.size());
    }
}
