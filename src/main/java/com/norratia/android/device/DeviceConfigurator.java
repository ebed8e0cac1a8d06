/*
 * Keeps four lowercase name@sdk key sets and a default flag under the class lock, and swaps in a
 * fresh RecordingSupport whenever any of them or the server config changes. Status and Device are
 * read without the lock: each reads the volatile support or config field once, so a swap in
 * progress gives either the old answer or the new one. Every list call goes through put or
 * clearLists followed by refreshSupport, so a list change always gets a new strategy.
 */
package com.norratia.android.device;

import android.os.Build;

import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.DeviceConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;

/**
 * Decides per board, device and SDK level whether Norratia records, and answers the SDK's status
 * questions.
 *
 * The game's white/blacklists decide first. An entry names a board or a device, for every SDK
 * level or for one. The most specific entry wins: device at this SDK level, device, board at this
 * SDK level, board, then the whitelistAll/blacklistAll default. A later call for the same entry
 * replaces an earlier one, and whitelistAll/blacklistAll drop every entry. With no list call at
 * all, no device is whitelisted.
 *
 * The server's DeviceConfig, once applied, can then switch recording off (disable_device) and
 * marks test devices. The RecordingSupport strategies do the checking: WhitelistedRecordingSupport
 * before a config is applied, ConfigGatedRecordingSupport after.
 */
public final class DeviceConfigurator {
    /**
     * The SDK level of an entry that holds for every level.
     */
    private static final int ANY_SDK = -1;

    /**
     * Keys are the lowercased name@sdk strings that key builds. A key sits in at most one set of
     * each white/black pair, because put removes it from the other set.
     */
    private static final HashSet<String> whiteBoards = new HashSet<String>();
    private static final HashSet<String> blackBoards = new HashSet<String>();
    private static final HashSet<String> whiteDevices = new HashSet<String>();
    private static final HashSet<String> blackDevices = new HashSet<String>();
    /**
     * The answer when no entry decides; false until whitelistAll, and false again after
     * blacklistAll.
     */
    private static boolean allWhitelisted = false;

    /**
     * Volatile so the lock-free readers in Status and Device see the latest object; replaced only
     * by detectDevice.
     */
    private static volatile Device device = new Device();
    /**
     * Null until applyConfig runs; after that it stays set.
     */
    private static volatile DeviceConfig config = null;
    /**
     * Starts as the list-based strategy, matching config being null.
     */
    private static volatile RecordingSupport support = new WhitelistedRecordingSupport();
    private static final Status status = new Status();

    private DeviceConfigurator() {
    }

    /**
     * Recording and UI status of this device.
     */
    public static final class Status {
        private Status() {
        }

        public boolean isEnabled() {
            return support.isEnabled();
        }

        /**
         * Null while enabled.
         */
        public String getDisabledReason() {
            // Read once, so isEnabled and the reason below come from the same strategy.
            RecordingSupport s = support;
            if (s.isEnabled()) {
                return null;
            }
            DeviceConfig c = config;
            // applyConfig sets disabled equal to disableDevice, so for a config applied there,
            // this first message is the one given.
            if (c != null && c.disableDevice) {
                return "Device disabled by its server configuration.";
            }
            if (c != null && c.disabled) {
                return "Device configuration failed. Recording disabled on this device.";
            }
            return s.getDisabledReason();
        }

        /**
         * The watch, search and profile screens need the SDK level only, not a whitelisted device.
         */
        public boolean isUiEnabled() {
            return support.isSdkSupported();
        }

        /**
         * True when the server's configuration for this device is a test configuration.
         */
        public boolean isTestModeEnabled() {
            DeviceConfig c = config;
            return c != null && c.testConfig;
        }

        /**
         * The device's encoders with their MIME types and colour formats.
         */
        public JSONArray getCodecInfo() {
            return support.getCodecInfo();
        }
    }

    /**
     * The device detected at initialization.
     */
    public static final class Device {
        /**
         * Captured once in the constructor; a new reading needs a new Device from detectDevice.
         */
        final String board;
        final String name;
        final int sdk;

        private Device() {
            board = Norratia.getBoard();
            name = Norratia.getDevice();
            sdk = Build.VERSION.SDK_INT;
        }

        /**
         * The SDK's screens need API 11 (HONEYCOMB).
         */
        public boolean isWatchViewSupported() {
            return sdk >= Build.VERSION_CODES.HONEYCOMB;
        }

        /**
         * True when the server's configuration for this device is a test configuration.
         */
        public boolean isTestDevice() {
            return status.isTestModeEnabled();
        }

        /**
         * True on a test device until a failed earlier run has disabled its configuration.
         */
        public boolean isTestRunning() {
            DeviceConfig c = config;
            return c != null && c.testConfig && !c.disabled;
        }
    }

    public static Status getStatus() {
        return status;
    }

    public static Device device() {
        return device;
    }

    /**
     * Reads board, device and SDK level again, and starts a fresh check against the lists.
     */
    public static synchronized void detectDevice() {
        // Replaced rather than updated, so a reader holding the old Device never sees a mix of old
        // and new fields.
        device = new Device();
        refreshSupport();
        Norratia.NorratiaLog.logVerbose("Detected board " + device.board + ", device " + device.name + ", SDK " + device.sdk
                + ": " + (isWhitelisted() ? "whitelisted" : "not whitelisted"));
    }

