/*
 * Collects every REST endpoint group published by the scanned Maven project. scan first gathers
 * groups from Spring controller classes and then adds groups from springdoc route annotations.
 * Only when both scans find nothing does it fall back to REST Docs output under the base
 * directory. For each controller, getRestControllerPath finds the class-level path prefix, either
 * from RequestMapping itself or from a composed annotation that aliases its path or value.
 * EndpointReflection then turns the class's methods into endpoints under that prefix, and
 * initRestApiEndpointGroup names the group from documentation annotations.
 */
package io.contextmap.application;

import io.contextmap.annotations.rest.ContextRestApi;
import io.contextmap.application.endpoints.EndpointReflection;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.RestApiEndpoint;
import io.contextmap.model.RestApiEndpointGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class PublishedEndpointService {

  /**
   * Given as class names so they are resolved against the project's class loaders; a class
   * carrying both appears once because the scan returns a set.
   */
  private static final String[] classesUsedPublishedEndpoints = new String[] {
          "org.springframework.web.bind.annotation.RestController", "org.springframework.stereotype.Controller" };

  private final ReflectionService reflectionService;

  public PublishedEndpointService(ReflectionService reflectionService) {
    this.reflectionService = reflectionService;
  }

  /**
   * baseDir is only used by the REST Docs fallback, which runs solely when the annotation and
   * route scans together return no groups.
   */
  public List<RestApiEndpointGroup> scan(Path baseDir) {
    List<RestApiEndpointGroup> results = new ArrayList<>();
    results.addAll(scanFromAnnotatedMethods());
    results.addAll(scanFromOpenApiRoutes());
    if (results.isEmpty()) {
      results.addAll(scanFromRestDocs(baseDir));
    }
    return results;
  }

  /**
   * All REST Docs endpoints go into one group with an empty dataType and null name and
   * description.
   */
  private List<RestApiEndpointGroup> scanFromRestDocs(Path baseDir) {
    PublishedEndpointFromRestDocsService restDocsScanner = new PublishedEndpointFromRestDocsService();
    List<RestApiEndpoint> restDocsApis = restDocsScanner.scan(baseDir);
    if (!restDocsApis.isEmpty()) {
      RestApiEndpointGroup group = new RestApiEndpointGroup();
      group.dataType = "";
      group.name = null;
      group.description = null;
      group.endpoints = restDocsApis;
      return Collections.singletonList(group);
    }
    return Collections.emptyList();
  }

  private List<RestApiEndpointGroup> scanFromOpenApiRoutes() {
    PublishedEndpointFromRoutesService routesService = new PublishedEndpointFromRoutesService(reflectionService);
    return routesService.scan();
  }

  /**
   * Any exception during the scan is logged and gives an empty list, discarding groups already
   * built.
   */
  private List<RestApiEndpointGroup> scanFromAnnotatedMethods() {
    try {
      Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(classesUsedPublishedEndpoints);
      List<RestApiEndpointGroup> restApiEndpointGroups = new ArrayList<>();

      for (Class<?> type : classes) {
        List<RestApiEndpoint> endpoints = toEndpoints(type);
        if (!endpoints.isEmpty()) {
          RestApiEndpointGroup group = initRestApiEndpointGroup(type);
          group.endpoints = endpoints;
          restApiEndpointGroups.add(group);
        }
      }

      return restApiEndpointGroups;
    } catch (Exception e) {
      MojoLogger.logger.warn("Unable to scan for published endpoints");
      MojoLogger.logger.debug("Exception", e);
      return Collections.emptyList();
    }
  }

  /**
   * The three annotations are applied in order ContextRestApi, Tag, then Api, so a later one
   * present on the class overwrites the earlier values, even with null when its attribute is
   * missing.
   */
  private RestApiEndpointGroup initRestApiEndpointGroup(Class<?> type) {
    RestApiEndpointGroup group = new RestApiEndpointGroup();
    group.dataType = type.getSimpleName();
    group.name = null;
    group.description = null;

    reflectionService.getAnnotation(type, ContextRestApi.class.getName()).ifPresent(annotation -> {
      group.name = (String) reflectionService.getAnnotationFieldValue(annotation, "name").orElse(null);
      group.description = (String) reflectionService.getAnnotationFieldValue(annotation, "description").orElse(null);
    });

    reflectionService.getAnnotation(type, "io.swagger.v3.oas.annotations.tags.Tag").ifPresent(annotation -> {
      group.name = (String) reflectionService.getAnnotationFieldValue(annotation, "name").orElse(null);
      group.description = (String) reflectionService.getAnnotationFieldValue(annotation, "description").orElse(null);
    });

    reflectionService.getAnnotation(type, "io.swagger.annotations.Api").ifPresent(annotation -> {
      // Api takes its group name from value rather than name.
      group.name = (String) reflectionService.getAnnotationFieldValue(annotation, "value").orElse(null);
      group.description = (String) reflectionService.getAnnotationFieldValue(annotation, "description").orElse(null);
    });

    return group;
  }

  private List<RestApiEndpoint> toEndpoints(Class<?> type) {
    // A fresh EndpointReflection is built per controller class; the prefix is passed in so each
    // method path is resolved under it.
    EndpointReflection endpointReflection = new EndpointReflection(reflectionService);
    String pathPrefix = getRestControllerPath(type, endpointReflection);

    MojoLogger.logger.debug("Type " + type.getSimpleName() + " has general path " + pathPrefix);
    return endpointReflection.getEndpoints(type, pathPrefix);
  }

  /**
   * A direct RequestMapping on the class wins. Otherwise the search looks for class annotations
   * meta-annotated with RequestMapping, and within each for attribute methods marked AliasFor that
   * target RequestMapping.
   */
  private String getRestControllerPath(Class<?> type, EndpointReflection endpointReflection) {
    final String requestMappingType = "org.springframework.web.bind.annotation.RequestMapping";
    Annotation requestMappingAnnotation = reflectionService.getAnnotation(type, requestMappingType).orElse(null);
    if (requestMappingAnnotation == null) {
      Annotation[] annotations = type.getAnnotations();
      for (Annotation ann : annotations) {
        // True when the annotation type itself carries RequestMapping, as in a composed
        // controller-mapping annotation.
        boolean isAnnotationWhichExtendsRequestMapping = Arrays.stream(ann.annotationType().getAnnotations()).filter(a -> a.annotationType().getName().equals(requestMappingType)).count() > 0;
        if (isAnnotationWhichExtendsRequestMapping) {
          Method[] methods = ann.annotationType().getDeclaredMethods();
          for (Method method : methods) {
            Annotation[] methodAnnotations = method.getAnnotations();
            for (Annotation methodAnnotation : methodAnnotations) {
              if (methodAnnotation.annotationType().getName().equals("org.springframework.core.annotation.AliasFor")) {
                Optional<Object> annotationFieldValue = reflectionService.getAnnotationFieldValue(methodAnnotation, "annotation");
                boolean isAliasForRequestMapping = annotationFieldValue.isPresent()
                        && annotationFieldValue.get() instanceof Class
                        && ((Class<?>) annotationFieldValue.get()).getName().equals(requestMappingType);
                if (isAliasForRequestMapping) {
                  // AliasFor can name the target attribute through either attribute or value. For
                  // example, with attribute left empty and value "path", the first read gives ""
                  // and the fallback gives "path".
                  String attribute = reflectionService.getAnnotationFieldValue(methodAnnotation, "attribute").map(String::valueOf).orElse("");
                  if (!"path".equals(attribute) && !"value".equals(attribute)) {
                    attribute = reflectionService.getAnnotationFieldValue(methodAnnotation, "value").map(String::valueOf).orElse("");
                  }
                  if ("path".equals(attribute) || "value".equals(attribute)) {
                    try {
                      // The first matching alias attribute wins. If invoking it fails, the failure
                      // is logged and the search moves on to the next attribute.
                      // An alias of the String[] path or value gives its first path, as in getPathOrValueFromAnnotation.
                      Object value = method.invoke(ann);
                      return value instanceof String[] ? Arrays.stream((String[]) value).findFirst().orElse("") : String.valueOf(value);
                    } catch (Exception e) {
                      MojoLogger.logger.warn("Unable to get value of annotation");
                    }
                  }
                }
              }
            }
          }
        }
      }
      // No direct or aliased mapping was found, so endpoints get no class-level prefix.
      return "";
    } else {
      return endpointReflection.getPathOrValueFromAnnotation(requestMappingAnnotation);
    }
  }
}
