/*
 * Builds a throwaway Maven project on disk and runs the plugin's scan on it. The constructor
 * creates the model, pom and target folders, and copies compiled fixture classes from the test
 * output into target/classes. write() adds files, and scan() runs ScanService and reads back the
 * JSON local copy. A static block routes the plugin's logger into LOG once per JVM. parameters
 * starts out with a valid key and an unreachable host.
 */
package io.contextmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.contextmap.application.ScanService;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.infrastructure.MojoParameters;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;

/**
 * A small Maven project laid out in a folder, as the plugin sees it: a pom, the compiled classes
 * of the given fixture packages in target/classes, and whatever files a test adds.
 */
public class TestProject {

    /**
     * Base64 of a name:password pair, the form the goal accepts as its key; SendTest expects it
     * echoed verbatim after "Basic".
     */
    public static final String KEY = Base64.getEncoder().encodeToString("demo:secret".getBytes(StandardCharsets.UTF_8));
    /**
     * Shared by every test in the JVM and never emptied here, so lines pile up until a test calls
     * clear() before the run it checks.
     */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    static {
        // Debug calls are discarded, and info, warn and error messages are stored with a level
        // prefix, which tests match with startsWith or contains.
        MojoLogger.initLogger(new SystemStreamLog() {
            @Override
            public void debug(CharSequence content) {
            }

            @Override
            public void debug(CharSequence content, Throwable error) {
            }

            @Override
            public void info(CharSequence content) {
                LOG.add("INFO " + content);
            }

            @Override
            public void warn(CharSequence content) {
                LOG.add("WARN " + content);
            }

            @Override
            public void error(CharSequence content) {
                LOG.add("ERROR " + content);
            }

            @Override
            public void error(CharSequence content, Throwable error) {
                // The throwable's toString adds its class and message; a deleted file, for
                // example, gives ": java.nio.file.NoSuchFileException: " followed by the path.
                LOG.add("ERROR " + content + ": " + error);
            }
        });
    }

    public final Path baseDir;
    public final MavenProject project;
    public final PluginDescriptor plugin = new PluginDescriptor();
    public final MojoParameters parameters = new MojoParameters();

    public TestProject(Path baseDir, String... fixturePackages) throws Exception {
        this.baseDir = baseDir;
        Model model = new Model();
        model.setGroupId("io.example");
        model.setArtifactId("orders");
        model.setName("orders");
        model.setVersion("1.2.0");
        Build build = new Build();
        // All build paths are absolute under baseDir, so the scan reads and writes only inside the
        // given folder.
        build.setDirectory(baseDir.resolve("target").toString());
        build.setOutputDirectory(baseDir.resolve("target/classes").toString());
        build.setTestOutputDirectory(baseDir.resolve("target/test-classes").toString());
        build.setSourceDirectory(baseDir.resolve("src/main/java").toString());
        build.setTestSourceDirectory(baseDir.resolve("src/test/java").toString());
        model.setBuild(build);
        project = new MavenProject(model);
        // The pom is only a placeholder, because the Model above carries the coordinates; tests
        // may overwrite it to check behavior that depends on which tags the pom holds.
        project.setFile(write("pom.xml", "<project></project>\n").toFile());
        Files.createDirectories(baseDir.resolve("target/classes"));

        // Finds the folder the test classes were compiled to, where the fixture packages exist as
        // .class files.
        Path testClasses = Paths.get(TestProject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String fixturePackage : fixturePackages) {
            String packagePath = fixturePackage.replace('.', '/');
            Path target = Files.createDirectories(baseDir.resolve("target/classes").resolve(packagePath));
            try (Stream<Path> classes = Files.list(testClasses.resolve(packagePath))) {
                // Only regular files directly in the package folder are copied, including nested
                // classes such as Outer$Inner.class but not subpackages. Files.copy without
                // options throws if the target already exists, so one baseDir cannot receive the
                // same package twice.
                for (Path classFile : (Iterable<Path>) classes.filter(Files::isRegularFile)::iterator) {
                    Files.copy(classFile, target.resolve(classFile.getFileName().toString()));
                }
            }
        }

        plugin.setGroupId("io.contextmap");
        plugin.setArtifactId("contextmap-maven-plugin");
        plugin.setVersion("1.0.0-SNAPSHOT");
        parameters.setKey(KEY);
        // Nothing listens on port 1, so sending fails at once unless a test points elsewhere
        parameters.setCustomHost("http://localhost:1");
    }

    /**
     * Creates missing parent folders and replaces any existing file, returning the file's path.
     */
    public Path write(String relativePath, String content) throws IOException {
        Path file = baseDir.resolve(relativePath);
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public File localCopy() {
        // With the fixed model this is target/contextmap_orders-1.2.0.json.
        return baseDir.resolve("target/contextmap_" + project.getName() + "-" + project.getVersion() + ".json").toFile();
    }

    /**
     * Runs the whole scan as the goal does and gives the local copy that it wrote.
     */
    public JsonNode scan() throws IOException {
        new ScanService(project, plugin, parameters).scan();
        return new ObjectMapper().readTree(localCopy());
    }
}
