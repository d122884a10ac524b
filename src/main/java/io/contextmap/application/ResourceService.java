/*
 * Builds one combined configuration resource for a Maven project from Spring-style bootstrap and
 * application files in its build output directory, plus the project's pom. scanConfiguration
 * resolves each candidate name against that directory and skips names with no file. It reads the
 * remaining files as properties or YAML depending on their extension and collects them in a
 * composite. The pom entry is appended last on every call.
 */
package io.contextmap.application;

import io.contextmap.domain.resource.CompositeConfigurationResource;
import io.contextmap.domain.resource.ConfigurationPomFile;
import io.contextmap.domain.resource.ConfigurationPropertiesFile;
import io.contextmap.domain.resource.ConfigurationResource;
import io.contextmap.domain.resource.ConfigurationYamlFile;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.infrastructure.MojoParameters;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.maven.project.MavenProject;

public class ResourceService {

    /**
     * Checked in this order, so bootstrap files are added before application files and, within
     * each group, properties before yml before yaml.
     */
    private static final String[] propertyFiles = new String[] {
            "bootstrap.properties",
            "bootstrap.yml",
            "bootstrap.yaml",
            "application.properties",
            "application.yml",
            "application.yaml",
    };

    private final MojoParameters parameters;

    public ResourceService(MojoParameters parameters) {
        this.parameters = parameters;
    }

    public ConfigurationResource scanConfiguration(MavenProject project) {
        CompositeConfigurationResource configurationResource = new CompositeConfigurationResource();
        for (String propertyFile : propertyFiles) {
            Path path = getResourcePath(project, propertyFile);
            if (fileExist(path)) {
                // A file that fails to parse is logged by readFile and left out, rather than
                // aborting the scan.
                readFile(path).ifPresent(configurationResource::addConfigurationResource);
            }
        }
        // Counted before the pom is appended, so this reflects only property and YAML files; e.g.
        // with just application.yml present the count is 1, no message is logged, and the result
        // ends up holding two resources.
        if (configurationResource.getNumberOfAddedResources() == 0) {
            MojoLogger.logger.info("No configuration properties or yaml files were found.");
        }
        configurationResource.addConfigurationResource(ConfigurationPomFile.create(project, parameters));
        return configurationResource;
    }

    private Path getResourcePath(MavenProject project, String filename) {
        // Resolves against the build output directory rather than the source tree.
        return Paths.get(project.getBuild().getOutputDirectory(), filename);
    }

    private boolean fileExist(Path file) {
        return file.toFile().exists();
    }

    private Optional<ConfigurationResource> readFile(Path filename) {
        try {
            if (isPropertiesFile(filename)) {
                return Optional.of(readPropertiesFile(filename));
            } else {
                return Optional.of(readYamlFile(filename));
            }
        } catch (Exception e) {
            MojoLogger.logger.error("Error during reading of " + filename, e);
            return Optional.empty();
        }
    }

    private ConfigurationResource readPropertiesFile(Path path) throws Exception {
        MojoLogger.logger.debug("Using resource " + path.toFile().getAbsolutePath());
        return ConfigurationPropertiesFile.create(path);
    }

    private ConfigurationResource readYamlFile(Path path) throws Exception {
        MojoLogger.logger.debug("Using resource " + path.toFile().getAbsolutePath());
        return ConfigurationYamlFile.create(path);
    }

    /**
     * Case-insensitive; any other name, which here means a .yml or .yaml entry from the list, goes
     * to the YAML reader.
     */
    private boolean isPropertiesFile(Path filename) {
        return filename.toString().toLowerCase().endsWith(".properties");
    }
}
