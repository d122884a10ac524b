/*
 * Public-field holder for a scan reply: the component and parent component ids, plus the decision
 * records, diagrams, feature files and releases listed as still to send.
 */
package io.contextmap.infrastructure.client;

import io.contextmap.model.DecisionRecordOverview;
import io.contextmap.model.DiagramOverview;
import io.contextmap.model.FeatureFileOverview;
import io.contextmap.model.ReleaseOverview;

import java.util.List;

public class ScanResponse {

    public String componentId;
    public String parentComponentId;
    public List<DecisionRecordOverview> decisionRecordsToSend;
    public List<DiagramOverview> diagramsToSend;
    public List<FeatureFileOverview> featureFilesToSend;
    public List<ReleaseOverview> releasesToSend;
}
