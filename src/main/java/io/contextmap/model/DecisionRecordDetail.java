/*
 * Body of addDecisionRecord: a document's content, its hash and component ids.
 */
package io.contextmap.model;

public class DecisionRecordDetail {

    public String componentId;
    public String parentComponentId;
    public String name;
    public String contentHash;
    public String content;
}
