/*
 * Logging sink for the repository lookup and history reading failures.
 */
package io.contextmap.scanner.versioncontrol;

public interface VersionControlLogger {

    void warn(String message);

    void info(String message);

    void debug(String message);
}
