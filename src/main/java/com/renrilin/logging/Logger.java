package com.renrilin.logging;

/**
 * The project's logging facade: an slf4j logger with "{}" placeholders; a Throwable as the last argument is logged
 * with its stack trace.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return this.delegate.isDebugEnabled();
    }

    public void debug(String msg, Object... args) {
        this.delegate.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        this.delegate.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        this.delegate.warn(msg, args);
    }

    /** Logs the throwable's message with its stack trace. */
    public void warn(Throwable t) {
        this.delegate.warn(String.valueOf(t.getMessage()), t);
    }

    public void error(String msg, Object... args) {
        this.delegate.error(msg, args);
    }
}
