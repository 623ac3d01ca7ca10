package com.renrilin.backup.event;

/**
 * Receives the backup engine's events. Each event reaches the listener's public
 * handleEvent method whose parameter is the event's class (or its nearest superclass), as
 * {@link com.renrilin.event.Listener} finds it; events without such a method are dropped.
 */
public interface IBackupListener {
}
