/*
 * Runs every analytics message on its own looper thread through one handle method, whether the
 * handler is in normal or fallback mode. Counting rewrites an event's Stats JSON in shared
 * preferences and then reloads AnalyticsManager. Uploading gathers the stored JSON, sends it with
 * device and app fields through FeedApi, and tells AnalyticsManager when the upload succeeds.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norratia.android.server.fetch.FeedApi;

/**
 * The analytics worker thread. AnalyticsManager sends it 1 flush, 2 upload (a Bundle of
 * preference key to stats JSON), 3 record event (Bundle "event"), 4 pause tracking and 6 reset.
 * Messages are dropped while there are no shared preferences (no context yet).
 */
final class AnalyticsService extends LooperThread {
    /**
     * AnalyticsManager.loadStats must run before its first save; this worker runs it once.
     */
    private boolean loaded = false;

    AnalyticsService() {
        super("norratia-analytics");
    }

    @Override
    protected WorkerMessageHandler newHandler() {
        return new WorkerMessageHandler(getLooper()) {
            @Override
            public void handleWorkerMessage(Message msg) {
                handle(msg);
            }

            @Override
            public void handleFallbackMessage(Message msg) {
                handle(msg);
            }
        };
    }

    private void handle(Message msg) {
        if (Norratia.getSharedPreferences() == null) {
            Norratia.NorratiaLog.logWarn("No context yet, analytics message " + msg.what + " dropped.");
            return;
        }
        // Set only after shared preferences exist, so a message dropped above leaves the load for
        // the next message.
        if (!loaded) {
            AnalyticsManager.loadStats();
            loaded = true;
        }
        // Any other what value, 5 included, matches no case and is ignored after the load.
        switch (msg.what) {
        // Flush at launch and pause when the host leaves the foreground: both upload the stats
        // when an upload is due.
        case 1:
        case 4:
            AnalyticsManager.uploadStats();
            break;
        case 2:
            upload(msg.getData());
            break;
        case 3:
            count(msg.getData().getInt("event"));
            break;
        case 6:
            for (AnalyticsManager.AnalyticsEvent e : AnalyticsManager.events) {
                AnalyticsManager.clearStat(e.id);
            }
            break;
        }
    }

    /**
     * Counts the event in its stored stats, then has AnalyticsManager read them back.
     */
    private void count(int eventId) {
        SharedPreferences sp = Norratia.getSharedPreferences();
        for (AnalyticsManager.AnalyticsEvent e : AnalyticsManager.events) {
            if (e.id == eventId) {
                // With nothing stored, counting starts from an empty Stats named after the event.
                Stats stats = Stats.fromJson(sp.getString(e.key, "{\"name\":\"" + e.name + "\", \"bins\":[]}"));
                stats.record();
                // commit writes synchronously, so the loadStats call below reads the new count.
                sp.edit().putString(e.key, stats.toString()).commit();
                AnalyticsManager.loadStats();
                return;
            }
        }
        // Reached only when no known event has this id; nothing is stored in that case.
        Norratia.NorratiaLog.logWarn("Unknown analytics event " + eventId);
    }

    /**
     * Posts the stats as stored now (events counted since the upload was queued included, as the
     * reset clears them too) with the device's guid to the data server; on success
     * AnalyticsManager resets them and restarts the upload timer.
     */
    private void upload(Bundle b) {
        JsonObject stats = new JsonObject();
        for (String key : b.keySet()) {
            // The stored value wins, and the bundle's JSON is used only when the key is no longer
            // stored. Each value is parsed so the stats go out as JSON objects, not strings.
            stats.add(key, JsonParser.parseString(Norratia.getSharedPreferences().getString(key, b.getString(key))));
        }
        JsonObject body = new JsonObject();
        body.addProperty("guid", AnalyticsManager.getGuid());
        body.addProperty("developer_key", SettingsManager.getDeveloperKey());
        body.addProperty("app_name", SettingsManager.getApplicationName());
        body.addProperty("sdk_version", Norratia.version());
        body.addProperty("locale", AnalyticsManager.getLocale());
        body.add("stats", stats);
        // On failure the stored stats are not reset, so they are read again by the next upload.
        if (FeedApi.uploadAnalytics(body.toString())) {
            AnalyticsManager.notifyUploaded();
        } else {
            Norratia.NorratiaLog.logWarn("Analytics upload failed.");
        }
    }
}
