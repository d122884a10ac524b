/*
 * Wraps FeatureFilesScanner to list feature files under a base directory, and turns one chosen
 * overview into a detail carrying its hash, component ids and content capped at
 * MAX_FEATUREFILE_NR_OF_CHARACTERS. The scanner reports through the logger nested in
 * DecisionRecordService.
 */
package io.contextmap.application;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.FeatureFileDetail;
import io.contextmap.model.FeatureFileOverview;
import io.contextmap.scanner.decisionrecords.FeatureFilesScanner;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class FeatureFileService {

    private static final int MAX_FEATUREFILE_NR_OF_CHARACTERS = 80000;

    private final FeatureFilesScanner featureFilesScanner;
    public FeatureFileService() {
        this.featureFilesScanner = new FeatureFilesScanner(new DecisionRecordService.Logger());
    }

    public List<FeatureFileOverview> scan(Path baseDir) {
        return featureFilesScanner.scan(baseDir);
    }

    public Optional<FeatureFileDetail> createFeatureFileDetail(String componentId, String parentComponentId, FeatureFileOverview requestedFF) {
        FeatureFileDetail ffDetail = new FeatureFileDetail();
        ffDetail.name = requestedFF.name;
        ffDetail.contentHash = requestedFF.contentHash;
        ffDetail.componentId = componentId;
        ffDetail.parentComponentId = parentComponentId;

        try {
            // A read failure is logged with the file path and yields an empty Optional, so no
            // detail is ever returned without its content.
            ffDetail.content = FileContentReader.readContent(requestedFF.filePath, MAX_FEATUREFILE_NR_OF_CHARACTERS);
        } catch (Exception e) {
            MojoLogger.logger.error("Error while reading filecontent " + requestedFF.filePath, e);
            return Optional.empty();
        }

        return Optional.of(ffDetail);
    }
}
