package com.renrilin.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;

/**
 * The log4j 1.2 set-up of the command-line tools.
 */
public class Layout42 {

    private static final String PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

    /**
     * Drops every configured appender and logs to the console alone, at the given level.
     */
    public static void configureConsoleOnly(Level level) {
        LogManager.resetConfiguration();
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_OUT));
        root.setLevel(level);
    }
}
