/*
 * Parses a YAML file with Jackson into a tree once at creation and answers lookups by walking
 * fixed key paths in it. The contextmap.scan section supplies component type, name, aliases,
 * system name, decision record and capabilities, and spring.application.name backs up the name.
 * spring.cloud.gateway.routes supplies route service names. Every text lookup goes through
 * getNodeAsText, so missing, non-text and blank values all count as absent. Team, organization,
 * vision statement and URLs are always null.
 */
package io.contextmap.domain.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.Capability;
import io.contextmap.model.ComponentType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConfigurationYamlFile extends ConfigurationResource {

	private JsonNode node;

	/**
	 * @param path the path to the YAML file
	 */
	public static ConfigurationYamlFile create(Path path) throws Exception {
		ObjectMapper om = new ObjectMapper(new YAMLFactory());
		// Errors reading or parsing the file propagate to the caller; the getters below still
		// guard against a null tree.
		JsonNode node = om.readTree(path.toFile());
		ConfigurationYamlFile resource = new ConfigurationYamlFile();
		resource.node = node;
		return resource;
	}
	
	@Override
	public ComponentType getComponentType() {
		if (this.node == null) {
			return null;
		}

		// path never yields null; an absent key at any level gives a missing node, which
		// getNodeAsText turns into an empty result.
		JsonNode nameNode = node.path("contextmap").path("scan").path("component-type");
		String componentTypeProperty = getNodeAsText(nameNode).orElse(null);
		if (componentTypeProperty == null || componentTypeProperty.isEmpty()) {
			return null;
		}
		try {
			// The value must match a constant name exactly; on failure the error lists all
			// constants joined by commas, and null is returned.
			return ComponentType.valueOf(componentTypeProperty);
		} catch (Exception e) {
			String supportedValues = Arrays.stream(ComponentType.values())
					.map(Enum::name)
					.collect(Collectors.joining(", "));
			MojoLogger.logger.error("Unable to map provided component-type \"" + componentTypeProperty + "\" to any of the supported values: " + supportedValues);
			return null;
		}
	}

	@Override
	public String getName() {
		if (this.node == null) {
			return null;
		}

		// <contextmap.scan.component-name> has a higher priority
		JsonNode customComponentNameNode = node.path("contextmap").path("scan").path("component-name");
		String customComponentName = getNodeAsText(customComponentNameNode).orElse(null);
		if (customComponentName != null && !customComponentName.isEmpty()) {
			return customComponentName;
		}

		// Reached when component-name is missing, not a string, or blank.
		JsonNode nameNode = node.path("spring").path("application").path("name");
		return getNodeAsText(nameNode).orElse(null);
	}

	@Override
	public String getAliases() {
		if (this.node == null) {
			return null;
		}
		JsonNode nameNode = node.path("contextmap").path("scan").path("component-aliases");
		return getNodeAsText(nameNode).orElse(null);
	}
	
	@Override
	public String getSystemName() {
		if (this.node == null) {
			return null;
		}
		JsonNode nameNode = node.path("contextmap").path("scan").path("system-name");
		return getNodeAsText(nameNode).orElse(null);
	}

	@Override
	public String getDecisionRecordFilenameForOverview() {
		if (this.node == null) {
			return null;
		}
		JsonNode nameNode = node.path("contextmap").path("scan").path("overview-decision-record");
		return getNodeAsText(nameNode).orElse(null);
	}

	@Override
	public String getDomainVisionStatement() {
		return null;
	}

	@Override
	public List<Capability> getCapabilities() {
		if (this.node == null) {
			return null;
		}
		JsonNode nameNode = node.path("contextmap").path("scan").path("capabilities");
		// Capabilities must be one comma-separated string; a YAML list here is not textual and
		// gives an empty result.
		String capabilities = getNodeAsText(nameNode).orElse(null);
		if (capabilities == null || capabilities.isEmpty()) {
			return Collections.emptyList();
		}
		// Example: "orders, billing," yields capabilities orders and billing; the empty piece
		// after the last comma is dropped.
		return Arrays.stream(capabilities.split(","))
				.map(String::trim)
				// Avoid a trailing comma to produce an empty capability
				.filter(c -> c.length() > 0)
				.map(c -> {
					Capability capability = new Capability();
					capability.name = c;
					return capability;
				})
				.collect(Collectors.toList());
	}

	@Override
	public String getTeam() {
		return null;
	}

	@Override
	public String getTeamMail() {
		return null;
	}

	@Override
	public String getOrganization() {
		return null;
	}

	@Override
	public String getUrlDocumentation() {
		return null;
	}

	@Override
	public String getUrlVersionControl() {
		return null;
	}

	@Override
	public String getUrlIssueManagement() {
		return null;
	}

	@Override
	public String getUrlBuildPipeline() {
		return null;
	}

	@Override
	public List<String> getGatewayRoutes() {
		if (this.node == null) {
			return Collections.emptyList();
		}
		JsonNode routesNode = node.path("spring").path("cloud").path("gateway").path("routes");
		// Routes must be a YAML sequence; a map or scalar here gives no routes.
		if (routesNode.isMissingNode() || !routesNode.isArray()) {
			return Collections.emptyList();
		}
		List<String> routes = new ArrayList<>();
		Iterator<JsonNode> it = routesNode.elements();
		while (it.hasNext()) {
			JsonNode route = it.next();
			JsonNode uri = route.path("uri");
			getNodeAsText(uri)
					.filter(text -> text.toLowerCase().startsWith("lb://"))
					.map(text -> text.substring(5))
					.map(text -> {
						if (text.endsWith("/")) {
							// Use a consistent format of service names (remove trailing slashes)
							return text.substring(0, text.length() - 1);
						}
						return text;
					})
					.ifPresent(routes::add);
		}
		return routes;
	}

	private Optional<String> getNodeAsText(JsonNode node) {
		// Numbers and booleans are not textual, so a value like system-name: 42 counts as absent
		// rather than being converted; whitespace-only text is also absent, but other text is
		// returned untrimmed.
		if (node.isMissingNode() || !node.isTextual()) {
			return Optional.empty();
		}
		String text = node.asText();
		if (text == null || text.trim().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(text);
	}

}
