/*
 * Checks how a full scan of a temporary project reports three things: bytes of code per language,
 * technologies and tech radar entries. Technologies come from Maven dependencies and resolved
 * artifacts, and from GitHub workflow steps. Each test builds a TestProject in its own temp
 * folder, writes files or sets the Maven model, then reads fields out of the JSON that scan()
 * returns. One test calls TechnologyStackService directly, so it can see the raw technical names
 * and versions.
 */
package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import io.contextmap.TestProject;
import io.contextmap.domain.TechRadar;
import io.contextmap.model.TechRadarEntry;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.model.Dependency;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageAndTechnologyTest {

    /**
     * JUnit gives each test a fresh folder, so files written by one test never reach another
     * test's scan.
     */
    @TempDir
    Path dir;

    @Test
    void bytesOfCodePerLanguageLeaveOutBuildOutputDotFoldersAndNodeModules() throws Exception {
        TestProject p = new TestProject(dir);
        p.write("pom.xml", "<project/>");
        p.write("src/main/java/A.java", "class A {}");
        p.write("src/main/resources/a.XML", "<a/>");
        p.write("web/app.min.js", "x");
        p.write("README", "not counted");
        p.write("target/B.java", "class B {}");
        p.write("src/.idea/y.xml", "<y/>");
        p.write(".git/x.java", "class X {}");
        p.write("web/node_modules/lib.js", "lib");

        // A TreeMap makes the comparison ignore the order in which languages are reported.
        Map<String, Integer> bytes = new TreeMap<>();
        for (JsonNode b : p.scan().at("/scannedComponent/bytesOfCodes")) {
            bytes.put(b.get("language").asText(), b.get("amount").asInt());
        }

        // Worked sizes: "<project/>" is 10 bytes and "class A {}" is 10. "<a/>" is 4, so the
        // upper-case .XML extension still counts as XML, and "x" gives 1 for Javascript. README
        // has no extension and adds nothing. Files under target, .idea, .git and node_modules are
        // left out.
        assertEquals(Map.of("Maven POM", 10, "Java", 10, "XML", 4, "Javascript", 1), bytes);
    }

    @Test
    void technologiesFromDependenciesArtifactsAndGitHubWorkflows() throws Exception {
        TestProject p = new TestProject(dir);
        Dependency web = new Dependency();
        web.setGroupId("org.springframework.boot");
        web.setArtifactId("spring-boot-starter-web");
        web.setVersion("3.2.0");
        p.project.getModel().addDependency(web);
        // Every artifact gets version 2.0 from the helper, while the declared dependency carries
        // 3.2.0. That is how the expected set shows which of the two sources each version came
        // from.
        p.project.setArtifacts(Set.of(artifact("org.springframework.boot", "spring-boot-starter-web", "compile"),
                artifact("com.fasterxml.jackson.core", "jackson-core", "compile"), artifact("org.junit", "junit", "test")));
        // The top-level "uses" sits outside jobs and steps, and the "run" step has no action.
        // Neither appears in the expected set, so only step-level "uses" values count.
        p.write(".github/workflows/build.yml", "uses: top/level@v1\njobs:\n  build:\n    steps:\n"
                + "      - uses: actions/checkout@v4\n      - uses: actions/setup-java@v4\n      - run: mvn\n");

        Set<String> technologies = new TreeSet<>();
        for (JsonNode t : p.scan().at("/scannedComponent/technologies")) {
            technologies.add(String.join(" ", t.get("technicalName").asText(), t.get("version").asText(),
                    t.get("displayName").asText(), "wellKnown=" + t.get("wellKnown"), "transitive=" + t.get("transitive")));
        }

        // The declared dependency is well known, non-transitive and has a display name.
        // jackson-core is only an artifact, so it is transitive, has version 2.0 and an empty
        // display name, which is why the string has two spaces. The test-scoped junit artifact is
        // absent. Actions are split at "@" into name and version.
        assertEquals(Set.of(
                "org.springframework.boot::spring-boot-starter-web 3.2.0 Spring Boot Web wellKnown=true transitive=false",
                "com.fasterxml.jackson.core::jackson-core 2.0  wellKnown=false transitive=true",
                "actions/checkout v4  wellKnown=false transitive=false",
                "actions/setup-java v4  wellKnown=false transitive=false"), technologies);
    }

    @Test
    void workflowActionsAreKeptOncePerVersionAndAnUnreadableFileIsSkipped() throws Exception {
        TestProject p = new TestProject(dir);
        p.write(".github/workflows/a.yml", "jobs:\n  a:\n    steps:\n      - uses: actions/checkout@v4\n      - USES: docker://alpine\n");
        // A workflow file in a subfolder with an upper-case .YAML extension is also scanned.
        p.write(".github/workflows/b/c.YAML", "jobs:\n  b:\n    steps:\n      - uses: Actions/Checkout@v4\n      - uses: actions/checkout@v3\n");
        p.write(".github/workflows/broken.yml", "jobs: [unclosed\n");
        // The shared log is cleared so the assertion below sees only lines from this scan.
        TestProject.LOG.clear();

        Set<String> actions = new TreeSet<>();
        // Names are lower-cased before they go into the set, so Actions/Checkout@v4 and
        // actions/checkout@v4 count as one entry.
        new TechnologyStackService(p.project).scan().forEach(t -> actions.add(t.technicalName.toLowerCase() + "@" + t.version));

        assertEquals(Set.of("actions/checkout@v4", "actions/checkout@v3", "docker://alpine@"), actions);
        // The unparseable file produces an ERROR line, yet the actions from the other two files
        // are still returned.
        assertTrue(TestProject.LOG.stream().anyMatch(line -> line.startsWith("ERROR Problem while scanning for GitHub workflows")));
    }

    @Test
    void techRadarEntriesFromTheParameter() throws Exception {
        TestProject p = new TestProject(dir);
        TechRadarEntry entry = new TechRadarEntry();
        entry.name = "Kotlin";
        entry.quadrant = "Languages";
        entry.ring = "Trial";
        TechRadar radar = new TechRadar();
        radar.setEntries(List.of(entry));
        p.parameters.setTechRadar(radar);

        // The entry serializes with just name, quadrant and ring, in that order.
        assertEquals("[{\"name\":\"Kotlin\",\"quadrant\":\"Languages\",\"ring\":\"Trial\"}]", p.scan().at("/techRadarEntries").toString());
    }

    /**
     * Builds a jar artifact with fixed version 2.0 and no classifier in the given scope.
     */
    private static DefaultArtifact artifact(String groupId, String artifactId, String scope) {
        return new DefaultArtifact(groupId, artifactId, "2.0", scope, "jar", null, new DefaultArtifactHandler("jar"));
    }
}
