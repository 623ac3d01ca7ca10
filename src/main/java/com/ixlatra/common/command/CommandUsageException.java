package com.ixlatra.common.command;

/**
 * Thrown by a command given options or arguments it does not take.
 */
public class CommandUsageException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandUsageException() {
        super("Invalid command usage");
    }
}
