/*
 * Holds developer settings in three enum-keyed maps with defaults, and stores them in the private
 * preferences file "norratiaDeveloperSettings" under each constant's name. An application context
 * comes from setActivity or setContext; without one, save and restore do nothing and the put
 * methods only mark the key as changed. restore then skips marked keys, so values set before a
 * context existed are not overwritten by stored ones. ActivityLifecycleTracker calls save when the
 * registered activity pauses and restore when it resumes, and it compares activities against
 * activityClass.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the developer settings and persists them to shared preferences.
 *
 * This is global state.  The registered Activity is only held through a weak reference.
 * Settings changed while no context is known are kept over the next restore.
 */
public final class SettingsManager {
    /**
     * Constant names are the preference keys, so renaming one loses its stored value.
     */
    enum StringSetting {
        DEVELOPER_KEY, DEVELOPER_SECRET, APPLICATION_NAME, APPLICATION_LINK,
        DEFAULT_VIDEO_TITLE, DEFAULT_VIDEO_DESCRIPTION,
        DEFAULT_YOUTUBE_DESCRIPTION, DEFAULT_YOUTUBE_KEYWORDS,
        DEFAULT_FACEBOOK_DESCRIPTION, DEFAULT_TWEET, DEFAULT_TWITTER_DESCRIPTION,
        DEFAULT_EMAIL_BODY, DEFAULT_EMAIL_SUBJECT, DEFAULT_NICONICO_DESCRIPTION,
        SHARE_TARGETS, DEFAULT_KAKAOTALK_TEXT
    };

    /**
     * The SHARE_TARGET defaults 1, 0, 2, 3 match the default SHARE_TARGETS string "1,0,2,3".
     */
    enum IntSetting { VIDEO_QUALITY,
        SHARE_TARGET_1, SHARE_TARGET_2, SHARE_TARGET_3, SHARE_TARGET_4,
        FMOD_SAMPLE_RATE, VIDEO_FPS
    };

    enum BooleanSetting {
        VOICE_OVERLAY_ENABLED, VOICE_RECORDING_ON,
        VIDEO_INCOMPLETE_WARNING_ON, AUTOMATIC_AUDIO_RECORDING_ON, DELAY_FRAMEBUFFER_ALLOCATION,
        DO_FOREGROUND_UPLOAD_SERVICE, USING_FMOD
    };

    private static String prefsName;
    /**
     * Weak, so getActivity returns null once the activity has been collected.
     */
    private static WeakReference<Activity> activityRef;
    private static Class<? extends Activity> activityClass;
    /**
     * Null until setActivity or setContext runs; every write to preferences depends on it.
     */
    private static Context appContext;

    /**
     * After static init every constant has an entry; strings other than SHARE_TARGETS start as
     * null.
     */
    private static HashMap<StringSetting, String> stringValues;
    private static HashMap<IntSetting, Integer> intValues;
    private static HashMap<BooleanSetting, Boolean> booleanValues;

    /**
     * Keys written while appContext was null; restore leaves them alone and then clears the marks.
     */
    private static HashSet<StringSetting> changedStringKeys;
    private static HashSet<BooleanSetting> changedBooleanKeys;
    private static HashSet<IntSetting> changedIntKeys;

    /**
     * Kept only in memory; save and restore do not touch it.
     */
    private static long sessionTime;

    static {
        prefsName = "norratiaDeveloperSettings";

        activityRef = new WeakReference<Activity>(null);
        activityClass = null;

        appContext = null;

        stringValues = new HashMap<StringSetting, String>();
        booleanValues = new HashMap<BooleanSetting, Boolean>();
        intValues = new HashMap<IntSetting, Integer>();

        changedStringKeys = new HashSet<StringSetting>();
        changedIntKeys = new HashSet<IntSetting>();
        changedBooleanKeys = new HashSet<BooleanSetting>();

        HashMap<StringSetting, String> defaultStringValues = new HashMap<StringSetting, String>();
        defaultStringValues.put(StringSetting.SHARE_TARGETS, "1,0,2,3");

        HashMap<BooleanSetting, Boolean> defaultBooleanValues = new HashMap<BooleanSetting, Boolean>();
        defaultBooleanValues.put(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON, true);
        defaultBooleanValues.put(BooleanSetting.VOICE_OVERLAY_ENABLED, false);
        defaultBooleanValues.put(BooleanSetting.VOICE_RECORDING_ON, false);
        defaultBooleanValues.put(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION, false);
        defaultBooleanValues.put(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE, true);
        defaultBooleanValues.put(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON, false);
        defaultBooleanValues.put(BooleanSetting.USING_FMOD, false);

        HashMap<IntSetting, Integer> defaultIntValues = new HashMap<IntSetting, Integer>();
        defaultIntValues.put(IntSetting.VIDEO_QUALITY, 0);

        defaultIntValues.put(IntSetting.SHARE_TARGET_1, 1);
        defaultIntValues.put(IntSetting.SHARE_TARGET_2, 0);
        defaultIntValues.put(IntSetting.SHARE_TARGET_3, 2);
        defaultIntValues.put(IntSetting.SHARE_TARGET_4, 3);
        defaultIntValues.put(IntSetting.FMOD_SAMPLE_RATE, 24000);
        defaultIntValues.put(IntSetting.VIDEO_FPS, 30);
        
        // Filling every constant keeps the Boolean and Integer unboxing in save and getBoolean
        // from hitting a missing entry.
        for (StringSetting s : StringSetting.values()) {
            stringValues.put(s, defaultStringValues.get(s));
        }

        for (BooleanSetting b : BooleanSetting.values()) {
            booleanValues.put(b, defaultBooleanValues.get(b));
        }

        for (IntSetting i : IntSetting.values()) {
            intValues.put(i, defaultIntValues.get(i));
        }

        sessionTime = 0;
    }

