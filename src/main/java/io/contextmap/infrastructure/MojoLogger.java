/*
 * Adapts a Maven plugin Log to the logger interface the JSON converter expects, passing every
 * debug, info, warn and error call through unchanged. One shared instance lives in the static
 * field.
 */
package io.contextmap.infrastructure;

import io.contextmap.core.reflection.ObjectToJsonConverter;

import org.apache.maven.plugin.logging.Log;

public class MojoLogger implements ObjectToJsonConverter.ObjectToJsonLogger {
    private final Log log;
    public static MojoLogger logger;

    private MojoLogger(Log log) {
        this.log = log;
    }

    /**
     * Only the first call creates the instance. Later calls keep it even when given a different
     * Log, and logger stays null until this runs.
     */
    public static void initLogger(Log log) {
        if (logger == null) {
            logger = new MojoLogger(log);
        }
    }

    @Override
    public void debug(CharSequence text) {
        log.debug(text);
    }

    @Override
    public void debug(CharSequence text, Throwable t) {
        log.debug(text, t);
    }

    @Override
    public void info(CharSequence text) {
        log.info(text);
    }

    @Override
    public void error(CharSequence text, Throwable throwable) {
        log.error(text, throwable);
    }

    @Override
    public void error(CharSequence text) {
        log.error(text);
    }

    @Override
    public void warn(CharSequence text) {
        log.warn(text);
    }
}
