/*
 * Name, quadrant and ring strings, listed in Scan.techRadarEntries.
 */
package io.contextmap.model;

public class TechRadarEntry {

    public String name;
    public String quadrant;
    public String ring;
}
