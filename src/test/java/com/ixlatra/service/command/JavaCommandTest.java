package com.ixlatra.service.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.ServiceFixture;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The typed `java` command in a running service: it sets a JVM option in the launcher's options
 * file (conf/service.vmoptions), copies -Xmx into the settings, lists the options, and refuses the
 * class path and values with a space.
 */
class JavaCommandTest {

    @TempDir
    File tmp;

    @Test
    void setsAndListsJvmOptionsAndRefusesTheClassPath() throws Exception {
        try (ServiceFixture f = ServiceFixture.start(tmp)) {
            f.command("java option -Xmx 512m");
            f.waitForLog("java RESULT: -Xmx512m");
            assertEquals("-Xmx512m\n", ServiceFixture.read(f.file("conf/service.vmoptions")));
            ServiceFixture.waitFor(() -> ServiceFixture.read(f.file("conf/my.service.xml")).contains("<javaMemoryHeapMax>512m</javaMemoryHeapMax>"),
                "the heap setting saved");

            f.command("java option -Xss 2m");
            f.command("java option");
            f.waitForLog("java RESULT: -Xmx512m -Xss2m");

            f.command("java option -cp lib");
            f.waitForLog("java USAGE ERROR: Invalid command usage, args=[option, -cp, lib]");
            assertTrue(ServiceFixture.read(f.file("conf/service.vmoptions")).equals("-Xmx512m\n-Xss2m\n"));
        }
        // typed commands split on spaces, so only a caller of the command itself can give one
        assertThrows(CommandUsageException.class, () -> new JavaCommand().execute(new CommandResult(), "option", "-Xmx", "512 m"));
    }
}
