/*
 * Seventeen boolean flags named after parts of a Scan. Java starts each at false, so any flag a
 * caller never sets is serialized as false.
 */
package io.contextmap.model;

public class ScanExecution {

    public boolean scannedProperties;
    public boolean scannedSystem;
    public boolean scannedCommitLog;
    public boolean scannedReleases;
    public boolean scannedEntities;
    public boolean scannedGlossary;
    public boolean scannedExemplars;
    public boolean scannedDecisionRecords;
    public boolean scannedDiagrams;
    public boolean scannedFeatureFiles;
    public boolean scannedRestApi;
    public boolean scannedSubscribedEndpoints;
    public boolean scannedBytesOfCode;
    public boolean scannedTechnologies;
    public boolean scannedActors;
    public boolean scannedCapabilities;
    public boolean scannedTechRadarEntries;
}