    /**
     * Writes every setting in one commit. A null string is passed through to putString, which
     * Android treats as removing that key.
     */
    public static void save() {
        if (appContext != null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (StringSetting s : StringSetting.values()) {
                editor.putString(s.name(), stringValues.get(s));
            }

            for (BooleanSetting b : BooleanSetting.values()) {
                editor.putBoolean(b.name(), booleanValues.get(b));
            }

            for (IntSetting i : IntSetting.values()) {
                editor.putInt(i.name(), intValues.get(i));
            }

            editor.commit();
        }
    }

    /**
     * Only keys that are present in the file and unmarked are loaded. Example:
     * setDeveloperKey("k") with no context marks DEVELOPER_KEY; after setContext, restore keeps
     * "k" even though "old" is stored, clears the mark, and the next save writes "k".
     */
    public static void restore() {
        if (appContext != null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            for (StringSetting s : StringSetting.values()) {
                if (sharedPreferences.contains(s.name()) && !changedStringKeys.contains(s)) {
                    stringValues.put(s, sharedPreferences.getString(s.name(), stringValues.get(s)));
                }
            }

            for (BooleanSetting b : BooleanSetting.values()) {
                if (sharedPreferences.contains(b.name()) && !changedBooleanKeys.contains(b)) {
                    booleanValues.put(b, sharedPreferences.getBoolean(b.name(), booleanValues.get(b)));
                }
            }

            for (IntSetting i : IntSetting.values()) {
                if (sharedPreferences.contains(i.name()) && !changedIntKeys.contains(i)) {
                    intValues.put(i, sharedPreferences.getInt(i.name(), intValues.get(i)));
                }
            }

            // Cleared only inside the context branch, so a restore without a context keeps the
            // marks for later.
            changedStringKeys.clear();
            changedIntKeys.clear();
            changedBooleanKeys.clear();
        }
    }

    public static Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Also fixes appContext and activityClass, so this one call turns on persistence and registers
     * the class the lifecycle tracker compares with.
     */
    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);

        appContext = activity.getApplicationContext();
        activityClass = activity.getClass();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Stores the application context rather than the caller's context.
     */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    public static long getSessionTime() {
        return sessionTime;
    }

    public static void setSessionTime(long time) {
        sessionTime = time;
    }

    public static String getDeveloperKey() {
        return SettingsManager.getString(StringSetting.DEVELOPER_KEY);
    }

    public static String getDeveloperSecret() {
        return SettingsManager.getString(StringSetting.DEVELOPER_SECRET);
    }

    public static String getApplicationName() {
        return SettingsManager.getString(StringSetting.APPLICATION_NAME);
    }

    public static void setDeveloperKey(String value) {
        SettingsManager.putString(StringSetting.DEVELOPER_KEY, value);
    }

    public static void setDeveloperSecret(String value) {
        SettingsManager.putString(StringSetting.DEVELOPER_SECRET, value);
    }

    public static void setApplicationName(String value) {
        SettingsManager.putString(StringSetting.APPLICATION_NAME, value);
    }

    public static void setApplicationLink(String value) {
        SettingsManager.putString(StringSetting.APPLICATION_LINK, value);
    }

    public static boolean isVoiceOverlayEnabled() {
        return SettingsManager.getBoolean(BooleanSetting.VOICE_OVERLAY_ENABLED);
    }

    public static boolean isVoiceRecordingOn() {
        return SettingsManager.getBoolean(BooleanSetting.VOICE_RECORDING_ON);
    }

    public static void setDelayFramebufferAllocation(boolean delayFramebufferAllocation) {
        SettingsManager.putBoolean(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION, delayFramebufferAllocation);
    }

    public static void setDoForegroundUploadService(boolean doForegroundUploadService) {
        SettingsManager.putBoolean(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE, doForegroundUploadService);
    }

    /**
     * With a context, only this key is written and committed at once on the calling thread;
     * otherwise the key is marked so a later restore does not replace it.
     */
    private static void putString(StringSetting key, String val) {
        stringValues.put(key, val);

        if (appContext != null) {
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key.name(), val).commit();
        } else {
            changedStringKeys.add(key);
        }
    }

    private static String getString(StringSetting key) {
        return stringValues.get(key);
    }

    /**
     * Same rule as putString: write now with a context, otherwise mark.
     */
    private static void putBoolean(BooleanSetting key, boolean val) {
        booleanValues.put(key, val);

        if (appContext != null) {
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key.name(), val).commit();
        } else {
            changedBooleanKeys.add(key);
        }
    }

    /**
     * Unboxing always succeeds, because every constant gets a default and putBoolean only stores
     * primitives.
     */
    private static boolean getBoolean(BooleanSetting key) {
        return booleanValues.get(key);
    }
}
