package com.ixlatra.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record for the service log: time, level, thread, the application's name, the
 * logger's short name and the message; a thrown exception follows with its stack trace.
 */
public class CPLogFormat extends Formatter {

    private static final String NEWLINE = System.getProperty("line.separator");

    private final String appName;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy HH:mm:ss.SSS");

    public CPLogFormat(String appName) {
        this.appName = appName;
    }

    @Override
    public synchronized String format(LogRecord record) {
        final StringBuilder b = new StringBuilder();
        b.append('[').append(dateFormat.format(new Date(record.getMillis()))).append(' ');
        b.append(String.format("%-7s", record.getLevel().getName())).append(' ');
        b.append(Thread.currentThread().getName()).append(' ');
        b.append(appName).append(' ');
        final String name = record.getLoggerName();
        b.append(name != null ? name.substring(name.lastIndexOf('.') + 1) : "").append("] ");
        b.append(formatMessage(record)).append(NEWLINE);
        if (record.getThrown() != null) {
            final StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            b.append(sw);
        }
        return b.toString();
    }
}
