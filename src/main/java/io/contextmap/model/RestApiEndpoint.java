/*
 * Describes one REST endpoint by method, path, parameters, headers and role or permission pairs.
 * The request and response bodies are ScannedJsonNode trees, so they carry each value's JSON kind
 * rather than its content. Instances appear in Scan.subscribedEndpoints and inside each
 * RestApiEndpointGroup.
 */
package io.contextmap.model;

import io.contextmap.model.json.ScannedJsonNode;

import java.util.List;

public class RestApiEndpoint {

    public String componentName;
    public boolean actual;
    public String requestMethod;
    public String path;
    public String description;
    public boolean deprecated;
    public List<RequestParameter> requestParameters;
    public List<Header> requestHeaders;
    public List<Header> responseHeaders;
    public ScannedJsonNode requestBodyJsonNode;
    public ScannedJsonNode responseBodyJsonNode;
    public List<SecurityRolePermission> securityRoleOrPermissions;

    public static class RequestParameter {

        public String name;
        public boolean optional;
    }

    public static class Header {

        public String name;
        public String value;

        public Header() {
        }

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
