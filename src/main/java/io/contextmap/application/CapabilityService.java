/*
 * Builds the Capability list from one of two sources: the configuration resource, or the plain
 * names given to the plugin goal.
 */
package io.contextmap.application;

import io.contextmap.domain.resource.ConfigurationResource;
import io.contextmap.infrastructure.CollectionUtils;
import io.contextmap.infrastructure.MojoParameters;
import io.contextmap.model.Capability;

import java.util.List;
import java.util.stream.Collectors;

public class CapabilityService {

    private final MojoParameters parameters;
    private final ReflectionService reflectionService;

    public CapabilityService(MojoParameters parameters, ReflectionService reflectionService) {
        this.parameters = parameters;
        this.reflectionService = reflectionService;
    }

    /**
     * The capabilities of the configuration files where they name any, else those of the plugin
     * parameter, each trimmed and without blanks.
     */
    public List<Capability> scan(ConfigurationResource configResource) {
        List<Capability> configuredCapabilities = configResource.getCapabilities();
        // Both null and empty fall through to the parameter. A configured list is returned as it
        // is, without trimming or copying.
        if (configuredCapabilities != null && !configuredCapabilities.isEmpty()) {
            return configuredCapabilities;
        }
        // A parameter that was never set gives an empty list. For example, [" billing ", "", null]
        // gives one capability named billing.
        return CollectionUtils.nullSafeList(parameters.getCapabilities()).stream()
                .filter(name -> name != null)
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .map(name -> {
                    Capability capability = new Capability();
                    capability.name = name;
                    return capability;
                })
                .collect(Collectors.toList());
    }
}
