/*
 * Builds REST endpoint groups from springdoc RouterOperations annotations found on the scanned
 * project's methods. scanFromRoutes asks the reflection service for every method carrying the
 * annotation. It passes each method to toEndpoints and keeps a group named after the method only
 * when that method yields at least one endpoint. toEndpoints expands each route into one endpoint
 * per declared HTTP method. enrichEndpoint then fills the path, description, query parameters,
 * deprecation flag and JSON samples of the request and response bodies from the route's nested
 * operation annotation.
 */
package io.contextmap.application;

import io.contextmap.core.reflection.ObjectToJsonConverter;
import io.contextmap.core.reflection.Property;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.RestApiEndpoint;
import io.contextmap.model.RestApiEndpointGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PublishedEndpointFromRoutesService {

  /**
   * Matched by fully qualified name: ReflectionService loads it through the scanned project's
   * class loaders, so a project without springdoc yields no methods rather than an error.
   */
  private static final String annotationType = "org.springdoc.core.annotations.RouterOperations";

  private final ReflectionService reflectionService;

  public PublishedEndpointFromRoutesService(ReflectionService reflectionService) {
    this.reflectionService = reflectionService;
  }

  public List<RestApiEndpointGroup> scan() {
    return scanFromRoutes();
  }

  private List<RestApiEndpointGroup> scanFromRoutes() {
    // Any exception here, including a ClassCastException from an attribute of unexpected type,
    // discards every group built so far and yields an empty list.
    try {
      Collection<Method> methods = reflectionService.scanForMethodsAnnotatedWith(new String[] { annotationType });
      List<RestApiEndpointGroup> restApiEndpointGroups = new ArrayList<>();

      for (Method method : methods) {
        List<RestApiEndpoint> endpoints = toEndpoints(method);
        // A method whose annotation has no routes or no value adds no group, so the result never
        // holds a group with an empty endpoint list.
        if (!endpoints.isEmpty()) {
          RestApiEndpointGroup group = initRestApiEndpointGroup(method);
          group.endpoints = endpoints;
          restApiEndpointGroups.add(group);
        }
      }

      return restApiEndpointGroups;
    } catch (Exception e) {
      MojoLogger.logger.warn("Unable to scan for published endpoints from routes");
      MojoLogger.logger.debug("Exception", e);
      return Collections.emptyList();
    }
  }

  /**
   * Route groups are keyed by the annotated method's name; name and description stay null because
   * no tag annotation is read here.
   */
  private RestApiEndpointGroup initRestApiEndpointGroup(Method method) {
    RestApiEndpointGroup group = new RestApiEndpointGroup();
    group.dataType = method.getName();
    group.name = null;
    group.description = null;
    return group;
  }

  /**
   * Returns an empty list when the annotation or its value attribute is absent; otherwise the
   * value is expected to be an array of route annotations.
   */
  private List<RestApiEndpoint> toEndpoints(Method method) {
    Optional<Annotation> annotationOptional = reflectionService.getAnnotation(method, annotationType);
    if (!annotationOptional.isPresent()) {
      return Collections.emptyList();
    }

    Annotation annotation = annotationOptional.get();
    Optional<Object> value = reflectionService.getAnnotationFieldValue(annotation, "value");
    if (!value.isPresent()) {
      return Collections.emptyList();
    }

    Annotation[] routes = (Annotation[]) value.get();
    // flatMap keeps route order and concatenates each route's endpoints, e.g. routes A with {GET,
    // POST} and B with no method give A-GET, A-POST, B-GET.
    return Arrays.stream(routes).flatMap(route -> {
      Optional<Object> methods = reflectionService.getAnnotationFieldValue(route, "method");

      // A route with no method attribute, or an empty one, defaults to a single GET endpoint.
      if (!methods.isPresent() || ((Object[]) methods.get()).length == 0) {
        RestApiEndpoint endpoint = new RestApiEndpoint();
        endpoint.requestMethod = "GET";
        enrichEndpoint(endpoint, route);
        return Collections.singletonList(endpoint).stream();

      } else {
        // The enum constant's name becomes the HTTP method string, e.g. a POST constant gives
        // "POST"; every generated endpoint shares the same route details.
        return Arrays.stream((Object[]) methods.get()).map(m -> (Enum<?>) m).map(Enum::name).map(rm -> {
          RestApiEndpoint endpoint = new RestApiEndpoint();
          endpoint.requestMethod = rm;
          enrichEndpoint(endpoint, route);
          return endpoint;
        }).collect(Collectors.toList()).stream();
      }
    }).collect(Collectors.toList());
  }

  /**
   * The path falls back to the empty string; description, parameters, deprecation and body samples
   * are only set when the route has an operation annotation.
   */
  private void enrichEndpoint(RestApiEndpoint endpoint, Annotation route) {
    Optional<Object> path = reflectionService.getAnnotationFieldValue(route, "path");
    endpoint.path = path.map(p -> (String) p).orElse("");
    Optional<Object> operation = reflectionService.getAnnotationFieldValue(route, "operation");
    if (operation.isPresent()) {
      Annotation operationAnnotation = (Annotation) operation.get();
      // The summary is preferred; the description is used only when the summary is missing or
      // empty.
      String descr = (String) reflectionService.getAnnotationFieldValue(operationAnnotation, "summary").orElse("");
      if (descr.length() == 0) {
        descr = (String) reflectionService.getAnnotationFieldValue(operationAnnotation, "description").orElse("");
      }

      endpoint.description = descr;

      Optional<Object> parameters = reflectionService.getAnnotationFieldValue(operationAnnotation, "parameters");
      // requestParameters is only assigned when the operation declares parameters; otherwise the
      // endpoint keeps its default value.
      if (parameters.isPresent() && ((Object[]) parameters.get()).length > 0) {
        endpoint.requestParameters = new ArrayList<>();

        Arrays.stream((Object[]) parameters.get()).map(p -> (Annotation) p).forEach(param -> {
          Optional<Object> in = reflectionService.getAnnotationFieldValue(param, "in");
          if (in.isPresent()) {
            Enum<?> en = (Enum<?>) in.get();
            // Only query-style parameters are kept: those marked DEFAULT or QUERY. Other
            // locations, and any parameter without an in value, are dropped.
            if (en.name().equals("DEFAULT") || en.name().equals("QUERY")) {
              RestApiEndpoint.RequestParameter rp = new RestApiEndpoint.RequestParameter();
              rp.name = (String) reflectionService.getAnnotationFieldValue(param, "name").orElse("");
              // optional is the inverse of required, and a missing required counts as false, so
              // such a parameter ends up optional.
              rp.optional = !(Boolean) reflectionService.getAnnotationFieldValue(param, "required").orElse(false);
              endpoint.requestParameters.add(rp);
            }
          }
        });
      }

      endpoint.deprecated = (Boolean) reflectionService.getAnnotationFieldValue(operationAnnotation, "deprecated").orElse(false);
      Optional<Object> responses = reflectionService.getAnnotationFieldValue(operationAnnotation, "responses");
      // Only the first response and its first content entry are inspected; later responses and
      // content types are ignored.
      if (responses.isPresent() && ((Object[]) responses.get()).length > 0) {
        Annotation[] responsesAnnotations = (Annotation[]) responses.get();
        Optional<Object> content = reflectionService.getAnnotationFieldValue(responsesAnnotations[0], "content");
        if (content.isPresent() && ((Object[]) content.get()).length > 0) {
          Annotation[] contentAnnotation = (Annotation[]) content.get();
          getClassFromContent(contentAnnotation[0]).ifPresent(implementationType -> {
            Property property = new Property("", null, null, null, implementationType);
            List<Class<?>> typesToExcludeToPreventLoop = Collections.emptyList();
            // The response body type is rendered with serializedJson, while the request body below
            // uses deserializedJson.
            endpoint.responseBodyJsonNode = new ObjectToJsonConverter(reflectionService, MojoLogger.logger).serializedJson(implementationType, property, typesToExcludeToPreventLoop);
          });
        }
      }

      Optional<Object> requestBody = reflectionService.getAnnotationFieldValue(operationAnnotation, "requestBody");
      if (requestBody.isPresent()) {
        Annotation requestBodyAnnotation = (Annotation) requestBody.get();
        Optional<Object> content = reflectionService.getAnnotationFieldValue(requestBodyAnnotation, "content");
        if (content.isPresent() && ((Object[]) content.get()).length > 0) {
          Annotation[] contentAnnotation = (Annotation[]) content.get();
          getClassFromContent(contentAnnotation[0]).ifPresent(implementationType -> {
            Property property = new Property("", null, null, null, implementationType);
            List<Class<?>> typesToExcludeToPreventLoop = Collections.emptyList();
            endpoint.requestBodyJsonNode = new ObjectToJsonConverter(reflectionService, MojoLogger.logger).deserializedJson(implementationType, property, typesToExcludeToPreventLoop);
          });
        }
      }
    }
  }

  /**
   * Follows content, then schema, then implementation to the body class; a void or Void
   * implementation, or a missing schema, gives empty.
   */
  private Optional<Class<?>> getClassFromContent(Annotation contentAnnotation) {
    Optional<Object> schema = reflectionService.getAnnotationFieldValue(contentAnnotation, "schema");
    if (schema.isPresent()) {
      Annotation schemaAnnotation = (Annotation) schema.get();

      Optional<Object> implementation = reflectionService.getAnnotationFieldValue(schemaAnnotation, "implementation");
      if (implementation.isPresent() && !void.class.equals(implementation.get()) && !Void.class.equals(implementation.get())) {
        return Optional.of((Class<?>) implementation.get());
      }
    }

    return Optional.empty();
  }
}
