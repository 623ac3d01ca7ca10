package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.peer.PeerLocation;

/**
 * A program that backs up: its identity, its backup manager and its peer controller, as the typed
 * commands and the peer layer reach them.
 */
public interface IBackupApp {

    /**
     * @return this computer's guid
     */
    long getGuid();

    /**
     * @return the computer of the social network with that guid, or null
     */
    Computer getComputer(long guid);

    TargetBackupManager getBackup();

    PeerAgentController getPeer();

    /**
     * @return true when other computers may back up to this one, so the peer listens
     */
    boolean isListenForBackup();

    /**
     * @return where the peer listens, with this computer's guid
     */
    PeerLocation getListenLocation();
}
