/*
 * Filled by DiagramsScanner: file name, SHA-256 hex and absolute path.
 */
package io.contextmap.model;

public class DiagramOverview {

    public String name;
    public String contentHash;
    public String filePath;
}
