/*
 * Couples DecisionRecordsScanner, which lists the records, with FileContentReader, which loads a
 * single record. Callers first get overviews from scan and then pass one back to
 * createDecisionRecordDetail to get its content. The nested Logger adapts the scanners'
 * DocumentLogger to MojoLogger, and DiagramService reuses it.
 */
package io.contextmap.application;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.DecisionRecordDetail;
import io.contextmap.model.DecisionRecordOverview;
import io.contextmap.scanner.decisionrecords.DecisionRecordsScanner;
import io.contextmap.scanner.decisionrecords.DocumentLogger;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Lists decision records and reads the content of one requested record.
 */
public class DecisionRecordService {

    /**
     * Longer records are cut, not rejected, so a 100000-character file keeps its first 80000
     * characters.
     */
    private static final int MAX_DECISIONRECORD_NR_OF_CHARACTERS = 80000;

    private final DecisionRecordsScanner decisionRecordsScanner;

    public DecisionRecordService() {
        this.decisionRecordsScanner = new DecisionRecordsScanner(new Logger());
    }

    public List<DecisionRecordOverview> scan(Path baseDir) {
        return decisionRecordsScanner.scan(baseDir);
    }

    /**
     * Name and hash come from the overview, and the detail is tagged with both component ids. The
     * file is read only now, from the overview's path.
     */
    public Optional<DecisionRecordDetail> createDecisionRecordDetail(String componentId, String parentComponentId, DecisionRecordOverview requestedADR) {
        DecisionRecordDetail adrDetail = new DecisionRecordDetail();
        adrDetail.name = requestedADR.name;
        adrDetail.contentHash = requestedADR.contentHash;
        adrDetail.componentId = componentId;
        adrDetail.parentComponentId = parentComponentId;

        // An unreadable file is logged with its cause and gives an empty result, so one bad record
        // yields no detail instead of throwing.
        try {
            adrDetail.content = FileContentReader.readContent(requestedADR.filePath, MAX_DECISIONRECORD_NR_OF_CHARACTERS);
        } catch (Exception e) {
            MojoLogger.logger.error("Error while reading filecontent " + requestedADR.filePath, e);
            return Optional.empty();
        }

        return Optional.of(adrDetail);
    }

    /**
     * Passes the messages of the document scanners through to MojoLogger at the same level.
     */
    public static class Logger implements DocumentLogger {

        @Override
        public void warn(String message) {
            MojoLogger.logger.warn(message);
        }

        @Override
        public void info(String message) {
            MojoLogger.logger.info(message);
        }

        @Override
        public void debug(String message) {
            MojoLogger.logger.debug(message);
        }
    }
}
