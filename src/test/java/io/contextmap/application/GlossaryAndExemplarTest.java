/*
 * Checks the glossary terms and exemplars in a full scan. Exemplars need a Git repository with a
 * remote origin: the test creates one with JGit, places the project in a module subfolder, and
 * runs the scan with user.dir pointed at that subfolder. It then expects each exemplar's remote
 * location to give the origin url, the branch, the module folder and the file path relative to the
 * module.
 */
package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import io.contextmap.TestProject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlossaryAndExemplarTest {

    private static final String EXEMPLARS = "io.contextmap.fixtures.exemplar";
    /**
     * Slash-wrapped path form of the fixture package, used to place source files beside the
     * fixture classes.
     */
    private static final String PACKAGE_PATH = "/" + EXEMPLARS.replace('.', '/') + "/";

    @TempDir
    Path dir;

    @Test
    void glossaryTermsNeedADefinitionAndTakeTheClassNameByDefault() throws Exception {
        Set<String> terms = new TreeSet<>();
        for (JsonNode term : new TestProject(dir, "io.contextmap.fixtures.glossary").scan().at("/glossaryTerms")) {
            terms.add(term.get("name").asText() + ": " + term.get("definition").asText() + " " + term.get("aliases"));
        }

        // A class without a definition is left out, a term's name defaults to its class name as
        // with Client, and aliases keep their order.
        assertEquals(Set.of("Client: Someone who pays []", "PurchaseOrder: A request to buy [\"PO\",\"Order\"]"), terms);
    }

    @Test
    void exemplarsWithTitleGetTheirRemoteLocation() throws Exception {
        Path repo = dir.resolve("repo");
        String branch;
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            Files.writeString(repo.resolve("README.md"), "demo");
            git.add().addFilepattern("README.md").call();
            git.commit().setMessage("init").call();
            // Only the configured origin url is read; nothing is pushed, so the host need not
            // exist.
            git.getRepository().getConfig().setString("remote", "origin", "url", "git@host.example:group/project.git");
            git.getRepository().getConfig().save();
            // The initial branch name depends on JGit and the Git configuration, so it is read
            // back rather than fixed.
            branch = git.getRepository().getBranch();
        }
        TestProject p = new TestProject(repo.resolve("module"), EXEMPLARS);
        // Source files under src/main/java and src/test/java let the scan locate each exemplar's
        // file; of the two helper files, only HelperTest.java is expected.
        p.write("src/main/java" + PACKAGE_PATH + "OrderMapper.java", "class OrderMapper {}");
        p.write("src/test/java" + PACKAGE_PATH + "HelperTest.java", "");
        p.write("src/test/java" + PACKAGE_PATH + "HelperTests.java", "");

        Set<String> exemplars = new TreeSet<>();
        for (JsonNode e : scanIn(p, p.baseDir).at("/exemplars")) {
            JsonNode at = e.get("remoteLocation");
            exemplars.add(String.join(" | ", e.get("title").asText(), e.get("description").asText(), e.get("tags").toString(),
                    at.get("remoteOriginUrl").asText(), at.get("branch").asText(), at.get("relativePathToVersionRoot").asText(),
                    at.get("relativePathToFile").asText()));
        }

        // A missing description yields an empty string, and the path to the version root is the
        // module folder.
        assertEquals(Set.of(
                "Helper |  | [] | git@host.example:group/project.git | " + branch + " | module | src/test/java" + PACKAGE_PATH + "HelperTest.java",
                "Mapper | How to map | [\"mapping\",\"style\"] | git@host.example:group/project.git | " + branch
                        + " | module | src/main/java" + PACKAGE_PATH + "OrderMapper.java"), exemplars);
    }

    @Test
    void exemplarsNeedARemoteOrigin() throws Exception {
        TestProject p = new TestProject(dir, EXEMPLARS);

        // A temp folder with no Git repository gives no exemplars.
        assertEquals(0, scanIn(p, dir).at("/exemplars").size());
    }

    /**
     * user.dir is JVM-wide state, so it is restored in finally even when the scan throws; tests
     * that change it must not run alongside others that read it.
     */
    private JsonNode scanIn(TestProject p, Path userDir) throws Exception {
        String before = System.getProperty("user.dir");
        System.setProperty("user.dir", userDir.toString());
        try {
            return p.scan();
        } finally {
            System.setProperty("user.dir", before);
        }
    }
}
