/*
 * Base of the document scanners. scan walks the tree, asks the subclass's isDocument about each
 * regular file, hashes every match and lets createOverview build the result. Failures are logged
 * through the DocumentLogger, never thrown. An unreadable file is left out, and a walk that fails
 * as a whole gives an empty list.
 */
package io.contextmap.scanner.decisionrecords;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Walks a folder for documents of one kind and gives an overview of each: its file name, the
 * SHA-256 of its bytes and its absolute path. Build output (target), node_modules and dot folders
 * are skipped.
 */
public abstract class DocumentFilesScanner<T> {

    protected final DocumentLogger logger;

    protected DocumentFilesScanner(DocumentLogger logger) {
        this.logger = logger;
    }

    protected abstract boolean isDocument(Path file);

    protected abstract T createOverview(String name, String contentHash, String filePath);

    public List<T> scan(Path baseDir) {
        List<T> overviews = new ArrayList<>();
        try {
            Files.walkFileTree(baseDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                    // The base folder itself is never skipped, even if it is named target or
                    // starts with a dot. Below it, such folders are pruned with their whole
                    // subtree.
                    boolean skipped = !dir.equals(baseDir) && (name.equals("target") || name.equals("node_modules") || name.startsWith("."));
                    return skipped ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Links are not followed, so a symbolic link arrives with its own attributes,
                    // is not a regular file and is ignored.
                    if (attrs.isRegularFile() && isDocument(file)) {
                        try {
                            logger.debug("Found " + file);
                            overviews.add(createOverview(file.getFileName().toString(), sha256(file), file.toAbsolutePath().toString()));
                        } catch (Exception e) {
                            logger.warn("Unable to read " + file + ": " + e.getMessage());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    logger.warn("Unable to read " + file + ": " + exc.getMessage());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            logger.warn("Unable to scan " + baseDir + ": " + e.getMessage());
            // Overviews gathered before the failure are dropped.
            return Collections.emptyList();
        }
        return overviews;
    }

    protected static String extensionOf(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.US);
        // Lower-cased suffix from the last dot, dot included. Report.Final.MD gives .md, a name
        // without a dot gives "", and .gitignore gives .gitignore.
        return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
    }

    private static String sha256(Path file) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Two hex digits per byte, so the 32-byte digest becomes 64 characters. A negative
            // byte prints unsigned, so -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
