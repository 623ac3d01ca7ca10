package com.ixlatra.desktop.actions;

import com.renrilin.swt.util.IAction;

import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

/**
 * Opens a web address in the system's browser.
 */
public class LaunchBrowserAction implements IAction {

    private static final Logger log = Logger.getLogger(LaunchBrowserAction.class.getName());

    private final String url;

    /**
     * @param external
     *            the address is outside the program (the desktop has no browser of its own, so
     *            every address opens in the system's)
     */
    public LaunchBrowserAction(String url, boolean external) {
        this.url = url;
    }

    public void run() {
        if (!Program.launch(url)) {
            log.warning("No browser to open " + url);
        }
    }

    @Override
    public String toString() {
        return "LaunchBrowserAction[" + url + "]";
    }
}
