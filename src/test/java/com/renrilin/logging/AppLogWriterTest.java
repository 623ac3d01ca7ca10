/*
 * Subclasses AppLogWriter to write one header and a few lines, then reads app.log from the folder
 * that writeDetails returned and checks how raw values and durations are formatted.
 */
package com.renrilin.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renrilin.config.ConfigItem;

class AppLogWriterTest {

    @Test
    void writesAppLogWithItsValues(@TempDir Path dir) throws Exception {
        new AppLogWriter() {
            // The returned string is taken as the folder that app.log is written into.
            @Override
            protected String writeDetails() {
                header("Settings", true);
                line("guid", 42L);
                // 90000 ms prints as 1m30s.
                line("delay", dur(new ConfigItem<Long>(90000L)));
                // durMin reads its value as minutes, so 5 prints as 5m.
                line("sleep", durMin(new ConfigItem<Integer>(5)));
                // A ConfigItem with no value prints as an empty value followed straight by the
                // line break.
                line("missing", dur(new ConfigItem<Long>()));
                return dir.toString();
            }
        }.write(true);
        final String log = Files.readString(new File(dir.toFile(), "app.log").toPath());
        assertTrue(log.contains("Settings"), log);
        assertTrue(log.contains("guid = 42"), log);
        assertTrue(log.contains("delay = 1m30s"), log);
        assertTrue(log.contains("sleep = 5m"), log);
        assertTrue(log.contains("missing = " + AppLogWriter.NEWLINE), log);
    }
}
