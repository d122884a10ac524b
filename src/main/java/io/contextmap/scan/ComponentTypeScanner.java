/*
 * Decides whether the scanned project is a gateway or a microservice. It probes the class loaders
 * configured on a Reflections instance for Spring Cloud Netflix Zuul annotations. If any loader
 * can load either class, the result is GATEWAY; otherwise it defaults to MICROSERVICE.
 */
package io.contextmap.scan;

import io.contextmap.model.ComponentType;

import org.apache.maven.plugin.logging.Log;
import org.reflections.Reflections;

public class ComponentTypeScanner {

    private static final String[] classesUsedByGateways = {
        "org.springframework.cloud.netflix.zuul.EnableZuulServer",
        "org.springframework.cloud.netflix.zuul.EnableZuulProxy"
    };
    private final Log log;

    public ComponentTypeScanner(Log log) {
        this.log = log;
    }

    public ComponentType scan(Reflections reflections) {
        log.debug("Scanning for the componenttype");

        // Loaders are tried in configuration order, and the scan returns at the first hit. With no
        // loaders configured, the result is MICROSERVICE.
        for (ClassLoader classLoader : reflections.getConfiguration().getClassLoaders()) {
            for (String classUsedByGateway : classesUsedByGateways) {
                if (isClassAvailable(classLoader, classUsedByGateway)) {
                    log.info("Detected gateway");
                    return ComponentType.GATEWAY;
                }
            }
        }

        log.info("Detected microservice");
        return ComponentType.MICROSERVICE;
    }

    private boolean isClassAvailable(ClassLoader classLoader, String classUsedByGateway) {
        try {
            // Only ClassNotFoundException counts as absent; any other error thrown while loading
            // propagates to the caller.
            classLoader.loadClass(classUsedByGateway);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
