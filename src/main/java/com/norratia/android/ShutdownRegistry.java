package com.norratia.android;

import java.util.HashSet;

/**
 * Simple cleanup routine manager.
 */
public final class ShutdownRegistry
{

    /**
     * A set, so registering the same stoppable twice still stops it once per shutdown.
     */
    private static HashSet<Stoppable> hooks;

    static {
        hooks = new HashSet<Stoppable>();
    }

    public static synchronized void register(Stoppable stoppable)
    {
        hooks.add(stoppable);
    }

    /**
     * Calls shutdown on all the stoppables.  Clears
     * the internal stoppable list.
     */
    public static synchronized void shutdownAll()
    {
        // A shutdown() that calls register() modifies the set during iteration.
        for (Stoppable stoppable : hooks) {
            stoppable.shutdown();
        }
        hooks.clear();
    }
}
