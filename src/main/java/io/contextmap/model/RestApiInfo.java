/*
 * A description plus Server entries; each Scan holds at most one.
 */
package io.contextmap.model;

import java.util.List;

public class RestApiInfo {

    public String description;
    public List<Server> servers;
}
