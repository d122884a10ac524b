/*
 * Exercises the three document services directly, without a full scan. Each service scans a folder
 * tree for its own file kinds and gives overviews with a name, a SHA-256 content hash and an
 * absolute path; each also turns an overview into a detail holding the file's content. The helpers
 * write files whose content is "content of " plus their own path, and build the expected overview
 * lines independently from the same files.
 */
package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.contextmap.TestProject;
import io.contextmap.model.DecisionRecordDetail;
import io.contextmap.model.DiagramDetail;
import io.contextmap.model.FeatureFileOverview;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentServicesTest {

    @TempDir
    Path dir;

    private TestProject project(String... files) throws Exception {
        TestProject testProject = new TestProject(dir);
        for (String file : files) {
            testProject.write(file, "content of " + file);
        }
        return testProject;
    }

    /**
     * Hex-encoded SHA-256 of the file's bytes, the form the services are expected to give as
     * contentHash.
     */
    private String sha256(String file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dir.resolve(file))));
    }

    /**
     * One "name hash absolute-path" line per file, in the same format the test builds from the
     * overviews; a set, because scan order is not checked.
     */
    private Set<String> expected(String... files) throws Exception {
        Set<String> lines = new HashSet<>();
        for (String file : files) {
            lines.add(dir.resolve(file).getFileName() + " " + sha256(file) + " " + dir.resolve(file).toAbsolutePath());
        }
        return lines;
    }

    @Test
    void eachServiceFindsItsDocumentsOutsideSkippedFolders() throws Exception {
        // Expected as decision records: .md files under adr, including index.md; a .MARKDOWN file
        // under Decisions, matched ignoring case; and an .adr file elsewhere.
        String[] records = {"doc/adr/0001-use-postgres.md", "doc/adr/index.md", "doc/Decisions/0002-queue.MARKDOWN", "src/main/choice.adr"};
        String[] diagrams = {"docs/diagrams/context.puml", "docs/flow.iuml", "docs/c4.plantuml"};
        String[] features = {"src/test/resources/features/order.feature", "stories/pay.story"};
        project(Stream.of(records, diagrams, features, new String[] {"README.md", "doc/adr/img/notes.md", "doc/adr.md",
                "target/adr/0001-use-postgres.md", "target/a.puml", "node_modules/lib/adr/0001.md", "node_modules/b.feature",
                ".github/adr/0001.md", ".idea/c.puml"}).flatMap(Stream::of).toArray(String[]::new));

        assertEquals(expected(records), new DecisionRecordService().scan(dir).stream().map(o -> o.name + " " + o.contentHash + " " + o.filePath).collect(Collectors.toSet()));
        assertEquals(expected(diagrams), new DiagramService().scan(dir).stream().map(o -> o.name + " " + o.contentHash + " " + o.filePath).collect(Collectors.toSet()));
        assertEquals(expected(features), new FeatureFileService().scan(dir).stream().map(o -> o.name + " " + o.contentHash + " " + o.filePath).collect(Collectors.toSet()));
    }

    @Test
    void detailsCarryTheContentCutAtTheMaximumOrAreEmptyWhenTheFileHasGone() throws Exception {
        TestProject testProject = project("doc/adr/0001-use-postgres.md", "src/test/resources/features/order.feature");
        // The file holds 80001 characters of two bytes each. The detail keeps exactly 80000
        // characters, so the cut counts characters, not bytes.
        testProject.write("docs/big.puml", "ü".repeat(80001));
        TestProject.LOG.clear();

        DecisionRecordService decisionRecordService = new DecisionRecordService();
        DecisionRecordDetail record = decisionRecordService.createDecisionRecordDetail("c1", "p1", decisionRecordService.scan(dir).get(0)).orElseThrow();
        assertEquals("0001-use-postgres.md c1 p1 content of doc/adr/0001-use-postgres.md", record.name + " " + record.componentId + " " + record.parentComponentId + " " + record.content);
        assertEquals(sha256("doc/adr/0001-use-postgres.md"), record.contentHash);

        DiagramService diagramService = new DiagramService();
        // A null parent component id is accepted.
        DiagramDetail diagram = diagramService.createDiagramDetail("c1", null, diagramService.scan(dir).get(0)).orElseThrow();
        assertEquals("ü".repeat(80000), diagram.content);

        FeatureFileService featureFileService = new FeatureFileService();
        FeatureFileOverview feature = featureFileService.scan(dir).get(0);
        // Deleting the file after the scan makes reading the detail fail; the service then returns
        // an empty Optional and logs the exception instead of throwing.
        Files.delete(Path.of(feature.filePath));
        assertEquals(Optional.empty(), featureFileService.createFeatureFileDetail("c1", null, feature));
        assertTrue(TestProject.LOG.contains("ERROR Error while reading filecontent " + feature.filePath + ": java.nio.file.NoSuchFileException: " + feature.filePath), TestProject.LOG.toString());
    }
}
