package com.renrilin.messaging.proxy.pac.parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A PAC script in a local file. The file is read on each call, so edits show up on the next read.
 */
public class FilePacScriptSource implements PacScriptSource {

    private final File scriptFile;

    public FilePacScriptSource(File scriptFile) {
        this.scriptFile = scriptFile;
    }

    public String getScriptContent() throws IOException {
        return new String(Files.readAllBytes(scriptFile.toPath()), StandardCharsets.UTF_8);
    }
}
