/*
 * Drives the ScanMojo goal itself rather than ScanService. mojo() builds a goal whose private
 * Maven-injected fields are set by reflection, with the host pointed at a port nothing listens on.
 * The tests check the local JSON copy the goal writes and how it rejects a missing or malformed
 * key. The shared TestProject.LOG is cleared before a run whose log lines are asserted.
 */
package io.contextmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanMojoTest {

    @TempDir
    Path dir;

    /**
     * The unreachable custom host makes the send step fail, so a test can check that the failure
     * is only logged and execute() still returns.
     */
    private ScanMojo mojo(TestProject testProject, String key) throws Exception {
        ScanMojo mojo = new ScanMojo();
        set(mojo, "project", testProject.project);
        set(mojo, "plugin", testProject.plugin);
        set(mojo, "key", key);
        set(mojo, "customHost", "http://localhost:1");
        return mojo;
    }

    /**
     * getDeclaredField looks only at fields declared on the target's own class, not its
     * superclasses, so each name must be declared in ScanMojo itself; setAccessible lifts the
     * private modifier.
     */
    private void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void goalWritesLocalCopyOfProjectWithoutAnnotations() throws Exception {
        TestProject testProject = new TestProject(dir, "io.contextmap.fixtures.plain");
        TestProject.LOG.clear();

        mojo(testProject, TestProject.KEY).execute();

        JsonNode scan = new ObjectMapper().readTree(testProject.localCopy());
        assertEquals("orders", scan.at("/scannedComponent/name").asText());
        assertEquals("1.2.0", scan.at("/scannedComponent/version").asText());
        assertEquals("io.contextmap:contextmap-maven-plugin", scan.at("/pluginName").asText());
        // The plain fixture package has no annotations, yet entity scanning is still reported as
        // done and no "Unable to scan" warning is logged.
        assertTrue(scan.at("/execution/scannedEntities").asBoolean());
        assertTrue(TestProject.LOG.stream().noneMatch(line -> line.startsWith("WARN Unable to scan")), TestProject.LOG.toString());
        assertTrue(TestProject.LOG.stream().anyMatch(line -> line.startsWith("ERROR Sending failed")));
    }

    @Test
    void missingOrMalformedKeyStopsTheGoal() throws Exception {
        TestProject testProject = new TestProject(dir);
        // Valid Base64 whose decoded text has no colon, so it is rejected as invalid rather than
        // as missing.
        String noColon = Base64.getEncoder().encodeToString("demo".getBytes());

        // A null key and an empty key both count as missing; undecodable Base64 and a decoded
        // value without a colon both count as invalid.
        assertEquals("Missing required key configuration parameter",
                assertThrows(MojoExecutionException.class, () -> mojo(testProject, null).execute()).getMessage());
        assertEquals("Missing required key configuration parameter",
                assertThrows(MojoExecutionException.class, () -> mojo(testProject, "").execute()).getMessage());
        assertEquals("Invalid key configuration parameter",
                assertThrows(MojoExecutionException.class, () -> mojo(testProject, "not base64!").execute()).getMessage());
        assertEquals("Invalid key configuration parameter",
                assertThrows(MojoExecutionException.class, () -> mojo(testProject, noColon).execute()).getMessage());
        // None of the rejected keys gets as far as writing the local copy.
        assertFalse(testProject.localCopy().exists());
    }
}
