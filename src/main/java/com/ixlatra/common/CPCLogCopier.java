package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.peer.RemotePeer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the authority a copy of a log (CPCLogCopyMessage) and waits for it to be taken. A log
 * longer than MAX_BYTES is sent from its end: its last MAX_BYTES.
 */
public class CPCLogCopier {

    private static final Logger log = Logger.getLogger(CPCLogCopier.class.getName());

    /**
     * 10 MB, well within a message's limit.
     */
    static final int MAX_BYTES = 10 * 1024 * 1024;

    private static final long WAIT_TIME = 60000L;

    /**
     * @return true when the authority took the copy
     */
    public boolean sendCopy(RemotePeer cpc, File logFile) {
        final byte[] bytes;
        try {
            bytes = readTail(logFile);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to read log " + logFile + ", " + e);
            return false;
        }
        return send(cpc, logFile.getName(), bytes);
    }

    /**
     * Sends the text as a log of that name.
     *
     * @return true when the authority took it
     */
    public boolean sendText(RemotePeer cpc, String name, String text) {
        return send(cpc, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private boolean send(RemotePeer cpc, String name, byte[] bytes) {
        final CPCLogCopyMessage request = new CPCLogCopyMessage(name, bytes);
        final CPCResponseMessage response = new BlockingRequester<CPCLogCopyMessage, CPCResponseMessage>(cpc, request).setWaitTime(WAIT_TIME)
                .sendAndBlock();
        final boolean sent = response != null && response.isSuccess();
        log.info("Log copy " + name + " (" + bytes.length + " bytes) " + (sent ? "sent to " : "NOT sent to ") + cpc
                + (response != null && !sent ? ", errors=" + response.errorSet() : ""));
        return sent;
    }

    private static byte[] readTail(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            final long length = in.length();
            final int n = (int) Math.min(length, MAX_BYTES);
            in.seek(length - n);
            final byte[] bytes = new byte[n];
            in.readFully(bytes);
            return bytes;
        }
    }
}
