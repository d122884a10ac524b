/*
 * Builds the project's technology list from two sources: Maven dependencies and GitHub workflow
 * YAML files. Declared dependencies are added first, then resolved compile-scope artifacts not
 * already declared are added as transitive. An entry is marked well known, with a display name,
 * when its group and artifact match the fixed table built in the constructor. Every scalar under a
 * "uses" key in the workflow files becomes a technology, split into name and version at the last
 * '@'. A failure in either source is logged and the other source still contributes.
 */
package io.contextmap.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.Technology;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;

public class TechnologyStackService {

    /**
     * Keys and values are the same objects. Because WellKnownLibrary equality ignores displayName,
     * a probe holding only group and artifact ids returns the entry that carries the display name.
     */
    private Map<WellKnownLibrary, WellKnownLibrary> technologies;

    private final MavenProject project;

    public TechnologyStackService(MavenProject project) {
        this.technologies = Stream.of(
                        libFor("org.springframework.boot", "spring-boot-starter-web", "Spring Boot Web"),
                        libFor("org.springframework.boot", "spring-boot-starter-security", "Spring Boot Security"),
                        libFor("org.springframework.boot", "spring-boot-starter-amqp", "Spring Boot AMQP"),
                        libFor("org.springframework.boot", "spring-boot-starter-actuator", "Spring Boot Actuator"),
                        libFor("org.springframework.boot", "spring-boot-starter-cache", "Spring Boot Cache"),
                        libFor("org.springframework.boot", "spring-boot-starter-integration", "Spring Boot Integration"),
                        libFor("org.springframework.boot", "spring-boot-starter-data-mongodb", "Spring Boot Data MongoDB"),
                        libFor("org.springframework.boot", "spring-boot-starter-data-jpa", "Spring Boot Data JPA"),
                        libFor("org.springframework.boot", "spring-boot-starter-data-jdbc", "Spring Boot Data JDBC"),
                        libFor("org.springframework.cloud", "spring-cloud-starter-netflix-eureka-client", "Spring Cloud Eureka Client"),
                        libFor("org.springframework.cloud", "spring-cloud-starter-openfeign", "Spring Cloud OpenFeign"),
                        libFor("org.springframework.cloud", "spring-cloud-starter-sleuth", "Spring Cloud Sleuth"),
                        libFor("org.springframework.cloud", "spring-cloud-starter-zipkin", "Spring Cloud Zipkin")
                )
                .collect(Collectors.toMap(Function.identity(), Function.identity()));

        this.project = project;
    }

    public List<Technology> scan() {
        // The two sources are concatenated with no deduplication between them.
        List<Technology> technologies = new ArrayList<>();
        technologies.addAll(scanMavenDependencies());
        technologies.addAll(scanGitHubWorkflows());
        return technologies;
    }

    private Collection<Technology> scanMavenDependencies() {
        // Keyed by "groupId::artifactId", so when a dependency is declared twice with the same
        // ids, the later one replaces the earlier.
        Map<String, Technology> technologyMap = new HashMap<>();
        project.getDependencies().stream().map(this::mapToTechnology).forEach(tech -> technologyMap.put(tech.technicalName, tech));
        try {
            // Declared ids are skipped, so a declared dependency keeps transitive = false.
            // Artifacts with a null scope or a non-compile scope are dropped. If resolution fails
            // here, the declared dependencies are still returned.
            project.getArtifacts()
                    .stream()
                    .filter(artf -> !technologyMap.containsKey(createTechnicalName(artf.getGroupId(), artf.getArtifactId())))
                    .filter(artf -> artf.getScope() != null && artf.getScope().contains("compile"))
                    .map(this::mapToTechnology)
                    .forEach(tech -> technologyMap.put(tech.technicalName, tech));
        } catch (Throwable t) {
            MojoLogger.logger.error("Problem while scanning for transitive technologies: " + t.getMessage());
        }
        return technologyMap.values();
    }

    private Collection<Technology> scanGitHubWorkflows() {
        Map<String, Technology> technologiesMap = new HashMap<>();
        try {
            final Path baseDir = this.project.getBasedir().toPath();
            final Path githubFolderPath = baseDir.resolve(".github");
            if (!githubFolderPath.toFile().exists()) {
                return Collections.emptyList();
            }
            // Searches to unlimited depth for regular files ending in .yml or .yaml in any letter
            // case. The try-with-resources closes the directory stream.
            try (Stream<Path> yamlFiles = Files.find(githubFolderPath, Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isRegularFile()
                            && (filePath.toFile().getName().toUpperCase(Locale.US).endsWith(".YML") || filePath.toFile().getName().toUpperCase(Locale.US).endsWith(".YAML")))) {
                yamlFiles.forEach(yamlFile -> {
                        List<Technology> techs = mapGitHubYamlToTechnology(yamlFile);
                        // A file that could not be parsed yields null
                        if (techs == null) {
                            return;
                        }
                        for (Technology tech : techs) {
                            // Keyed by upper-cased name plus version, so "actions/checkout@v4" and
                            // "Actions/Checkout@v4" collapse to the first one seen, while "@v3"
                            // stays a separate entry.
                            technologiesMap.putIfAbsent(tech.technicalName.toUpperCase(Locale.US) + tech.version, tech);
                        }
                    });
            }
        } catch (Throwable t) {
            MojoLogger.logger.error("Problem while scanning for GitHub workflows: " + t.getMessage());
        }
        return technologiesMap.values();
    }

