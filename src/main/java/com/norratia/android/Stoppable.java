package com.norratia.android;

/**
 * A thread or service that ShutdownRegistry stops when Norratia shuts down.
 */
public interface Stoppable {

    /**
     * Stops this stoppable. Named shutdown because Thread.stop() is final and throws on Android.
     */
    void shutdown();

    /**
     * Switches from fallback handling to normal handling.
     */
    void enableHandling();
}
