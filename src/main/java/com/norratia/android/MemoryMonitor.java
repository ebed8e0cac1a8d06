package com.norratia.android;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/**
 * Tracks low memory events, shutting down the Norratia
 * API if the system is low on memory.
 */
public final class MemoryMonitor
implements
ComponentCallbacks
{
	private static MemoryMonitor instance = null;

	private MemoryMonitor() { }

	/**
	 * Returns the MemoryMonitor singleton, creating it on first use.
	 */
	public static final MemoryMonitor getInstance() {
		// Lazily created on first call.
		if (instance == null) {
			instance = new MemoryMonitor();
		}
		return instance;
	}


	/**
	 * Disable the Norratia API.  Called when system resources are
	 * limited.
	 *
	 * @see ComponentCallbacks#onLowMemory()
	 */
	public void onLowMemory() {
		// Any low-memory callback disables Norratia for good; nothing here re-enables it.
		Norratia.fatalError("Memory Low.");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { }
}
