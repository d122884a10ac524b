/*
 * A named, typed group of endpoints, used in Scan.publishedEndpointGroups.
 */
package io.contextmap.model;

import java.util.List;

public class RestApiEndpointGroup {

    public String dataType;
    public String name;
    public String description;
    public List<RestApiEndpoint> endpoints;
}
