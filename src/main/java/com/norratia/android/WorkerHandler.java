package com.norratia.android;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.norratia.android.ui.NorratiaActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Dispatches the messages of Norratia's background worker thread
 * to the owning UI thread object.
 */
final class WorkerHandler extends WorkerMessageHandler {

    private final NorratiaUiThread owner;

    WorkerHandler(Looper looper, NorratiaUiThread owner) {
        super(looper);
        this.owner = owner;
    }

    /**
     * Handles the UI, activity, video player, launch and error messages.
     */
    @Override
    public final void handleFallbackMessage(Message msg) {
        // Codes: 5 and 6 show the UI with 0 or 1, 7 shows the activity screen, 8 is fatal, 9
        // initializes, 10 saves, 11 restores, 12 plays a video. Other codes are ignored.
        Bundle data = null;

        switch (msg.what) {
        case 5:
            owner.showUi(NorratiaActivity.DEFAULT_MODE);
            break;
        case 6:
            owner.showUi(NorratiaActivity.WATCH_ONLY_MODE);
            break;
        case 7:
            data = msg.getData();
            // With no data, the message is dropped. A missing "sort_model" reads as 0 and missing
            // strings as null.
            if (data != null) {
                owner.showActivity(
                        NorratiaActivity.METADATA_MODE,
                        data.getString("constraints"),
                        data.getString("title"),
                        data.getInt("sort_model"));
            }
            break;
        case 8:
            Norratia.fatalError("Exception caused norratia worker thread to shut down.");
            break;
        case 12:
            // msg.obj must be a String, or this cast throws.
            owner.showVideo((String) msg.obj);
            break;
        case 9:
            owner.initialize();
            break;
        case 10:
            // Save: the analytics worker stores and, when due, uploads its stats. The waiting
            // caller is released afterwards.
            AnalyticsManager.pauseTracking();
            if (msg.obj instanceof CountDownLatch) {
                ((CountDownLatch) msg.obj).countDown();
            }
            break;
        case 11:
            // Restore: the analytics worker loads its stats and uploads them when due.
            AnalyticsManager.flushEvents();
            break;
        }
    }

    /**
     * Handles the worker messages; an internal error disables Norratia.
     */
    @Override
    public final void handleWorkerMessage(Message msg) {
        switch (msg.what) {
        case 8:
            Norratia.fatalError("Exception caused norratia worker thread to shut down.");
            break;
        // Code 4 is accepted and ignored; only 8 has an effect here.
        case 4:
            break;
        }
    }
}
