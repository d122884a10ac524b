/*
 * Body of addFeatureFile; same shape as the other document detail types.
 */
package io.contextmap.model;

public class FeatureFileDetail {

    public String componentId;
    public String parentComponentId;
    public String name;
    public String contentHash;
    public String content;
}
