/*
 * A thin facade over VersionControlScanner that sends the scanner's log output to the Maven
 * logger. It also turns SSH-style git remote URLs into HTTPS ones.
 */
package io.contextmap.application;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.scanner.versioncontrol.VersionControlLogger;
import io.contextmap.scanner.versioncontrol.VersionControlScan;
import io.contextmap.scanner.versioncontrol.VersionControlScanner;

import java.io.File;
import java.util.Locale;
import java.util.Optional;

public class VersionControlService {

    private final VersionControlScanner scanner;

    public VersionControlService() {
        this.scanner = new VersionControlScanner(new Logger());
    }

    public VersionControlScan scan() {
        return scanner.scan();
    }

    public Optional<String> getRemoteOriginUrl() {
        return scanner.getRemoteOriginUrl();
    }

    public Optional<String> getBranch() {
        return scanner.getBranch();
    }

    public Optional<String> getRelativePathToVersionRoot(File currentDir) {
        return scanner.getRelativePathToVersionRoot(currentDir);
    }

    public String gitUrlToHttp(String url) {
        if (url == null) {
            return url;
        }
        if (url.toLowerCase(Locale.US).startsWith("http://") || url.toLowerCase(Locale.US).startsWith("https://")) {
            return url;
        }
        try {
            // example input:
            //   git@host.example:group/project.git
            //   git@host.example:group/project
            // output:
            //   https://host.example/group/project

            if (url.endsWith(".git")) {
                int index = url.lastIndexOf(".git");
                url = url.substring(0, index);
            }
            if (url.contains(":")) {
                // Only the last colon is replaced, so any earlier colons in the URL stay as they
                // are.
                int index = url.lastIndexOf(":");
                url = url.substring(0, index) + "/" + url.substring(index + 1);
            }
            if (url.startsWith("git@")) {
                url = "https://" + url.substring(4);
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adapts VersionControlLogger to MojoLogger so scanner messages appear in the build log at the
     * same levels.
     */
    private static class Logger implements VersionControlLogger {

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
