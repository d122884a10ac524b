/*
 * Filled by FeatureFilesScanner: file name, SHA-256 hex and absolute path.
 */
package io.contextmap.model;

public class FeatureFileOverview {

    public String name;
    public String contentHash;
    public String filePath;
}
