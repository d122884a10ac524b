/*
 * Collects the REST endpoints this project calls on other services by scanning compiled classes
 * and methods for client annotations through ReflectionService. Annotations are looked up by fully
 * qualified name strings, which lets Feign and load balancer annotations be recognised without
 * referencing their classes. scan first turns method-level ContextClient and ContextClients
 * annotations into placeholder endpoints. It then asks EndpointReflection for each annotated
 * class's endpoints, using a path prefix and component name taken from the class's first matching
 * annotation. A class that yields no endpoints falls back to its load balancer annotations and
 * then to its ContextClient annotations, each producing a root GET placeholder.
 */
package io.contextmap.application;

import io.contextmap.annotations.client.ContextClient;
import io.contextmap.annotations.client.ContextClients;
import io.contextmap.application.endpoints.EndpointReflection;
import io.contextmap.application.endpoints.SpEL;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.RestApiEndpoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class SubscribedEndpointService {

    /**
     * Used both in the class scan list below and as the first fallback in toEndpoints.
     */
    private static final String LOAD_BALANCER_CLIENT = "org.springframework.cloud.loadbalancer.annotation.LoadBalancerClient";

    private static final String LOAD_BALANCER_CLIENTS = "org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients";

    /**
     * Order matters: getClientPath and getComponentName use the first name in this array that a
     * class carries, so a class with both a FeignClient and a ContextClient annotation takes its
     * path and name from the FeignClient.
     */
    private static final String[] classesUsedSubscribedEndpoints = {
            "org.springframework.cloud.openfeign.FeignClient",
            "org.springframework.cloud.netflix.feign.FeignClient",
            ContextClient.class.getName(),
            ContextClients.class.getName(),
            LOAD_BALANCER_CLIENT,
            LOAD_BALANCER_CLIENTS
    };

    private final ReflectionService reflectionService;

    public SubscribedEndpointService(ReflectionService reflectionService) {
        this.reflectionService = reflectionService;
    }

    /**
     * Method-level endpoints come before class-level ones in the result. Any exception from either
     * scan discards both, so the caller gets an empty list rather than a partial one.
     */
    public List<RestApiEndpoint> scan() {
        try {
            List<RestApiEndpoint> apis = new ArrayList<>();
            apis.addAll(getRestApiEndpointsFromMethodAnnotations());
            apis.addAll(getRestApiEndpointsFromClassAnnotations());
            return apis;
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for subscribed endpoints");
            MojoLogger.logger.debug("Exception", e);
            return Collections.emptyList();
        }
    }

    private List<RestApiEndpoint> getRestApiEndpointsFromClassAnnotations() throws Exception {
        // Classes carrying any one of the six annotation names are returned.
        Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(classesUsedSubscribedEndpoints);
        return classes.stream().flatMap(type -> toEndpoints(type).stream()).collect(Collectors.toList());
    }

    private List<RestApiEndpoint> getRestApiEndpointsFromMethodAnnotations() throws Exception {
        List<RestApiEndpoint> endpoints = new ArrayList<>();

        // The grouping annotation is read separately from the single one; each nested
        // ContextClient becomes one placeholder endpoint.
        Collection<Method> methodsForGroup = reflectionService.scanForMethodsAnnotatedWith(new String[]{ContextClients.class.getName()});
        for (Method method : methodsForGroup) {
            ContextClients ctxClients = (ContextClients) reflectionService.getAnnotation(method, ContextClients.class.getName()).orElse(null);
            if (ctxClients != null) {
                endpoints.addAll(createFixedEndpointsForContextClients(ctxClients));
            }
        }

        // A method whose annotation cannot be read maps to null and is dropped by the filter
        // below.
        Collection<Method> methods = reflectionService.scanForMethodsAnnotatedWith(new String[]{ContextClient.class.getName()});
        methods.stream()
                .map(method -> reflectionService
                        .getAnnotation(method, ContextClient.class.getName())
                        .map(this::createFixedEndpointForContextClient).orElse(null))
                .filter(Objects::nonNull)
                .forEach(endpoints::add);
        return endpoints;
    }

    private List<RestApiEndpoint> toEndpoints(Class<?> type) {
        String pathPrefix = getClientPath(type);
        MojoLogger.logger.debug("Type " + type.getSimpleName() + " has general path " + pathPrefix);

        // Endpoints found from the type's mappings are real ones, so they are marked actual and
        // given the client's component name.
        EndpointReflection endpointReflection = new EndpointReflection(reflectionService);
        List<RestApiEndpoint> endpoints = endpointReflection.getEndpoints(type, pathPrefix);
        String componentName = getComponentName(type);
        endpoints.forEach(e -> {
            e.componentName = componentName;
            e.actual = true;
        });
        // Load balancer annotations only name a service, so they are used only when no real
        // mappings were found.
        if (endpoints.isEmpty()) {
            // Only then use @LoadBalancerClient annotation
            reflectionService.getAnnotation(type, LOAD_BALANCER_CLIENT)
                    .ifPresent(annotation -> {
                        endpoints.addAll(createEndpointsForLoadBalancerClient(annotation));
                    });

            reflectionService.getAnnotation(type, LOAD_BALANCER_CLIENTS)
                    .ifPresent(annotation -> {
                        endpoints.addAll(createEndpointsForLoadBalancerClients(annotation));
                    });
        }
        // Last resort, for example an interface with no mappings and @ContextClient(value =
        // "billing") yields one GET "/" endpoint for component "billing" with actual false.
        if (endpoints.isEmpty()) {
            // Fall back to @ContextClient annotations when no endpoints were found yet
            reflectionService.getAnnotation(type, ContextClient.class.getName())
                    .ifPresent(annotation -> endpoints.add(createFixedEndpointForContextClient(annotation)));
            reflectionService.getAnnotation(type, ContextClients.class.getName())
                    .ifPresent(annotation -> endpoints.addAll(createFixedEndpointsForContextClients((ContextClients) annotation)));
        }
        return endpoints;
    }

    /**
     * actual is false because the endpoint carries only the target component and is not based on a
     * real request mapping.
     */
    public RestApiEndpoint createAnonymousEndpoint(String componentName) {
        // Create a relaxed endpoint with a minimal set of information
        RestApiEndpoint endpoint = new RestApiEndpoint();
        endpoint.path = "/";
        endpoint.requestMethod = "GET";
        endpoint.componentName = componentName;
        endpoint.actual = false;
        return endpoint;
    }

    private RestApiEndpoint createFixedEndpointForContextClient(Annotation contextClientAnnotation) {
        String componentName = getValueNameOrServiceIdFromAnnotation(contextClientAnnotation);
        return createAnonymousEndpoint(componentName);
    }

    private List<RestApiEndpoint> createFixedEndpointsForContextClients(ContextClients contextClientsAnnotation) {
        return Arrays.stream(contextClientsAnnotation.value()).map(this::createFixedEndpointForContextClient).collect(Collectors.toList());
    }

    /**
     * Builds the same placeholder as createAnonymousEndpoint, wrapped in a one-element list so it
     * can be flat-mapped.
     */
    private List<RestApiEndpoint> createEndpointsForLoadBalancerClient(Annotation annotation) {
        String componentName = getValueNameOrServiceIdFromAnnotation(annotation);
        RestApiEndpoint endpoint = new RestApiEndpoint();
        endpoint.path = "/";
        endpoint.requestMethod = "GET";
        endpoint.componentName = componentName;
        endpoint.actual = false;
        return Collections.singletonList(endpoint);
    }

    private List<RestApiEndpoint> createEndpointsForLoadBalancerClients(Annotation annotation) {
        List<RestApiEndpoint> endpoints = new ArrayList<>();
        try {
            // The value of a LoadBalancerClients annotation is an array of LoadBalancerClient
            // annotations, each giving one placeholder. If reading or casting fails, the warning
            // is logged and the endpoints already collected are still returned.
            reflectionService.getAnnotationFieldValue(annotation, "value")
                    .ifPresent(clients -> {
                        Annotation[] clientAnnotations = (Annotation[]) clients;
                        Arrays.stream(clientAnnotations)
                                .flatMap(a -> createEndpointsForLoadBalancerClient(a).stream())
                                .forEach(endpoints::add);
                    });
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for load balancer clients");
            MojoLogger.logger.debug("Exception", e);
        }
        return endpoints;
    }

    /**
     * Reads the path from Spring's HttpExchange annotation, trying value first and url when value
     * is missing or "". Returns "" when the annotation is absent or the value is not a String.
     */
    private String getClientPathFromHttpExchange(Class<?> type) {
        String annotationName = "org.springframework.web.service.annotation.HttpExchange";
        Annotation httpExchangeAnnotation = reflectionService.getAnnotation(type, annotationName).orElse(null);
        if (httpExchangeAnnotation == null) {
            return "";
        }
        Optional<Object> result = reflectionService.getAnnotationFieldValue(httpExchangeAnnotation, "value");
        if (!result.isPresent() || result.get().equals("")) {
            result = reflectionService.getAnnotationFieldValue(httpExchangeAnnotation, "url");
        }
        return result.map(value -> {
            try {
                return (String) value;
            } catch (ClassCastException e) {
                return "";
            }
        }).orElse("");
    }

    private String getClientPath(Class<?> type) {
        String path = Arrays.stream(classesUsedSubscribedEndpoints)
                .map(annotationName -> reflectionService.getAnnotation(type, annotationName).orElse(null))
                .filter(Objects::nonNull)
                .findFirst()
                .map(this::getPathFromAnnotation).orElse("");

        if (path.isEmpty()) {
            path = getClientPathFromHttpExchange(type);
        }

        return path;
    }

    /**
     * Uses the same first-match rule as getClientPath, resolves value, name or serviceId, and
     * passes the result through SpEL.extractDefaultValue. Returns "" when no listed annotation is
     * present.
     */
    private String getComponentName(Class<?> type) {
        return Arrays.stream(classesUsedSubscribedEndpoints)
                .map(annotationName -> reflectionService.getAnnotation(type, annotationName).orElse(null))
                .filter(Objects::nonNull)
                .findFirst()
                .map(this::getValueNameOrServiceIdFromAnnotation)
                .map(SpEL::extractDefaultValue)
                .orElse("");
    }

    private String getPathFromAnnotation(Annotation annotation) {
        Optional<Object> result = reflectionService.getAnnotationFieldValue(annotation, "path");
        // The value is cast to String directly, with no ClassCastException handling as in the
        // other readers.
        return result.map(value -> (String) value).orElse("");
    }

    private String getValueNameOrServiceIdFromAnnotation(Annotation annotation) {
        Optional<Object> result = reflectionService.getAnnotationFieldValue(annotation, "value");
        if (!result.isPresent() || result.get().equals("")) {
            result = reflectionService.getAnnotationFieldValue(annotation, "name");
        }
        if (!result.isPresent() || result.get().equals("")) {
            result = reflectionService.getAnnotationFieldValue(annotation, "serviceId");
        }
        return result.map(value -> {
            try {
                return (String) value;
            } catch (ClassCastException e) {
                return "";
            }
        }).orElse("");
    }
}
