/*
 * Checks, through a full scan of a temporary project, that annotated actor classes are listed with
 * a name and description. It also checks that capabilities come from the
 * contextmap.scan.capabilities property when present, and otherwise from the trimmed, non-empty
 * parameter values.
 */
package io.contextmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActorCapabilityTest {

    @TempDir
    Path dir;

    @Test
    void scanListsAnnotatedActorsWithNameOrClassName() throws Exception {
        // A TreeMap keeps the comparison independent of the order in which the scan lists actors,
        // since Map.equals ignores the map type.
        Map<String, String> actors = new TreeMap<>();
        new TestProject(dir, "io.contextmap.fixtures.actors").scan().get("actors")
                .forEach(actor -> actors.put(actor.get("name").asText(), actor.get("description").asText()));
        assertEquals(Map.of("Shop clerk", "Takes orders", "Customer", "Buys goods"), actors);
    }

    @Test
    void capabilitiesComeFromConfigurationElseFromTrimmedParameter() throws Exception {
        TestProject configured = new TestProject(dir.resolve("a"));
        // The space after the comma and the trailing comma expect the property to be split,
        // trimmed and stripped of blank entries, and the Shipping parameter to be ignored.
        configured.write("target/classes/application.properties", "contextmap.scan.capabilities=Ordering, Billing,\n");
        configured.parameters.setCapabilities(List.of("Shipping"));
        assertEquals("[{\"name\":\"Ordering\"},{\"name\":\"Billing\"}]", configured.scan().get("capabilities").toString());

        TestProject fromParameter = new TestProject(dir.resolve("b"));
        // The surrounding spaces are trimmed, and the empty entry yields no capability.
        fromParameter.parameters.setCapabilities(List.of(" Shipping ", ""));
        assertEquals("[{\"name\":\"Shipping\"}]", fromParameter.scan().get("capabilities").toString());
    }
}
