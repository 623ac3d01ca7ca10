package com.renrilin.io.filewatcher;

import java.util.Collection;

/**
 * Receives the files whose changes have settled, and the queue's counts when they change.
 */
public interface IScheduledFileQueueListener {

    void handleScheduledFileActions(Collection<ScheduledFileAction> files);

    void handleQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats);
}
