/*
 * A name and description pair; Scan carries a list of these.
 */
package io.contextmap.model;

public class Actor {

    public String name;
    public String description;
}