    /**
     * Applies the server's configuration: disable_device switches recording off, otherwise the
     * lists still decide.
     */
    public static synchronized void applyConfig(DeviceConfig deviceConfig) {
        // Overwrites disabled and enabled on the caller's own object from disableDevice. That same
        // object then becomes config, so later changes to it are seen by every reader.
        deviceConfig.disabled = deviceConfig.disableDevice;
        deviceConfig.enabled = !deviceConfig.disableDevice;
        config = deviceConfig;
        // From here on every refresh builds a ConfigGatedRecordingSupport, since config is never
        // set back to null.
        refreshSupport();
    }

    /**
     * The video encoder settings of the applied server configuration (name, mime, color_format,
     * width, height), or null when none is applied.
     */
    public static JSONObject getVideoCodecInfo() {
        // Read once, so every field comes from one config even if applyConfig runs meanwhile.
        DeviceConfig c = config;
        if (c == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        try {
            info.put("name", c.videoEncoderName);
            info.put("mime", c.mimeFormat);
            info.put("color_format", c.colorFormat);
            if (c.dimensions != null) {
                info.put("width", c.dimensions.width);
                info.put("height", c.dimensions.height);
            }
        } catch (JSONException e) {
            Norratia.NorratiaLog.logError("Error creating video codec info");
        }
        return info;
    }

    /**
     * The list decision for this board, device and SDK level.
     */
    public static synchronized boolean isWhitelisted() {
        // Example: after whitelistBoard("b") and blacklistDevice("d", 23), a device d on board b
        // is refused at SDK 23 by the device entry. At SDK 24 no device entry decides, so the
        // board entry for every level allows it.
        Device d = device;
        Boolean decision = decide(whiteDevices, blackDevices, d.name, d.sdk);
        if (decision == null) {
            decision = decide(whiteBoards, blackBoards, d.board, d.sdk);
        }
        // With no entry at all, the default set by whitelistAll or blacklistAll decides.
        return decision != null ? decision : allWhitelisted;
    }

    public static synchronized void whitelistAll() {
        // Dropping every entry first makes this call reset the lists, not just change the default.
        clearLists();
        allWhitelisted = true;
        refreshSupport();
    }

    public static synchronized void blacklistAll() {
        clearLists();
        allWhitelisted = false;
        refreshSupport();
    }

    /**
     * The one-argument forms file the entry under ANY_SDK, so it holds at every level unless an
     * entry for the same name at the device's level decides first.
     */
    public static void whitelistBoard(String board) {
        whitelistBoard(board, ANY_SDK);
    }

    public static void blacklistBoard(String board) {
        blacklistBoard(board, ANY_SDK);
    }

    public static void whitelistDevice(String device) {
        whitelistDevice(device, ANY_SDK);
    }

    public static void blacklistDevice(String device) {
        blacklistDevice(device, ANY_SDK);
    }

    public static void whitelistBoard(String board, int sdk) {
        put(whiteBoards, blackBoards, board, sdk);
    }

    public static void blacklistBoard(String board, int sdk) {
        put(blackBoards, whiteBoards, board, sdk);
    }

    public static void whitelistDevice(String device, int sdk) {
        put(whiteDevices, blackDevices, device, sdk);
    }

    public static void blacklistDevice(String device, int sdk) {
        put(blackDevices, whiteDevices, device, sdk);
    }

    /**
     * Synchronized here rather than in the public list methods, which only pass arguments on.
     * Removing the key from the opposite set first lets a later call replace an earlier one; for
     * example, blacklistBoard("b") after whitelistBoard("b") leaves b@-1 only in blackBoards.
     */
    private static synchronized void put(HashSet<String> to, HashSet<String> other, String name, int sdk) {
        String key = key(name, sdk);
        other.remove(key);
        to.add(key);
        refreshSupport();
    }

    /**
     * TRUE or FALSE when an entry for name decides, at this SDK level before every level; null
     * when none does.
     */
    private static Boolean decide(HashSet<String> white, HashSet<String> black, String name, int sdk) {
        // The level-specific key is tried first, so it overrides an entry for every level. Within
        // one key, black is checked before white, though put never lets both sets hold it.
        for (String key : new String[] { key(name, sdk), key(name, ANY_SDK) }) {
            if (black.contains(key)) {
                return Boolean.FALSE;
            }
            if (white.contains(key)) {
                return Boolean.TRUE;
            }
        }
        return null;
    }

    private static String key(String name, int sdk) {
        // Locale.ENGLISH keeps lowercasing independent of the device's locale; for example, BoardA
        // becomes boarda@21 at SDK 21 and boarda@-1 for every level.
        return name.toLowerCase(Locale.ENGLISH) + "@" + sdk;
    }

    private static void clearLists() {
        whiteBoards.clear();
        blackBoards.clear();
        whiteDevices.clear();
        blackDevices.clear();
    }

    /**
     * The strategies keep their first answer, so a change starts a new one.
     */
    private static void refreshSupport() {
        DeviceConfig c = config;
        // Every caller holds the class lock, so strategies are swapped one at a time.
        support = c != null ? new ConfigGatedRecordingSupport(c) : new WhitelistedRecordingSupport();
    }
}
