/*
 * Declares the configuration values a source must answer for one component: identity, team, links,
 * capabilities, gateway routes and decision record. The shown sources answer null, or an empty
 * list, for values they lack, letting the composite ask the next source.
 */
package io.contextmap.domain.resource;

import io.contextmap.model.Capability;
import io.contextmap.model.ComponentType;

import java.util.List;

public abstract class ConfigurationResource {

	public abstract String getName();

	public abstract String getAliases();
	
	public abstract ComponentType getComponentType();
	
	public abstract String getSystemName();

	public abstract String getDomainVisionStatement();

	public abstract List<Capability> getCapabilities();

	public abstract String getTeam();

	public abstract String getOrganization();

	public abstract String getTeamMail();

	public abstract String getUrlDocumentation();

	public abstract String getUrlVersionControl();

	public abstract String getUrlIssueManagement();

	public abstract String getUrlBuildPipeline();

	public abstract List<String> getGatewayRoutes();

	public abstract String getDecisionRecordFilenameForOverview();

}
