package com.ixlatra.common.command;

/**
 * What a command gives back: its text, or the CPErrors code it failed with (0 for none).
 */
public class CommandResult {

    private String result;
    private int error;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String toString() {
        return error != 0 ? "error=" + error : result;
    }
}
