/*
 * Everything one scan collects, posted whole as JSON by ContextMapServerClient.processScan.
 * Documents appear here only as overviews with a name, hash and path, while their content travels
 * in the separate detail requests. ScanExecution carries a flag for each part.
 */
package io.contextmap.model;

import java.util.List;

public class Scan {

    public ScanExecution execution;
    public ScannedComponent scannedComponent;
    public String pluginName;
    public String pluginVersion;
    public List<CommitDetail> commitDetails;
    public List<ReleaseOverview> releaseOverviews;
    public List<DomainObject> entities;
    public List<GlossaryTerm> glossaryTerms;
    public List<Exemplar> exemplars;
    public List<DecisionRecordOverview> decisionRecordOverviews;
    public List<DiagramOverview> diagramOverviews;
    public List<FeatureFileOverview> featureFileOverviews;
    public RestApiInfo restApiInfo;
    public List<RestApiEndpointGroup> publishedEndpointGroups;
    public List<RestApiEndpoint> subscribedEndpoints;
    public List<Actor> actors;
    public List<Capability> capabilities;
    public List<TechRadarEntry> techRadarEntries;
}
