package com.renrilin.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a trail of what the program writes to disk, on its own logger at FINE.
 */
public class WriteLogger {

    private static final Logger log = Logger.getLogger(WriteLogger.class.getName());

    public static void log(String what) {
        log.log(Level.FINE, "WRITE " + what);
    }
}
