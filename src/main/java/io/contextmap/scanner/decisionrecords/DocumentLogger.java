/*
 * Logging sink the document scanners report found and unreadable files to.
 */
package io.contextmap.scanner.decisionrecords;

public interface DocumentLogger {

    void warn(String message);

    void info(String message);

    void debug(String message);
}
