/*
 * Request carrying a single command string; this class does no splitting at the commas.
 */
package com.ixlatra.service.ui.message;

/**
 * Runs service commands, separated by commas.
 */
public class CommandMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 3634557350571140392L;

    private String command;

    public CommandMessage() {
    }

    public CommandMessage(String command) {
        // Stored as given, with no check for null or empty.
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public String toString() {
        // The whole string appears in the text, unsplit.
        return super.toString() + "[command=" + command + "]";
    }
}
