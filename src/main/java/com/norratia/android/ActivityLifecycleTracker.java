package com.norratia.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Only the activity whose exact class SettingsManager recorded is tracked; all others are ignored.
 */
public final class ActivityLifecycleTracker implements
        Application.ActivityLifecycleCallbacks {

    /**
     * Called when entering a new Activity.
     * @see Application.ActivityLifecycleCallbacks#onActivityCreated(Activity, android.os.Bundle)
     */
    @Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

    /**
     * If this activity is of the registered activity class, register it
     * with the SettingsManager.
     *
     * @see Application.ActivityLifecycleCallbacks#onActivityStarted(Activity)
     */
    @Override
    public final void onActivityStarted(Activity activity) {
        // Re-registers on every start, so a recreated instance of the same class replaces the weak
        // reference.
        if (isRegisteredActivity(activity)) {
            SettingsManager.setActivity(activity);
        }
    }

    /**
     * Returns true if the class of the activity is the class registered with the SettingsManager.
     */
    private final static boolean isRegisteredActivity(Activity activity) {
        // Exact class match: subclasses do not count. While no class is recorded, this is never
        // true.
        return activity.getClass().equals(SettingsManager.getActivityClass());
    }

    /**
     * Called whenever the registered activity is paused.  Saves Norratia state
     * and the settings to shared prefs.
     *
     * @see Application.ActivityLifecycleCallbacks#onActivityPaused(Activity)
     */
    @Override
	public final void onActivityPaused(Activity activity) {
        if (isRegisteredActivity(activity)) {
            // Pause saves Norratia state, then settings; resume undoes this in reverse order.
            Norratia.saveState();
            SettingsManager.save();
        }
	}

    /**
     * Called when the registered activity is resumed.  Acts
     * in the opposite direction to
     * {@link #onActivityPaused(Activity)}, reading the settings
     * from shared prefs and restoring Norratia state.
     *
     * @see Application.ActivityLifecycleCallbacks#onActivityResumed(Activity)
     */
    @Override
	public final void onActivityResumed(Activity activity) {
        if (isRegisteredActivity(activity)) {
            // Settings are current in memory before Norratia state is restored.
            SettingsManager.restore();
            Norratia.restoreState();
        }
	}

    @Override
	public final void onActivityStopped(Activity activity) {
	}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }
}
