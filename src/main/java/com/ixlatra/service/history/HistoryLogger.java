package com.ixlatra.service.history;

import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.logging.FileHandlerParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The history log: one line per event the user may want to see (service started, backup done,
 * settings saved ...), written in the user's language (CPText) to its own file, which the UI reads
 * back whole.
 */
public class HistoryLogger {

    private static final Logger log = Logger.getLogger(HistoryLogger.class.getName());

    /**
     * Kept apart from the service log: nothing is passed on to the parent loggers.
     */
    private static final Logger history = Logger.getLogger("com.ixlatra.service.history");

    private static FileHandler handler;

    private static Text text;

    static {
        history.setUseParentHandlers(false);
    }

    private HistoryLogger() {
    }

    /**
     * Opens the history file the parameters name (appending), closing any file opened before.
     */
    public static synchronized void init(FileHandlerParams params) throws IOException {
        close();
        handler = new FileHandler(params.getPattern(), params.getLimit(), params.getCount(), true);
        handler.setEncoding("UTF-8");
        handler.setFormatter(new HistoryFormat());
        handler.setLevel(params.getLevel());
        history.addHandler(handler);
        history.setLevel(params.getLevel());
        text = CPText.getTextInstance();
    }

    private static void close() {
        if (handler != null) {
            history.removeHandler(handler);
            handler.close();
            handler = null;
        }
    }

    /**
     * Writes the text of the key with its arguments; before init the line goes to the service log.
     */
    public static synchronized void info(String key, Object... args) {
        if (handler == null) {
            log.info("History (not open): " + CPText.getString(key, args));
            return;
        }
        history.info(text.getString(key, args));
        handler.flush();
    }

    /**
     * Takes up the texts of the current locale for the lines written from now on.
     */
    public static synchronized void reinitBundle() {
        text = CPText.getTextInstance();
    }

    /**
     * @return the newest file of a FileHandler pattern: %g and %u become 0, %t the temp folder, %h
     *         the user's home and %% a percent sign
     */
    public static File getFile(String pattern) {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                final char n = pattern.charAt(++i);
                if (n == 'g' || n == 'u') {
                    b.append('0');
                } else if (n == 't') {
                    b.append(System.getProperty("java.io.tmpdir"));
                } else if (n == 'h') {
                    b.append(System.getProperty("user.home"));
                } else if (n == '%') {
                    b.append('%');
                } else {
                    b.append(c).append(n);
                }
            } else {
                b.append(c);
            }
        }
        return new File(b.toString());
    }

    /**
     * "I 12/31/09 11:59PM text"
     */
    private static class HistoryFormat extends Formatter {

        private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mma");

        @Override
        public synchronized String format(LogRecord record) {
            final Level level = record.getLevel();
            return level.getName().charAt(0) + " " + this.dateFormat.format(new Date(record.getMillis())) + " "
                    + record.getMessage() + System.getProperty("line.separator");
        }
    }
}
