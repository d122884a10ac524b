/*
 * Maven goal that copies its configured values into a MojoParameters object and hands them, with
 * the project and plugin descriptor, to ScanService, which runs the scan. MojoLogger must be set
 * up first, because it is static and the services log through it. Dependencies are resolved up to
 * test scope before the goal runs.
 */
package io.contextmap;

import io.contextmap.application.ScanService;
import io.contextmap.domain.TechRadar;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.infrastructure.MojoParameters;

import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Scans the built project and reports it to the context map server.
 */
@Mojo(name = "scan", requiresDependencyResolution = ResolutionScope.TEST)
public class ScanMojo extends AbstractMojo {

    /**
     * Injected by Maven and read-only, so a POM cannot set it.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(defaultValue = "${plugin}", readonly = true, required = true)
    private PluginDescriptor plugin;

    @Parameter(property = "contextmap.key")
    private String key;

    @Parameter(property = "contextmap.customHost")
    private String customHost;

    @Parameter(property = "contextmap.systemName")
    private String systemName;

    @Parameter(property = "contextmap.multiModuleComponentName")
    private String multiModuleComponentName;

    /**
     * Names may be null, padded or blank. CapabilityService trims them, drops blanks, and ignores
     * the whole list when the configuration resource names capabilities.
     */
    @Parameter(property = "contextmap.capabilities")
    private List<String> capabilities;

    @Parameter(property = "contextmap.techRadar")
    private TechRadar techRadar;

    @Override
    public void execute() throws MojoExecutionException {
        // Must run before anything that logs through MojoLogger.logger.
        MojoLogger.initLogger(getLog());

        MojoParameters parameters = new MojoParameters();
        // A key that setKey rejects becomes a MojoExecutionException, so Maven reports its message
        // and the build fails.
        try {
            parameters.setKey(key);
        } catch (IllegalArgumentException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
        parameters.setCustomHost(customHost);
        parameters.setSystemName(systemName);
        parameters.setMultiModuleComponentName(multiModuleComponentName);
        parameters.setCapabilities(capabilities);
        parameters.setTechRadar(techRadar);
        // Only the module where the build was started is the root, e.g. the parent of a
        // multi-module build.
        parameters.setRootModule(project.isExecutionRoot());

        new ScanService(project, plugin, parameters).scan();
    }
}
