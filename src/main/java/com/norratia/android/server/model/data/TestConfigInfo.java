/*
 * Plain counters and flags with no logic; the public fields are read and written directly.
 */
package com.norratia.android.server.model.data;

/**
 * Crash and test-run bookkeeping kept in the .tconfig file. A started counter that differs from
 * its completed counter means an earlier init or recording never finished.
 */
public class TestConfigInfo {
    /**
     * The counters start at 0, so a fresh record shows nothing unfinished.
     */
    public int initStarted;
    public int initCompleted;
    public int recordingStarted;
    public int recordingCompleted;
    public boolean compatibilityMode;
    public String stackTrace;
}
