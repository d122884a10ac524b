/*
 * Extracts a REST API description and server list from a class carrying an OpenAPI annotation,
 * looked up by fully qualified name through ReflectionService. scan tries the io.swagger.v3
 * OpenAPIDefinition first and falls back to SwaggerDefinition only when that yields nothing,
 * including when reading it threw. Each reader takes the first annotated class, pulls
 * info.description, and builds Server entries from the annotation's own fields. Any exception is
 * logged and turned into an empty result.
 */
package io.contextmap.application;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.RestApiInfo;
import io.contextmap.model.Server;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

public class RestApiInfoService {

    private final static String openApiv2 = "io.swagger.v3.oas.annotations.OpenAPIDefinition";
    private final static String openApiv1 = "io.swagger.annotations.SwaggerDefinition";

    private final ReflectionService reflectionService;

    public RestApiInfoService(ReflectionService reflectionService) {
        this.reflectionService = reflectionService;
    }

    /**
     * Returns empty only when neither annotation is found or both readers fail.
     */
    public Optional<RestApiInfo> scan() {
        Optional<RestApiInfo> restApiInfo = scanOpenApiV2();
        if (restApiInfo.isPresent()) {
            return restApiInfo;
        }
        return scanOpenApiV1();
    }

    private Optional<RestApiInfo> scanOpenApiV2() {
        try {
            Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(new String[]{openApiv2});
            if (classes.isEmpty()) {
                return Optional.empty();
            }
            // When several classes are annotated, only the one the collection yields first is
            // read.
            Class<?> annotatedClass = classes.iterator().next();
            Optional<Annotation> annotation = reflectionService.getAnnotation(annotatedClass, openApiv2);
            if (!annotation.isPresent()) {
                return Optional.empty();
            }
            RestApiInfo restApiInfo = new RestApiInfo();
            // The description sits inside the nested info annotation, so two lookups are chained;
            // if either is absent, description stays unset.
            reflectionService.getAnnotationFieldValue(annotation.get(), "info")
                    .flatMap(infoValue -> reflectionService.getAnnotationFieldValue((Annotation) infoValue, "description"))
                    .ifPresent(description -> restApiInfo.description = (String) description);
            // Each element of servers is itself an annotation: its description becomes the server
            // name and its url the host. When servers is absent, the servers field is left
            // untouched.
            reflectionService.getAnnotationFieldValue(annotation.get(), "servers")
                    .ifPresent(serversValue -> {
                                Object[] serversAsArray = (Object[]) serversValue;
                                restApiInfo.servers = Arrays.stream(serversAsArray).map(
                                        serverAnnotation -> {
                                            Server server = new Server();
                                            reflectionService.getAnnotationFieldValue((Annotation) serverAnnotation, "description")
                                                    .ifPresent(value -> server.name = (String) value);
                                            reflectionService.getAnnotationFieldValue((Annotation) serverAnnotation, "url")
                                                    .ifPresent(value -> server.host = (String) value);
                                            return server;
                                        }
                                ).collect(Collectors.toList());
                            }
                    );
            return Optional.of(restApiInfo);
        } catch (Exception e) {
            // A failed cast, such as an unexpected type for description, also ends here, and scan
            // then falls back to the Swagger definition.
            MojoLogger.logger.warn("Unable to scan for open api definition");
            MojoLogger.logger.debug("Exception", e);
        }
        return Optional.empty();
    }

    private Optional<RestApiInfo> scanOpenApiV1() {
        try {
            Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(new String[]{openApiv1});
            if (classes.isEmpty()) {
                return Optional.empty();
            }
            Class<?> annotatedClass = classes.iterator().next();
            Optional<Annotation> annotation = reflectionService.getAnnotation(annotatedClass, openApiv1);
            if (!annotation.isPresent()) {
                return Optional.empty();
            }
            RestApiInfo restApiInfo = new RestApiInfo();
            reflectionService.getAnnotationFieldValue(annotation.get(), "info")
                    .flatMap(infoValue -> reflectionService.getAnnotationFieldValue((Annotation) infoValue, "description"))
                    .ifPresent(description -> restApiInfo.description = (String) description);

            // Missing values default to empty strings, so the concatenation below never has to
            // deal with an absent Optional.
            String host = (String) reflectionService.getAnnotationFieldValue(annotation.get(), "host").orElse("");
            String basePath = (String) reflectionService.getAnnotationFieldValue(annotation.get(), "basePath").orElse("");
            // Because && binds tighter than ||, one server is created when either host or basePath
            // is non-empty; e.g. host "myhost" and basePath "/v1" give host "myhost/v1", while
            // both empty leaves servers unset.
            if (host != null && !host.isEmpty() || basePath != null && !basePath.isEmpty()) {
                Server server = new Server();
                server.name = "Default Host";
                server.host = (host == null ? "" : host) + (basePath == null ? "" : basePath);
                restApiInfo.servers = Collections.singletonList(server);
            }

            // Returned even without a description or servers, so a present result only means the
            // annotation was found.
            return Optional.of(restApiInfo);
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for swagger definition");
            MojoLogger.logger.debug("Exception", e);
        }
        return Optional.empty();
    }
}
