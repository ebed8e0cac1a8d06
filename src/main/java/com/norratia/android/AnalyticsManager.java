/*
 * Counts analytics events, one Stats object per event id, and keeps them in shared preferences
 * under each event's key together with the time of the last upload in seconds. The public static
 * methods share one lazily created instance, whose constructor starts an AnalyticsService worker
 * thread. Most of them only post a Message with a numeric code to that worker's handler. loadStats
 * has to run before uploadStats, because saving and uploading read an entry for every event id. An
 * upload is due after twelve hours; notifyUploaded then empties the counts. getGuid supplies a
 * device identifier that is cached in a file.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.SparseArray;

import app.util.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

/**
 * Manages events and does periodic model uploads to the server.
 */
public final class AnalyticsManager {
	/**
	 * Created by the first call to getInstance, so the first use of any public method also starts
	 * the worker thread.
	 */
	private static AnalyticsManager instance;
	
	private AnalyticsService worker;
	/**
	 * Cache filled by getGuid; loadGuidFile and the random fallback write it.
	 */
	private static String guid = null;
	
	/**
	 * Keyed by AnalyticsEvent id and filled by loadStats.
	 */
	private SparseArray<Stats> stats;
	/**
	 * Seconds since the epoch; stays 0 until loaded or set, which makes the first check always
	 * due.
	 */
	private long lastUploadTime;
	
	AnalyticsManager() {
		stats = new SparseArray<Stats>();
		worker = new AnalyticsService();
		worker.start();
	}
	
	private synchronized static AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	/**
	 * AnalyticsEvent keeps identity equality and the HashSet has no fixed order, so loops over it
	 * must not depend on order; the ids 0 to 7 are distinct.
	 */
	static final HashSet<AnalyticsEvent> events;
	
	/**
	 * An analytics event: the name of its stats, its id and
	 * the shared preferences key its stats are stored under.
	 */
	static final class AnalyticsEvent {
		AnalyticsEvent(String name, int id, String key) {
			this.name = name;
			this.id = id;
			this.key = key;
		}
		
		String name;
		int id;
		String key;
	}
	
	static {
		events = new HashSet<AnalyticsEvent>();
		events.add(new AnalyticsEvent("RECORDING_COUNT",0,
                "RECORDING_EVENT_V2"));

		events.add(new AnalyticsEvent("UI_OPEN_COUNT",1,
                "UI_OPEN_EVENT_V2"));
		
		events.add(new AnalyticsEvent("REPLAY_COUNT", 2, 
                "REPLAY_EVENT_V2"));
		
		events.add(new AnalyticsEvent("NORRATIA_VIDEO_UPLOAD_SUCCEEDED_COUNT", 3, 
                "SHARE_EVENT_V2"));

		events.add(new AnalyticsEvent("VIDEO_VIEW_COUNT", 4, 
                "VIDEO_VIEW_EVENT_V2"));

		events.add(new AnalyticsEvent("LAUNCH_COUNT", 5, 
                "APP_LAUNCH_EVENT_V2"));

		events.add(new AnalyticsEvent("FACEBOOK_SHARE_SUCCEEDED_COUNT", 6, 
                "FACEBOOK_SHARE_EVENT_V2"));

		events.add(new AnalyticsEvent("TWITTER_SHARE_SUCCEEDED_COUNT", 7, 
                "TWITTER_SHARE_EVENT_V2"));
	}
	
	/**
	 * guid is assigned before it is checked, and UUID.fromString throws on a malformed line; an
	 * empty file makes nextLine throw. getGuid catches both and falls through to the next source.
	 */
	private static void loadGuidFile(String fileName) throws FileNotFoundException {
		final File f = new File(fileName);
		final StringBuilder text = new StringBuilder((int)f.length());
		final Scanner scanner = new Scanner(f);
		try {
			text.append(scanner.nextLine());
			guid = text.toString();
		} finally {
			scanner.close();
		}
		UUID.fromString(guid);
	}

