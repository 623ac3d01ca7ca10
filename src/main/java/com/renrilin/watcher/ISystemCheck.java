package com.renrilin.watcher;

/**
 * A check the SystemWatcher runs again and again.
 */
public interface ISystemCheck {

	/** @return milliseconds to wait before the next performCheck; asked again before each run */
	long getDelay();

	/** @return true to run again after the next delay, false to be dropped */
	boolean performCheck();
}
