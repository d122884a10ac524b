/*
 * Body of the PUT in setDecisionRecordForOverview; identifies content only by hash.
 */
package io.contextmap.model;

public class DecisionRecordForOverview {

    public String componentId;
    public String parentComponentId;
    public String contentHash;
}
