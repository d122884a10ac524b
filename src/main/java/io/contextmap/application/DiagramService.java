/*
 * Same shape as DecisionRecordService, but for diagrams. DiagramsScanner lists them, and
 * createDiagramDetail reads one diagram's file on demand. Scanner messages reach MojoLogger
 * through the reused DecisionRecordService.Logger.
 */
package io.contextmap.application;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.DiagramDetail;
import io.contextmap.model.DiagramOverview;
import io.contextmap.scanner.decisionrecords.DiagramsScanner;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Lists diagrams and reads the content of one requested diagram.
 */
public class DiagramService {

    /**
     * Content past this is dropped, so a 90000-character diagram keeps its first 80000 characters.
     */
    private static final int MAX_DIAGRAM_NR_OF_CHARACTERS = 80000;

    private final DiagramsScanner diagramsScanner;

    public DiagramService() {
        this.diagramsScanner = new DiagramsScanner(new DecisionRecordService.Logger());
    }

    public List<DiagramOverview> scan(Path baseDir) {
        return diagramsScanner.scan(baseDir);
    }

    public Optional<DiagramDetail> createDiagramDetail(String componentId, String parentComponentId, DiagramOverview requestedDiagram) {
        DiagramDetail diagramDetail = new DiagramDetail();
        diagramDetail.name = requestedDiagram.name;
        diagramDetail.contentHash = requestedDiagram.contentHash;
        diagramDetail.componentId = componentId;
        diagramDetail.parentComponentId = parentComponentId;

        // Read errors are logged with the path and yield an empty Optional instead of an
        // exception.
        try {
            diagramDetail.content = FileContentReader.readContent(requestedDiagram.filePath, MAX_DIAGRAM_NR_OF_CHARACTERS);
        } catch (Exception e) {
            MojoLogger.logger.error("Error while reading filecontent " + requestedDiagram.filePath, e);
            return Optional.empty();
        }

        return Optional.of(diagramDetail);
    }
}
