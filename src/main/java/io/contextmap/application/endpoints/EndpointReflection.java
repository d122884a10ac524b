/*
 * Builds RestApiEndpoint descriptions by reading Spring web mapping annotations, found by fully
 * qualified name through ReflectionService, on the methods of a scanned type. getEndpoints
 * collects the type's methods and passes each one to checkMethodForEndpoint. That method tries the
 * GET, POST, PUT, DELETE, PATCH and then the RequestMapping/HttpExchange annotation families in
 * that order, and stops at the first match. checkFor then fills the endpoint: the prefixed path
 * with parameter names stripped, request parameters, @Secured roles with a class-level fallback,
 * description, deprecation, content-type and request headers, and request and response bodies as
 * scanned JSON nodes.
 */
package io.contextmap.application.endpoints;

import io.contextmap.annotations.rest.ContextRestEndpoint;
import io.contextmap.application.ReflectionService;
import io.contextmap.core.reflection.ObjectToJsonConverter;
import io.contextmap.core.reflection.Property;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.RestApiEndpoint;
import io.contextmap.model.SecurityRolePermission;
import io.contextmap.model.json.NodeType;
import io.contextmap.model.json.ScannedJsonNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The only state is the ReflectionService. Every call builds its own lists and converters, so one
 * instance can be reused across many scanned types.
 */
public class EndpointReflection {

    private final ReflectionService reflectionService;

    public EndpointReflection(ReflectionService reflectionService) {
        this.reflectionService = reflectionService;
    }

    /**
     * Used for the non-Exchange mapping annotations, whose path and value attributes are String
     * arrays. "path" is read first and "value" is read when path is missing or has no entries.
     * Neither present, or both empty, gives "", which checkFor reports as an empty-path warning
     * when the prefix is also empty.
     */
    public String getPathOrValueFromAnnotation(Annotation annotation) {
        //this is a small hack for "value" to serve as default value
        Optional<Object> result  = this.reflectionService.getAnnotationFieldValue(annotation, "path");
        if (!result.isPresent() || ((Object[])result.get()).length == 0) {
            result  = this.reflectionService.getAnnotationFieldValue(annotation, "value");
        }

        if (result.isPresent() && ((Object[])result.get()).length > 0) {
            String[] paths = ((String[])result.get());
            // Only the first of several paths is used, so {"/a", "/b"} gives "/a".
            return paths[0];
        }

        return "";
    }

