/*
 * One technology with two names, a version and two flags.
 */
package io.contextmap.model;

public class Technology {

    public String technicalName;
    public String displayName;
    public String version;
    public boolean wellKnown;
    public boolean transitive;
}
