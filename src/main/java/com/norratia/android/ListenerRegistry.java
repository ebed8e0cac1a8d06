/*
 * Keeps one process-wide set of PlatformListener objects that callers add to and remove from by
 * static calls, logging each change. Adding a listener twice stores it once.
 */
package com.norratia.android;

import java.util.HashSet;

import norratia.sdk.core.platform.Platform.PlatformListener;

public final class ListenerRegistry {
    private static HashSet<PlatformListener> listeners = new HashSet<PlatformListener>();

    public static void addListener(PlatformListener newListener) {
        listeners.add(newListener);
        Norratia.NorratiaLog.logVerbose("Added listener: " + newListener);
    }

    public static boolean removeListener(PlatformListener oldListener) {
        Norratia.NorratiaLog.logVerbose("Removing listener: " + oldListener);
        // Returns true only if the listener was in the set; the log line comes first, so it
        // appears even when nothing is removed.
        return listeners.remove(oldListener);
    }
}
