/*
 * Runs a full scan against an in-process HTTP server on a free local port and checks the sequence
 * of calls the scan sends. The server records each request's method and path, Authorization header
 * and parsed JSON body. For POST /api/scans it answers with component ids and, for each document
 * kind, the content hashes it wants, so one detail request per listed hash should follow.
 * scanStatus lets a test refuse the scan call, after which no further call is expected.
 */
package io.contextmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One recorded call: method and path joined by a space, the Authorization header, and the
     * parsed body.
     */
    record Request(String call, String auth, JsonNode body) {
    }

    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * Requests are recorded on the server's handler thread and read on the test thread, hence a
     * thread-safe list.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private int scanStatus = 200;
    private TestProject testProject;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the custom
        // host.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(new Request(call, exchange.getRequestHeaders().getFirst("Authorization"), body));
            int status = call.equals("POST /api/scans") ? scanStatus : 200;
            // Only a successful scan call gets a body; every other call, and a refused scan, gets
            // none.
            byte[] answer = call.equals("POST /api/scans") && status == 200 ? JSON.writeValueAsBytes(answer(body)) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, and the empty array written
            // next adds nothing.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        testProject = new TestProject(dir);
        // Replaces the unreachable default host set by TestProject with this server.
        testProject.parameters.setCustomHost("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static ObjectNode answer(JsonNode scan) {
        // unknownExtra is a field outside the expected answer, so the scan must proceed even when
        // the answer carries one.
        ObjectNode answer = JSON.createObjectNode().put("componentId", "c1").put("parentComponentId", "p1").put("unknownExtra", 7);
        // Each list asks for exactly one document, picked by name from the overviews the scan
        // itself sent, so only 0002-y.md, c.puml and f.feature should follow in detail.
        answer.putArray("decisionRecordsToSend").addObject().put("contentHash", hash(scan.get("decisionRecordOverviews"), "0002-y.md"));
        answer.putArray("diagramsToSend").addObject().put("contentHash", hash(scan.get("diagramOverviews"), "c.puml"));
        answer.putArray("featureFilesToSend").addObject().put("contentHash", hash(scan.get("featureFileOverviews"), "f.feature"));
        return answer;
    }

    /**
     * Returns the content hash of the overview with the given name; orElseThrow fails the test
     * when no overview has that name.
     */
    private static String hash(JsonNode overviews, String name) {
        return StreamSupport.stream(overviews.spliterator(), false)
                .filter(overview -> overview.get("name").asText().equals(name))
                .findFirst().orElseThrow().get("contentHash").asText();
    }

    @Test
    void scanIsSentAndRequestedDetailsFollow() throws Exception {
        testProject.write("doc/adr/0001-x.md", "# X");
        testProject.write("doc/adr/0002-y.md", "# Y");
        testProject.write("docs/c.puml", "@startuml\n@enduml");
        testProject.write("f.feature", "Feature: F");
        // Naming 0001-X.md in upper case expects the overview decision record to be matched
        // ignoring case, and to be sent by PUT even though the server did not ask for it.
        testProject.write("target/classes/application.properties", "contextmap.scan.overview-decision-record=0001-X.md\n");

        testProject.scan();

        // Expected order: the scan, the requested record, the overview record, the requested
        // diagram, then the requested feature file.
        assertEquals(List.of("POST /api/scans", "POST /api/decision-records", "PUT /api/decision-records/overview", "POST /api/diagrams", "POST /api/feature-files"),
                requests.stream().map(Request::call).toList());
        requests.forEach(request -> assertEquals("Basic " + TestProject.KEY, request.auth()));
        JsonNode scan = requests.get(0).body();
        assertEquals("orders", scan.at("/scannedComponent/name").asText());
        // Expected content of each detail call in the order above. The overview PUT carries no
        // content field, and path() turns that missing field into an empty string.
        List<String> contents = List.of("# Y", "", "@startuml\n@enduml", "Feature: F");
        for (int i = 1; i < requests.size(); i++) {
            JsonNode detail = requests.get(i).body();
            assertEquals("c1", detail.get("componentId").asText());
            assertEquals("p1", detail.get("parentComponentId").asText());
            assertEquals(contents.get(i - 1), detail.path("content").asText());
        }
        // The overview call names its record by the content hash of 0001-x.md from the scan's
        // overviews.
        assertEquals(hash(scan.get("decisionRecordOverviews"), "0001-x.md"), requests.get(2).body().get("contentHash").asText());
    }

    @Test
    void refusedScanIsLoggedAndNothingMoreIsSent() throws Exception {
        // A 401 on the scan call must stop sending after the first request, while the local copy
        // is still written and the failure is logged with the status.
        scanStatus = 401;
        TestProject.LOG.clear();

        assertEquals("orders", testProject.scan().at("/scannedComponent/name").asText());

        assertEquals(1, requests.size());
        assertTrue(TestProject.LOG.stream().anyMatch(line -> line.startsWith("ERROR Sending failed") && line.contains("401")), TestProject.LOG::toString);
    }
}
