/*
 * Holds only a name; Scan sends a list of these.
 */
package io.contextmap.model;

public class Capability {

    public String name;
}
