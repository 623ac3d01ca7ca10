package com.renrilin.messaging.proxy.pac.parser;

import java.io.IOException;

/**
 * Where a PAC script comes from.
 */
public interface PacScriptSource {

    /**
     * @return the JavaScript text of the PAC script
     */
    String getScriptContent() throws IOException;
}
