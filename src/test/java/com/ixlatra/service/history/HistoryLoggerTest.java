/*
 * Sets up the history logger on a file pattern in a temporary folder, logs two message keys, and
 * reads the file back. The %g in the pattern has to resolve to history.log.0. The file has to hold
 * exactly two lines, in the order they were logged: the first starts with "I " and each ends with
 * the text CPText gives for its key.
 */
package com.ixlatra.service.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.CPText;
import com.renrilin.logging.FileHandlerParams;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryLoggerTest {

    @TempDir
    File dir;

    @Test
    void linesWrittenAreReadBackInOrder() throws Exception {
        String pattern = new File(dir, "history.log.%g").getPath();
        // The file pattern has to be set before any message is logged.
        HistoryLogger.init(new FileHandlerParams(pattern, 100000, 1, true, Level.INFO));
        HistoryLogger.info("CPService.started");
        HistoryLogger.info("UIController.configSaved", "x");

        File file = HistoryLogger.getFile(pattern);
        assertEquals(new File(dir, "history.log.0"), file);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // The expected text comes from the same CPText call, so the test does not depend on the
        // message wording.
        assertTrue(lines.get(0).startsWith("I ") && lines.get(0).endsWith(" " + CPText.getString("CPService.started")), lines.get(0));
        assertTrue(lines.get(1).endsWith(" " + CPText.getString("UIController.configSaved", "x")), lines.get(1));
    }
}
