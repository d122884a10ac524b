/*
 * Chooses Gherkin-style files by extension while DocumentFilesScanner walks the tree, and wraps
 * each match in a FeatureFileOverview with its name, hash and path.
 */
package io.contextmap.scanner.decisionrecords;

import io.contextmap.model.FeatureFileOverview;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Finds Gherkin feature files: .feature and .story.
 */
public class FeatureFilesScanner extends DocumentFilesScanner<FeatureFileOverview> {

    private static final List<String> extensions = Arrays.asList(".feature", ".story");

    public FeatureFilesScanner(DocumentLogger logger) {
        super(logger);
    }

    @Override
    protected boolean isDocument(Path file) {
        // Only the last suffix counts, lower-cased, so Login.FEATURE matches and login.feature.txt
        // does not.
        return extensions.contains(extensionOf(file));
    }

    @Override
    protected FeatureFileOverview createOverview(String name, String contentHash, String filePath) {
        FeatureFileOverview overview = new FeatureFileOverview();
        overview.name = name;
        overview.contentHash = contentHash;
        overview.filePath = filePath;
        return overview;
    }
}
