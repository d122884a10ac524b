package io.contextmap.domain.resource;

import io.contextmap.infrastructure.MojoParameters;
import io.contextmap.infrastructure.StringFunctions;
import io.contextmap.model.Capability;
import io.contextmap.model.ComponentType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.maven.project.MavenProject;

/**
 * Reads metadata from the Maven project, but most getters first check that the matching element is
 * literally written in this pom. Values Maven fills in without that element are dropped.
 */
public class ConfigurationPomFile extends ConfigurationResource {

	private MavenProject project;
	private MojoParameters parameters;
	private String pomFileContent;

	public static ConfigurationPomFile create(MavenProject project, MojoParameters parameters) {
		ConfigurationPomFile resource = new ConfigurationPomFile();
		resource.project = project;
		resource.parameters = parameters;
		// The pom is read once at creation. The tag checks in the getters are plain substring
		// searches over this text.
		resource.pomFileContent = readPomFileContent(project);
		return resource;
	}

	private static String readPomFileContent(MavenProject project) {
		try {
			File pomFile = project.getFile();
			// A missing file or any read failure yields empty content. Every tag-guarded getter
			// then returns null.
			if (pomFile == null) {
				return "";
			}
			StringBuilder contentBuilder = new StringBuilder();
			try (Stream<String> stream = Files.lines(pomFile.toPath(), StandardCharsets.UTF_8)) {
				// Lines are rejoined with \n. The text is only used for substring searches.
				stream.forEach(s -> contentBuilder.append(s).append("\n"));
			}
			return contentBuilder.toString();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public ComponentType getComponentType() {
		// Null for unsupported fields lets the composite fall through to other resources.
		return null;
	}

	@Override
	public String getName() {
		return project.getName();
	}

	@Override
	public String getAliases() {
		return null;
	}
	
	@Override
	public String getSystemName() {
		// A blank parameter maps to null so the composite moves on to the next resource.
		String systemName = parameters.getSystemName();
		if (StringFunctions.isNotBlank(systemName)) {
			return systemName;
		}
		return null;
	}

	@Override
	public String getDecisionRecordFilenameForOverview() {
		return null;
	}

	@Override
	public String getDomainVisionStatement() {
		if (!this.pomFileContent.contains("<description>")) {
			// Avoid Maven's default value if <description> does not even exist
			return null;
		}
		return this.project.getDescription();
	}

	@Override
	public List<Capability> getCapabilities() {
		return null;
	}

	@Override
	public String getTeam() {
		if (!this.pomFileContent.contains("<developers>")) {
			// Avoid Maven's default value if <developers> does not even exist
			return null;
		}
		// "<developers>" does not contain "<developer>", so this is an independent check for at
		// least one entry.
		if (!this.pomFileContent.contains("<developer>")) {
			// Avoid Maven's default value if <developer> does not even exist
			return null;
		}
		if (this.project.getDevelopers() != null && !this.project.getDevelopers().isEmpty()) {
			// Only the first listed developer is used. Team, mail and organization all come from
			// that same entry.
			return this.project.getDevelopers().get(0).getName();
		}
		return null;
	}

	@Override
	public String getTeamMail() {
		if (!this.pomFileContent.contains("<developers>")) {
			// Avoid Maven's default value if <developers> does not even exist
			return null;
		}
		if (!this.pomFileContent.contains("<developer>")) {
			// Avoid Maven's default value if <developer> does not even exist
			return null;
		}
		if (this.project.getDevelopers() != null && !this.project.getDevelopers().isEmpty()) {
			return this.project.getDevelopers().get(0).getEmail();
		}
		return null;
	}

	@Override
	public String getOrganization() {
		if (!this.pomFileContent.contains("<developers>")) {
			// Avoid Maven's default value if <developers> does not even exist
			return null;
		}
		if (!this.pomFileContent.contains("<developer>")) {
			// Avoid Maven's default value if <developer> does not even exist
			return null;
		}
		if (this.project.getDevelopers() != null && !this.project.getDevelopers().isEmpty()) {
			return this.project.getDevelopers().get(0).getOrganization();
		}
		return null;
	}

	@Override
	public String getUrlDocumentation() {
		if (!this.pomFileContent.contains("<url>")) {
			// Avoid Maven's default value if <url> does not even exist
			return null;
		}
		if (this.project.getUrl() != null && this.project.getUrl().startsWith("https://spring.io/projects/spring-boot/")) {
			// Skip the URL of the Spring Boot project itself
			return null;
		}
		return this.project.getUrl();
	}

	@Override
	public String getUrlVersionControl() {
		if (!this.pomFileContent.contains("<scm>")) {
			// Avoid Maven's default value if <scm> does not even exist
			return null;
		}
		if (this.project.getScm() != null) {
			String url = this.project.getScm().getUrl();
			// SCM URLs containing /spring-boot/ are skipped like the Spring Boot project URL
			// above.
			if (url != null && !url.contains("/spring-boot/")) {
				return url;
			}
		}
		return null;
	}

	@Override
	public String getUrlIssueManagement() {
		if (!this.pomFileContent.contains("<issueManagement>")) {
			// Avoid Maven's default value if <issueManagement> does not even exist
			return null;
		}
		if (this.project.getIssueManagement() != null) {
			return this.project.getIssueManagement().getUrl();
		}
		return null;
	}

	@Override
	public String getUrlBuildPipeline() {
		if (!this.pomFileContent.contains("<ciManagement>")) {
			// Avoid Maven's default value if <ciManagement> does not even exist
			return null;
		}
		if (this.project.getCiManagement() != null) {
			return this.project.getCiManagement().getUrl();
		}
		return null;
	}

	@Override
	public List<String> getGatewayRoutes() {
		// The pom holds no gateway routes. An empty list and null are both treated as absent by
		// the composite.
		return Collections.emptyList();
	}

}
