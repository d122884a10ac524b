/*
 * Chooses PlantUML files by extension while DocumentFilesScanner walks the tree, and wraps each
 * match in a DiagramOverview with its name, hash and path.
 */
package io.contextmap.scanner.decisionrecords;

import io.contextmap.model.DiagramOverview;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Finds PlantUML diagrams: .puml, .iuml and .plantuml.
 */
public class DiagramsScanner extends DocumentFilesScanner<DiagramOverview> {

    private static final List<String> extensions = Arrays.asList(".puml", ".iuml", ".plantuml");

    public DiagramsScanner(DocumentLogger logger) {
        super(logger);
    }

    @Override
    protected boolean isDocument(Path file) {
        // Only the last suffix counts, lower-cased, so Flow.PUML matches and flow.puml.bak does
        // not. The folder plays no part.
        return extensions.contains(extensionOf(file));
    }

    @Override
    protected DiagramOverview createOverview(String name, String contentHash, String filePath) {
        DiagramOverview overview = new DiagramOverview();
        overview.name = name;
        overview.contentHash = contentHash;
        overview.filePath = filePath;
        return overview;
    }
}
