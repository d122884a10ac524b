/*
 * Reads a Java properties file once at creation and answers configuration lookups from the loaded
 * keys. Component type, name, aliases, system name, decision record and capabilities come from
 * contextmap.scan.* keys, with spring.application.name as the fallback for the name. Gateway
 * routes come from spring.cloud.gateway.routes[..].uri entries. Team, team mail, organization,
 * vision statement and all URLs are always null.
 */
package io.contextmap.domain.resource;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.Capability;
import io.contextmap.model.ComponentType;

import java.io.FileReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class ConfigurationPropertiesFile extends ConfigurationResource {

	private Properties properties;

	/**
	 * @param path the path to the properties file
	 */
	public static ConfigurationPropertiesFile create(Path path) throws Exception {
		Properties props = new Properties();
		// FileReader decodes with the platform default charset; a missing or unreadable file
		// throws out of create instead of yielding an empty resource.
		try (FileReader reader = new FileReader(path.toFile())) {
			props.load(reader);
		}
		ConfigurationPropertiesFile resource = new ConfigurationPropertiesFile();
		resource.properties = props;
		return resource;
	}
	
	@Override
	public ComponentType getComponentType() {
		String componentTypeProperty = properties.getProperty("contextmap.scan.component-type");
		if (componentTypeProperty == null || componentTypeProperty.isEmpty()) {
			return null;
		}
		try {
			// valueOf needs the exact constant name, including case; for an unknown value the
			// error lists every constant joined by commas, and null is returned.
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
		// <contextmap.scan.component-name> has a higher priority
		String customComponentName = properties.getProperty("contextmap.scan.component-name");
		if (customComponentName != null && !customComponentName.isEmpty()) {
			return customComponentName;
		}

		// If no custom component name is defined, use the "spring.application.name" instead
		return properties.getProperty("spring.application.name");
	}

	@Override
	public String getAliases() {
		return properties.getProperty("contextmap.scan.component-aliases");
	}
	
	@Override
	public String getSystemName() {
		return properties.getProperty("contextmap.scan.system-name");
	}

	@Override
	public String getDecisionRecordFilenameForOverview() {
		return properties.getProperty("contextmap.scan.overview-decision-record");
	}

	@Override
	public String getDomainVisionStatement() {
		return null;
	}

	@Override
	public List<Capability> getCapabilities() {
		String capabilities = properties.getProperty("contextmap.scan.capabilities");
		if (capabilities == null || capabilities.isEmpty()) {
			return Collections.emptyList();
		}
		// Example: "orders, billing , " splits into "orders", " billing " and " ", which after
		// trimming and dropping blanks give two capabilities, orders and billing.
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
		return properties.entrySet().stream()
				.filter(entry -> String.valueOf(entry.getKey()).startsWith("spring.cloud.gateway.routes[") && String.valueOf(entry.getKey()).contains("].uri"))
				.map(entry -> String.valueOf(entry.getValue()))
				.filter(text -> text.toLowerCase().startsWith("lb://"))
				.map(text -> text.substring(5))
				.map(text -> {
					if (text.endsWith("/")) {
						// Use a consistent format of service names (remove trailing slashes)
						return text.substring(0, text.length() - 1);
					}
					return text;
				})
				.collect(Collectors.toList());
	}

}