    /**
     * Returns null rather than an empty list when the file cannot be read or parsed.
     */
    List<Technology> mapGitHubYamlToTechnology(Path path) {
        try {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            JsonNode node = mapper.readTree(path.toFile());
            Set<String> libraries = processGitHubJsonNode("", node);
            return libraries.stream().map(lib -> {
                Technology technology = new Technology();
                // Splits at the last '@', for example "actions/checkout@v4" becomes name
                // "actions/checkout" with version "v4". A value without '@', or ending in '@', is
                // kept whole with an empty version.
                if (lib.contains("@") && !lib.endsWith("@")) {
                    int index = lib.lastIndexOf("@");
                    technology.technicalName = lib.substring(0, index);
                    technology.version = lib.substring(index + 1);
                } else {
                    technology.technicalName = lib;
                    technology.version = "";
                }
                technology.wellKnown = false;
                technology.displayName = "";
                return technology;
            }).collect(Collectors.toList());
        } catch (Throwable t) {
            MojoLogger.logger.error("Problem while scanning for GitHub workflows: " + t.getMessage());
            return null;
        }
    }

    /**
     * Walks the tree and builds each node's path by joining keys with "->", numbering array
     * elements from 1. A scalar leaf is kept when its path ends in "->uses", ignoring case, for
     * example jobs->build->steps->1->uses. A top-level "uses" key has no delimiter before it and
     * is not matched.
     */
    private Set<String> processGitHubJsonNode(String prefix, JsonNode currentNode) {
        Set<String> libraries = new HashSet<>();
        String delimiter = "->";
        if (currentNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) currentNode;
            Iterator<JsonNode> elements = arrayNode.elements();
            int index = 1;
            while (elements.hasNext()) {
                Set<String> libs = processGitHubJsonNode(!prefix.isEmpty() ? prefix + delimiter + index : String.valueOf(index), elements.next());
                libraries.addAll(libs);
                index++;
            }
        } else if (currentNode.isObject()) {
            currentNode.fields().forEachRemaining(entry -> {
                Set<String> libs = processGitHubJsonNode(!prefix.isEmpty() ? prefix + delimiter + entry.getKey() : entry.getKey(), entry.getValue());
                libraries.addAll(libs);
            });
        } else {
            String matcher = delimiter + "uses";
            if (prefix.toUpperCase(Locale.US).endsWith(matcher.toUpperCase(Locale.US))) {
                // toString renders a text node as quoted JSON, so the quote characters are
                // stripped to get the raw value.
                libraries.add(currentNode.toString().replace("\"", ""));
            }
        }
        return libraries;
    }

    /**
     * This format is both the map key in scanMavenDependencies and the technicalName, which is why
     * the artifact filter can look names up by it.
     */
    private String createTechnicalName(String groupId, String artifactId) {
        return groupId + "::" + artifactId;
    }

    /**
     * Resolved artifacts are marked transitive. Declared ones are filtered out before this is
     * called.
     */
    private Technology mapToTechnology(Artifact artifact) {
        WellKnownLibrary lib = new WellKnownLibrary();
        lib.groupId = artifact.getGroupId();
        lib.artifactId = artifact.getArtifactId();

        Technology technology = new Technology();
        technology.technicalName = createTechnicalName(artifact.getGroupId(), artifact.getArtifactId());
        technology.version = artifact.getVersion();
        technology.wellKnown = false;
        technology.displayName = "";
        technology.transitive = true;

        WellKnownLibrary matchingLibrary = technologies.get(lib);
        if (matchingLibrary != null) {
            technology.wellKnown = true;
            technology.displayName = matchingLibrary.displayName;
        }

        MojoLogger.logger.debug("Found transitive technology " + (technology.wellKnown ? technology.displayName : technology.technicalName));

        return technology;
    }

    /**
     * Declared dependencies are marked non-transitive and looked up in the same well-known table.
     */
    private Technology mapToTechnology(Dependency dependency) {
        WellKnownLibrary lib = new WellKnownLibrary();
        lib.groupId = dependency.getGroupId();
        lib.artifactId = dependency.getArtifactId();

        Technology technology = new Technology();
        technology.technicalName = createTechnicalName(dependency.getGroupId(), dependency.getArtifactId());
        technology.version = dependency.getVersion();
        technology.wellKnown = false;
        technology.displayName = "";
        technology.transitive = false;

        WellKnownLibrary matchingLibrary = technologies.get(lib);
        if (matchingLibrary != null) {
            technology.wellKnown = true;
            technology.displayName = matchingLibrary.displayName;
        }

        MojoLogger.logger.debug("Found technology " + (technology.wellKnown ? technology.displayName : technology.technicalName));

        return technology;
    }


    private static WellKnownLibrary libFor(String groupId, String artifactId, String displayName) {
        WellKnownLibrary library = new WellKnownLibrary();
        library.groupId = groupId;
        library.artifactId = artifactId;
        library.displayName = displayName;
        return library;
    }

    /**
     * Equality and hash use only groupId and artifactId, which makes the display name a payload of
     * the map lookup rather than part of the key.
     */
    private static class WellKnownLibrary {

        private String groupId;
        private String artifactId;
        private String displayName;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WellKnownLibrary that = (WellKnownLibrary) o;
            return groupId.equals(that.groupId) &&
                    artifactId.equals(that.artifactId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupId, artifactId);
        }
    }

}
