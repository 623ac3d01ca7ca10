package com.ixlatra.service;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPLogFormat;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.peer.RemotePeer;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Reports log records of its level and above to the authority, at most one every errorInterval
 * and only while signed in to it. With sendLog, the report is a copy of the current service log
 * (holding the record and what led to it); otherwise the record's own text. Reports go out on
 * their own thread, so logging never waits for the network, and what is logged while reporting is
 * not reported again.
 */
public class CPCLogHandler extends Handler {

    private static final Logger log = Logger.getLogger(CPCLogHandler.class.getName());

    private static final ThreadLocal<Boolean> reporting = new ThreadLocal<Boolean>();

    private final CPService app;

    private final boolean sendLog;

    private final long errorInterval;

    private long lastReport;

    public CPCLogHandler(CPService app, Level level, boolean sendLog, long errorInterval) {
        this.app = app;
        this.sendLog = sendLog;
        this.errorInterval = errorInterval;
        setLevel(level);
        setFormatter(new CPLogFormat(CPService.getAppBaseName()));
    }

    @Override
    public void publish(final LogRecord record) {
        if (!isLoggable(record) || reporting.get() != null) {
            return;
        }
        synchronized (this) {
            final long now = System.currentTimeMillis();
            if (lastReport > 0 && now - lastReport < errorInterval) {
                return;
            }
            final PeerController pc = app.getPeer();
            if (pc == null || !pc.isCPCLoggedIn()) {
                return;
            }
            lastReport = now;
        }
        final String text = getFormatter().format(record);
        final Thread t = new Thread("CPCLogHandler") {
            @Override
            public void run() {
                reporting.set(Boolean.TRUE);
                try {
                    report(record, text);
                } catch (RuntimeException e) {
                    log.log(Level.FINE, "Unable to report to CPC, " + e, e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void report(LogRecord record, String text) {
        if (sendLog) {
            final FileHandlerParams serviceLog = app.getConfig().serviceLog.getValue();
            if (serviceLog != null && serviceLog.getPattern() != null) {
                final File current = HistoryLogger.getFile(serviceLog.getPattern());
                app.sendLogCopy(current.getName());
                return;
            }
        }
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) {
            new CPCLogCopier().sendText(cpc, record.getLoggerName() + ".log", text);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
