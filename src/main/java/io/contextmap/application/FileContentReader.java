/*
 * Static helper the detail services use to load a file's text with a size cap.
 */
package io.contextmap.application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileContentReader {

    /**
     * The file as UTF-8 text, cut after maxNrOfCharacters characters.
     */
    public static String readContent(String filePath, int maxNrOfCharacters) throws IOException {
        String content = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        // The limit counts chars of the decoded text, not bytes, and the whole file is read before
        // it is cut.
        return content.length() > maxNrOfCharacters ? content.substring(0, maxNrOfCharacters) : content;
    }
}
