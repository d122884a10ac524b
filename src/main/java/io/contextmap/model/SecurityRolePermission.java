/*
 * A key and value pair; RestApiEndpoint lists these per endpoint.
 */
package io.contextmap.model;

public class SecurityRolePermission {

    public String key;
    public String value;
}