    /**
     * Takes the union of getMethods (public, including inherited) and getDeclaredMethods (every
     * visibility, own class only). The HashSet merges the public methods declared on the type
     * itself that appear in both arrays. Methods without a mapping annotation yield an empty
     * Optional and are filtered out. The result order follows HashSet iteration, so it is not
     * stable between runs.
     */
    public List<RestApiEndpoint> getEndpoints(Class<?> type, String pathPrefix) {

        // Class-level annotations are read once here and handed to every method check. They are
        // only used as the @Secured fallback in checkFor.
        List<Annotation> classLevelAnnotations = Arrays.stream(type.getAnnotations()).collect(Collectors.toList());
        Set<Method> methods = new HashSet<>();
        methods.addAll(Arrays.asList(type.getMethods()));
        methods.addAll(Arrays.asList(type.getDeclaredMethods()));

        return methods.stream().map(method -> checkMethodForEndpoint(method, pathPrefix, classLevelAnnotations))
            .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    /**
     * The order of checks decides the HTTP method when a method carries several mapping
     * annotations. For example, a method with both GetMapping and RequestMapping is reported as
     * GET. Returns empty when no family matches.
     */
    private Optional<RestApiEndpoint> checkMethodForEndpoint(final Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        Optional<RestApiEndpoint> endpoint = checkMethodAsGET(method, pathPrefix, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        endpoint = checkMethodAsPOST(method, pathPrefix, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        endpoint = checkMethodAsPUT(method, pathPrefix, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        endpoint = checkMethodAsDELETE(method, pathPrefix, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        endpoint = checkMethodAsPATCH(method, pathPrefix, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        endpoint = checkMethodAsREQUEST(method, pathPrefix, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }

        return Optional.empty();


    }


    /**
     * The Spring MVC PostMapping is checked before the HTTP-interface PostExchange. Both report
     * the fixed method "POST" and share the produces/consumes readers.
     */
    private Optional<RestApiEndpoint> checkMethodAsPOST(Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        String postMapping = "org.springframework.web.bind.annotation.PostMapping";
        Optional<RestApiEndpoint> endpoint = checkFor(method, pathPrefix, postMapping, annotation -> "POST", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        String postExchange = "org.springframework.web.service.annotation.PostExchange";
        return checkFor(method, pathPrefix, postExchange, annotation -> "POST", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
    }

    /**
     * Same two-step lookup as the POST check, with PutMapping first and PutExchange second, both
     * giving "PUT".
     */
    private Optional<RestApiEndpoint> checkMethodAsPUT(Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        String putMapping = "org.springframework.web.bind.annotation.PutMapping";
        Optional<RestApiEndpoint> endpoint = checkFor(method, pathPrefix, putMapping, annotation -> "PUT", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        String putExchange = "org.springframework.web.service.annotation.PutExchange";
        return checkFor(method, pathPrefix, putExchange, annotation -> "PUT", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
    }


    /**
     * PatchMapping is tried before PatchExchange, and either one yields a "PATCH" endpoint.
     */
    private Optional<RestApiEndpoint> checkMethodAsPATCH(Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        String patchMapping = "org.springframework.web.bind.annotation.PatchMapping";
        Optional<RestApiEndpoint> endpoint = checkFor(method, pathPrefix, patchMapping, annotation -> "PATCH", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        String patchExchange = "org.springframework.web.service.annotation.PatchExchange";
        return checkFor(method, pathPrefix, patchExchange, annotation -> "PATCH", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
    }


    /**
     * DeleteMapping is tried before DeleteExchange, and either one yields a "DELETE" endpoint.
     */
    private Optional<RestApiEndpoint> checkMethodAsDELETE(Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        String deleteMapping = "org.springframework.web.bind.annotation.DeleteMapping";
        Optional<RestApiEndpoint> endpoint = checkFor(method, pathPrefix, deleteMapping, annotation -> "DELETE", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        String deleteExchange = "org.springframework.web.service.annotation.DeleteExchange";
        return checkFor(method, pathPrefix, deleteExchange, annotation -> "DELETE", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
    }


    /**
     * This is the only family whose HTTP method is read from the annotation rather than fixed.
     * RequestMapping's method attribute is an array, while HttpExchange's is a single String,
     * hence the two different parsers.
     */
    private Optional<RestApiEndpoint> checkMethodAsREQUEST(Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        String requestMapping = "org.springframework.web.bind.annotation.RequestMapping";
        Optional<RestApiEndpoint> endpoint = checkFor(method, pathPrefix, requestMapping, this::getRequestMethodFromAnnotation, this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        String httpExchange = "org.springframework.web.service.annotation.HttpExchange";
        // HttpExchange ends with "Exchange", so checkFor reads its url/value attributes instead of
        // path/value.
        return checkFor(method, pathPrefix, httpExchange, this::getRequestMethodFromHttpExchange, this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
    }

    /**
     * Checked first of all families, so GET wins over every other mapping on the same method.
     * GetMapping is tried before GetExchange.
     */
    private Optional<RestApiEndpoint> checkMethodAsGET(Method method, String pathPrefix, List<Annotation> classLevelAnnotations) {
        String getMapping = "org.springframework.web.bind.annotation.GetMapping";
        Optional<RestApiEndpoint> endpoint = checkFor(method, pathPrefix, getMapping, annotation -> "GET", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
        if (endpoint.isPresent()) {
            return endpoint;
        }
        String getExchange = "org.springframework.web.service.annotation.GetExchange";
        return checkFor(method, pathPrefix, getExchange, annotation -> "GET", this::getProducesFromAnnotation, this::getConsumesFromAnnotation, classLevelAnnotations);
    }

    /**
     * Returns empty only when the method lacks the annotation named by mappingFQN; otherwise it
     * always returns a filled endpoint. The three parser functions let each annotation family
     * supply its own HTTP method and produces/consumes reading.
     */
    private Optional<RestApiEndpoint> checkFor(final Method method, String pathPrefix, String mappingFQN, Function<Annotation, String> requestMethodParser, Function<Annotation, Optional<String>> producesParser, Function<Annotation, Optional<String>> consumesParser, List<Annotation> classLevelAnnotations) {

        Annotation annotation = this.reflectionService.getAnnotation(method, mappingFQN).orElse(null);

        if (annotation == null) {
            return Optional.empty();
        }

        String path;
        // Exchange annotations declare url and value as single Strings, unlike the String arrays
        // on the Mapping annotations, so they need a separate reader.
        if (mappingFQN.endsWith("Exchange")) {
            path = getUrlOrValueFromExchangeAnnotation(annotation);
        } else {
            path = getPathOrValueFromAnnotation(annotation);
        }
        RestApiEndpoint endpoint = new RestApiEndpoint();
        endpoint.requestMethod = requestMethodParser.apply(annotation);
        // The prefix is joined before stripping, so placeholders in the prefix are stripped too.
        // For example, "/api/{tenant}" + "/users/{id}" gives "/api/{}/users/{}".
        endpoint.path = replacePathParameters(pathPrefix + path);
        endpoint.requestParameters = getRequestParameters(method);
        // An empty path is only logged; the endpoint is still returned.
        if (endpoint.path.isEmpty()) {
            MojoLogger.logger.warn("Bumped into an empty path for endpoint defined by method: " + method.getName());
        }


        endpoint.securityRoleOrPermissions = getSecurityRolePermissions(method);
        // Method-level @Secured roles replace the class-level ones rather than being merged. Class
        // roles are used only when the method has none.
        if (endpoint.securityRoleOrPermissions.isEmpty()) {
            endpoint.securityRoleOrPermissions = getSecurityRolePermissions(classLevelAnnotations);
        }

        endpoint.description = getEndpointDescription(method);
        endpoint.deprecated = getEndpointDeprecated(method);

        Optional<String> produces = producesParser.apply(annotation);
        if (produces.isPresent()) {
            // Several produces values become one header. For example, {"application/json",
            // "text/plain"} gives Content-Type "application/json, text/plain".
            endpoint.responseHeaders = Collections.singletonList(new RestApiEndpoint.Header("Content-Type", produces.get()));
        } else {
            endpoint.responseHeaders = Collections.emptyList();
        }

        endpoint.responseBodyJsonNode = getResponseBody(method);
        // A VALUE_NULL root is turned into null, so callers see the same result as when no
        // response body was built.
        if (endpoint.responseBodyJsonNode != null && endpoint.responseBodyJsonNode.getNodeType() == NodeType.VALUE_NULL) {
            endpoint.responseBodyJsonNode = null;
        }

        endpoint.requestBodyJsonNode = getRequestBody(method);
        // A mutable list is needed because two sources append to it. The consumes Content-Type
        // header, if any, always comes before the @RequestHeader entries.
        endpoint.requestHeaders = new ArrayList<>();
        consumesParser.apply(annotation).ifPresent(consumes -> endpoint.requestHeaders.add(new RestApiEndpoint.Header("Content-Type", consumes)));
        endpoint.requestHeaders.addAll(getRequestHeaderParameters(method));

        return Optional.of(endpoint);
    }

    private List<RestApiEndpoint.Header> getRequestHeaderParameters(Method method) {
        String requestHeaderAnnotationFQN = "org.springframework.web.bind.annotation.RequestHeader";
        Map<Parameter, Annotation> requestHeadersMap = this.reflectionService.getArgumentsWithAnnotation(method, requestHeaderAnnotationFQN);
        return requestHeadersMap.values().stream()
                .map(this::getValueOrNameFromAnnotation)
                .filter(valueOrName -> valueOrName != null && !valueOrName.isEmpty())
                .map(valueOrName -> new RestApiEndpoint.Header(valueOrName, ""))
                .collect(Collectors.toList());
    }

    /**
     * HttpExchange.method is a single String. A missing or empty value, or one other than
     * GET/POST/PATCH/PUT/DELETE in any case, gives "GET". Locale.US keeps upper-casing independent
     * of the default locale. The accepted value is returned upper-cased, so "post" gives "POST".
     */
    private String getRequestMethodFromHttpExchange(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "method");
        if (!result.isPresent()) {
            return "GET";
        }
        String method = (String) result.get();
        if (method.isEmpty()){
            return "GET";
        }
        String clean = method.toUpperCase(Locale.US);
        if (!"GET".equals(clean) &&
                !"POST".equals(clean) &&
                !"PATCH".equals(clean) &&
                !"PUT".equals(clean) &&
                !"DELETE".equals(clean)) {
            return "GET";
        }
        return clean;
    }


    /**
     * RequestMapping.method is an array, and only its first element is used, turned into text with
     * String.valueOf. For example, {RequestMethod.PUT, RequestMethod.POST} gives "PUT". A missing
     * or empty array logs a warning and gives "GET".
     */
    private String getRequestMethodFromAnnotation(final Annotation annotation) {

        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "method");
        if (result.isPresent() && ((Object[])result.get()).length > 0) {
            Object[] methodValues = ((Object[])result.get());
            return String.valueOf(methodValues[0]);
        }
        MojoLogger.logger.warn("Could not find request method, falling back to GET");
        return "GET";
    }

    /**
     * Joins every produces entry with ", ". It returns empty when the attribute is absent or has
     * no entries, which leaves responseHeaders as an empty list.
     */
    private Optional<String> getProducesFromAnnotation(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "produces");
        if (result.isPresent() && ((Object[])result.get()).length > 0) {
            String[] values = ((String[])result.get());
            return Optional.of(String.join(", ", values));
        }
        return Optional.empty();
    }

    /**
     * Same joining as produces. An empty result means no Content-Type request header is added.
     */
    private Optional<String> getConsumesFromAnnotation(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "consumes");
        if (result.isPresent() && ((Object[])result.get()).length > 0) {
            String[] values = ((String[])result.get());
            return Optional.of(String.join(", ", values));
        }
        return Optional.empty();
    }

    /**
     * The lookbehind and lookahead delete only the text between each "{" and the next "}", so the
     * braces stay. The lazy ".*?" stops at the nearest "}", so "/a/{id}/b/{name}" gives
     * "/a/{}/b/{}" instead of removing the text between the two placeholders. A null path is
     * returned unchanged.
     */
    private String replacePathParameters(String path) {
        if (path == null) {
            return path;
        }
        return path.replaceAll("(?<=\\{).*?(?=\\})", "");
    }

    /**
     * Used for class-level annotations, matched by annotation type name. flatMap joins the role
     * lists when more than one annotation matches.
     */
    private List<SecurityRolePermission> getSecurityRolePermissions(List<Annotation> annotations) {
        String securedAnnotationFQN = "org.springframework.security.access.annotation.Secured";
        return annotations.stream().filter(a -> a.annotationType().getName().equals(securedAnnotationFQN))
                .map(this::getSecurityRolePermissionFromAnnotation)
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * The OpenAPI Operation.deprecated flag is checked first. If that is false or absent, the
     * result depends only on whether the method carries java.lang.Deprecated.
     */
    private boolean getEndpointDeprecated(Method method) {
        boolean deprecated = this.reflectionService.getAnnotation(method, "io.swagger.v3.oas.annotations.Operation").map(annotation ->
            (boolean) this.reflectionService.getAnnotationFieldValue(annotation, "deprecated").orElse(false)).orElse(false);
        if (deprecated) {
            return deprecated;
        }

        deprecated = this.reflectionService.getAnnotation(method, "java.lang.Deprecated").isPresent();
        return deprecated;
    }

    /**
     * Returns the first non-empty text in this order: ContextRestEndpoint.description,
     * Operation.description, Operation.summary, ApiOperation.notes, ApiOperation.value. It returns
     * "" when none of them is set.
     */
    private String getEndpointDescription(Method method) {
        String description = this.reflectionService.getAnnotation(method, ContextRestEndpoint.class.getName()).map(annotation ->
                (String) this.reflectionService.getAnnotationFieldValue(annotation, "description").orElse("")).orElse("");
        if (!description.isEmpty()) {
            return description;
        }

        description = this.reflectionService.getAnnotation(method, "io.swagger.v3.oas.annotations.Operation").map(annotation ->
                (String)this.reflectionService.getAnnotationFieldValue(annotation, "description").orElse("")).orElse("");
        if (!description.isEmpty()) {
            return description;
        }

        description = this.reflectionService.getAnnotation(method, "io.swagger.v3.oas.annotations.Operation").map(annotation ->
                (String)this.reflectionService.getAnnotationFieldValue(annotation, "summary").orElse("")).orElse("");
        if (!description.isEmpty()) {
            return description;
        }

        description = this.reflectionService.getAnnotation(method, "io.swagger.annotations.ApiOperation").map(annotation ->
                (String)this.reflectionService.getAnnotationFieldValue(annotation, "notes").orElse("")).orElse("");
        if (!description.isEmpty()) {
            return description;
        }

        description = this.reflectionService.getAnnotation(method, "io.swagger.annotations.ApiOperation").map(annotation ->
                (String)this.reflectionService.getAnnotationFieldValue(annotation, "value").orElse("")).orElse("");

        return description;
    }

    private List<SecurityRolePermission> getSecurityRolePermissions(Method method) {
        String securedAnnotationFQN = "org.springframework.security.access.annotation.Secured";
        return this.reflectionService.getAnnotation(method, securedAnnotationFQN)
                .map(this::getSecurityRolePermissionFromAnnotation).orElse(Collections.emptyList());
    }

    /**
     * Each string in the annotation's value array becomes one entry with key "Role". For example,
     * {"ROLE_ADMIN", "ROLE_USER"} gives two entries.
     */
    private List<SecurityRolePermission> getSecurityRolePermissionFromAnnotation(Annotation securedAnnotation) {
        if (securedAnnotation == null) {
            return Collections.emptyList();
        }
        return getValuesFromAnnotation(securedAnnotation).stream().map(role -> {
            SecurityRolePermission srp = new SecurityRolePermission();
            srp.key = "Role";
            srp.value = role;
            return srp;
        }).collect(Collectors.toList());
    }

    private List<RestApiEndpoint.RequestParameter> getRequestParameters(final Method method) {

        String requestParamAnnotationFQN = "org.springframework.web.bind.annotation.RequestParam";
        Map<Parameter, Annotation> requestParams = this.reflectionService.getArgumentsWithAnnotation(method, requestParamAnnotationFQN);

        List<RestApiEndpoint.RequestParameter> requestParameters = new ArrayList<>();
        requestParams.forEach((parameter, annotation) -> {
            RestApiEndpoint.RequestParameter requestParameter = new RestApiEndpoint.RequestParameter();
            requestParameter.optional = !getRequiredFromAnnotation(annotation);

            String nameFromAnnotation = getValueOrNameFromAnnotation(annotation);
            if (nameFromAnnotation.isEmpty()) {
                // Without the -parameters compiler flag, Java reports synthetic names such as
                // "arg0" here.
                requestParameter.name = parameter.getName();
            } else {
                requestParameter.name = nameFromAnnotation;
            }

            requestParameters.add(requestParameter);
        });

        return requestParameters;
    }

    private ScannedJsonNode getRequestBody(final Method method) {
        String requestBodyAnnotationFQN = "org.springframework.web.bind.annotation.RequestBody";
        Map<Parameter, Annotation> requestBodyMap = this.reflectionService.getArgumentsWithAnnotation(method, requestBodyAnnotationFQN);
        if (requestBodyMap.isEmpty()) {
            return null;
        }

        Parameter requestBodyParameter = requestBodyMap.keySet().iterator().next();
        Class<?> requestBodyType = requestBodyParameter.getType();

        Property property = new Property("", method, method, null, requestBodyType);
        List<Class<?>> typesToExcludeToPreventLoop = Collections.emptyList();

        return new ObjectToJsonConverter(this.reflectionService, MojoLogger.logger).deserializedJson(requestBodyType, property, typesToExcludeToPreventLoop);
    }

    /**
     * Builds the response body from the method's declared return type through serializedJson.
     * Unlike the request body, this always runs, even for methods with no body annotation.
     */
    private ScannedJsonNode getResponseBody(Method method) {
        Class<?> returnType = method.getReturnType();

        Property property = new Property("", method, null, null, returnType);
        List<Class<?>> typesToExcludeToPreventLoop = Collections.emptyList();

        return new ObjectToJsonConverter(this.reflectionService, MojoLogger.logger).serializedJson(returnType, property, typesToExcludeToPreventLoop);
    }


    private List<String> getValuesFromAnnotation(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "value");
        if (result.isPresent() && ((Object[])result.get()).length > 0) {
            String[] values = ((String[])result.get());
            return Arrays.asList(values);
        }
        return Collections.emptyList();
    }

    /**
     * A missing required attribute counts as true, so the parameter is reported as not optional.
     */
    private boolean getRequiredFromAnnotation(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "required");
        if (result.isPresent()) {
            return (boolean)result.get();
        }
        return true;
    }

    /**
     * value is read first and name is used when value is missing or "". The result is "" when
     * neither is available, which callers treat as "no name given".
     */
    private String getValueOrNameFromAnnotation(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "value");
        if (!result.isPresent() || result.get().equals("")) {
            result = this.reflectionService.getAnnotationFieldValue(annotation, "name");
        }

        return result.map(value -> (String)value)
                .orElse("");
    }

    /**
     * url is read first and value is used when url is missing or "". A non-String value is caught
     * as a ClassCastException and yields "", just like an absent attribute.
     */
    private String getUrlOrValueFromExchangeAnnotation(final Annotation annotation) {
        Optional<Object> result = this.reflectionService.getAnnotationFieldValue(annotation, "url");
        if (!result.isPresent() || result.get().equals("")) {
            result = this.reflectionService.getAnnotationFieldValue(annotation, "value");
        }

        return result.map(value -> {
            try {
                return (String) value;
            } catch (ClassCastException e) {
                return "";
            }
        })
        .orElse("");
    }

}
