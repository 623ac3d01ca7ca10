package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

/**
 * Something that happened in the backup engine, sent to its {@link IBackupListener}.
 */
public interface IBackupEvent extends IEvent {
}