	/**
	 * Write errors are only printed, so the in-memory guid is still returned.
	 */
	private static void saveGuidFile() {
		try {
			final FileWriter w = 
					new FileWriter(
							CommonUtils.getNorratiaDirectory() + "/.guid");
			try {
				w.write(guid);
			} finally {
				w.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts code 1 with no payload.
	 */
	public static void flushEvents() {
		AnalyticsManager m = AnalyticsManager.getInstance();
		Message msg = new Message();
		msg.what = 1;
		m.worker.handler.sendMessage(msg);
	}

	
	
	public static void loadStats() {
		AnalyticsManager m = AnalyticsManager.getInstance();
		final SharedPreferences sp = Norratia.getSharedPreferences();
		for (AnalyticsEvent e : events) {
			// A missing key gives an empty Stats with the event's name, such as
			// {"name":"REPLAY_COUNT", "bins":[]}.
			m.stats.append(e.id, Stats.fromJson(sp.getString(e.key, "{\"name\":\"" + e.name + "\", \"bins\":[]}")));
		}
		m.lastUploadTime = sp.getLong("lastDataUpload", 0);
		// Writes the loaded or default values straight back, so every key exists afterwards.
		m.saveStats();
	}
	
	private void saveStats() {
		final SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
		for (AnalyticsEvent e : events) {
			editor.putString(e.key, stats.get(e.id).toString());
		}
		editor.putLong("lastDataUpload", lastUploadTime);
		editor.commit();
	}
	
	public static void recordEvent(int eventId) {
		AnalyticsManager m = AnalyticsManager.getInstance();
		m.sendEventMessage(eventId);
	}
	
	/**
	 * The event id travels in the Bundle under "event" with code 3.
	 */
	private synchronized void sendEventMessage(int eventId) {
		Bundle b = new Bundle();
		b.putInt("event", eventId);
		Message msg = new Message();
		msg.what = 3;
		msg.setData(b);
		worker.handler.sendMessage(msg);
	}
	
	/**
	 * Returns without posting when the last upload is under twelve hours old; otherwise posts code
	 * 2 with each event's JSON under its preference key.
	 */
	public static void uploadStats() {
		AnalyticsManager m = AnalyticsManager.getInstance();
		if (!m.isUploadDue()) {
			return;
		}
		Bundle b = new Bundle();
		for (AnalyticsEvent e : events) {
			b.putString(e.key, m.stats.get(e.id).toString());
		}
		Message msg = new Message();
		msg.what = 2;
		msg.setData(b);
		m.worker.handler.sendMessage(msg);
	}
	
	/**
	 * Posts code 6; pauseTracking below posts code 4.
	 */
	public static void resetStats() {
		AnalyticsManager m = AnalyticsManager.getInstance();
		final Message msg = new Message();
		msg.what = 6;
		m.worker.handler.sendMessage(msg);
	}
	
	public static void pauseTracking() {
		final AnalyticsManager m = AnalyticsManager.getInstance();
		final Message msg = new Message();
		msg.what = 4;
		m.worker.handler.sendMessage(msg);
	}
	
	// An upload is due when the last one is more than twelve hours old.
	private synchronized boolean isUploadDue() {
		// 60*60*12 is 43200 seconds. With lastUploadTime 1000, a time of 44201 is due, but 44200
		// is not, because the check is strictly greater.
		long currentTime = System.currentTimeMillis()/1000;
		if (currentTime - lastUploadTime > 60*60*12) {
			return true;
		}
		
		return false;
	}
	
	public static void notifyUploaded() {
		AnalyticsManager m = AnalyticsManager.getInstance();
		m.onUploadSucceeded();
	}
	
	/**
	 * Replaces every stat with a new empty one, stamps the time and persists both.
	 */
	private synchronized void onUploadSucceeded() {
		Norratia.NorratiaLog.logVerboseTagged("NorratiaAnalytics", "Data successfully uploaded.");
		for (AnalyticsEvent e : events) {
			stats.put(e.id, new Stats(e.name));
		}

		lastUploadTime = System.currentTimeMillis()/1000;
		saveStats();
	}
	
	public static void markUploaded() {
		AnalyticsManager m = AnalyticsManager.getInstance();
		m.markUploadTime();
	}

	/**
	 * Unlike onUploadSucceeded, this keeps the current counts and only moves the upload time.
	 */
	private synchronized void markUploadTime() {
		lastUploadTime = System.currentTimeMillis()/1000;
		saveStats();
	}
	
	public static void clearStat(int statId) {
		AnalyticsManager m = AnalyticsManager.getInstance();
		m.resetStat(statId);
	}
	
	/**
	 * An unknown id leaves every stat unchanged but still rewrites all of them.
	 */
	private synchronized void resetStat(int statId) {
		final Stats s = stats.get(statId);
		if (s != null) {
			s.clear();
		}
		saveStats();
	}
	
	/**
	 * Lookup order: the Norratia directory, then Norratia/.guid on external storage (copied back
	 * into the Norratia directory), else a new random UUID.
	 */
	public static String getGuid() {
		// A file whose first line is not a valid UUID counts as a failure, so the result is either
		// a checked UUID from a file or a new random one, and any copy found on external storage
		// is saved back.
		if (guid == null){
			try {
				loadGuidFile(CommonUtils.getNorratiaDirectory() + "/.guid");
			} catch (Exception e2) {
				try {
					loadGuidFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Norratia" + "/.guid");
					saveGuidFile();
				} catch (Exception e1) {
					guid = UUID.randomUUID().toString();
					saveGuidFile();
				}
			}
		}
		return guid;
	}
	
	public static String getLocale() {
		// Gives forms such as "en-US", or "en-" when the locale has no country.
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
	}
	
}
