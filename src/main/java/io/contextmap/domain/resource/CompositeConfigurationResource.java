/*
 * Combines several configuration resources into one by asking each in the order they were added
 * and taking the first usable answer. String values skip null and empty results, and the component
 * type skips only null. The two list values skip null or empty lists and fall back to an empty
 * list. Each getter builds a fresh stream over the resources, so a resource added later is seen by
 * the next lookup.
 */
package io.contextmap.domain.resource;

import io.contextmap.model.Capability;
import io.contextmap.model.ComponentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Uses the first found non-null/non-empty value when asked for the value of the configuration
 */
public class CompositeConfigurationResource extends ConfigurationResource {

	/**
	 * Lookup priority follows insertion order: a resource added earlier shadows any later one that
	 * answers the same property.
	 */
	private List<ConfigurationResource> resources = new ArrayList<>();

	public void addConfigurationResource(ConfigurationResource resource) {
		this.resources.add(resource);
	}

	public int getNumberOfAddedResources() {
		return this.resources.size();
	}

	@Override
	public ComponentType getComponentType() {
		// Only null is skipped here, so the first resource that names any component type wins,
		// even if a later one names another.
		return getFirstNonNullObject(resources.stream().map(ConfigurationResource::getComponentType));
	}

	@Override
	public String getName() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getName));
	}

	@Override
	public String getAliases() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getAliases));
	}

	@Override
	public String getSystemName() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getSystemName));
	}

	@Override
	public String getDecisionRecordFilenameForOverview() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getDecisionRecordFilenameForOverview));
	}

	@Override
	public String getDomainVisionStatement() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getDomainVisionStatement));
	}

	@Override
	public List<Capability> getCapabilities() {
		// Returns the first list holding at least one capability; a null or empty list from an
		// earlier resource passes the choice to the next one.
		for (ConfigurationResource resource : resources) {
			List<Capability> capabilities = resource.getCapabilities();
			if (capabilities != null && !capabilities.isEmpty()) {
				return capabilities;
			}
		}
		// With no resources, or none giving a non-empty list, an empty list is returned rather
		// than null.
		return Collections.emptyList();
	}

	@Override
	public String getTeam() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getTeam));
	}

	@Override
	public String getTeamMail() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getTeamMail));
	}

	@Override
	public String getOrganization() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getOrganization));
	}

	@Override
	public String getUrlDocumentation() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getUrlDocumentation));
	}

	@Override
	public String getUrlVersionControl() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getUrlVersionControl));
	}

	@Override
	public String getUrlIssueManagement() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getUrlIssueManagement));
	}

	@Override
	public String getUrlBuildPipeline() {
		return getFirstNonEmptyStringValue(resources.stream().map(ConfigurationResource::getUrlBuildPipeline));
	}

	@Override
	public List<String> getGatewayRoutes() {
		for (ConfigurationResource resource : resources) {
			List<String> routes = resource.getGatewayRoutes();
			if (routes != null && !routes.isEmpty()) {
				return routes;
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Example: names null, "" and "orders" give "orders"; a whitespace-only string is not empty
	 * and would be returned; with nothing left the result is null.
	 */
	private String getFirstNonEmptyStringValue(Stream<String> stringStream) {
		return stringStream
				.filter(Objects::nonNull)
				.filter(text -> !text.isEmpty())
				.findFirst()
				.orElse(null);
	}

	private <T>T getFirstNonNullObject(Stream<T> objectStream) {
		return objectStream
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

}
