package com.ixlatra.common.peer;

/**
 * What an application keeps about the peers it talks to.
 */
public interface PeerAppController {

    /**
     * Keys of the values the application keeps in a peer's session.
     */
    interface SessionKeys {

        /**
         * Boolean.TRUE once this computer has signed in to the authority on that session.
         */
        String LOGGED_IN = "LOGGED_IN";
    }
}
