/*
 * Chooses which walked files count as decision records and wraps each one in a
 * DecisionRecordOverview. An .adr file counts by its extension alone. A Markdown file counts only
 * when its direct parent folder has one of the listed names.
 */
package io.contextmap.scanner.decisionrecords;

import io.contextmap.model.DecisionRecordOverview;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds decision records: .adr files anywhere, and Markdown files in a folder named adr, adrs or
 * decisions.
 */
public class DecisionRecordsScanner extends DocumentFilesScanner<DecisionRecordOverview> {

    private static final List<String> markdownExtensions = Arrays.asList(".md", ".markdown");
    private static final List<String> decisionFolders = Arrays.asList("adr", "adrs", "decisions");

    public DecisionRecordsScanner(DocumentLogger logger) {
        super(logger);
    }

    @Override
    protected boolean isDocument(Path file) {
        String extension = extensionOf(file);
        if (extension.equals(".adr")) {
            return true;
        }
        // Only the direct parent counts, so docs/adr/x.md matches and docs/adr/old/x.md does not.
        // A path without a parent leaves folder null and fails the test.
        Path folder = file.getParent() == null ? null : file.getParent().getFileName();
        // Both checks ignore case, because extensionOf lower-cases the name and the folder is
        // lower-cased here, so ADR/Notes.MD matches.
        return markdownExtensions.contains(extension)
                && folder != null
                && decisionFolders.contains(folder.toString().toLowerCase(Locale.US));
    }

    @Override
    protected DecisionRecordOverview createOverview(String name, String contentHash, String filePath) {
        DecisionRecordOverview overview = new DecisionRecordOverview();
        overview.name = name;
        overview.contentHash = contentHash;
        overview.filePath = filePath;
        return overview;
    }
}
