/*
 * A language string with an int amount; ScannedComponent lists these.
 */
package io.contextmap.model;

public class BytesOfCode {

    public String language;
    public int amount;
}
