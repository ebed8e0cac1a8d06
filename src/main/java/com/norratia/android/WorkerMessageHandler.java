/*
 * Base handler for worker looper threads. The Integer.MAX_VALUE code quits the looper. Other
 * messages go to handleWorkerMessage once handling is on, and to handleFallbackMessage before
 * that; the quit message also reaches the fallback while handling is off.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class WorkerMessageHandler extends Handler {
    /**
     * Starts false; LooperThread.enableHandling sets it.
     */
    protected boolean handling = false;
    private Looper looper;

    protected WorkerMessageHandler(Looper looper) {
        super(looper);
        this.looper = looper;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Integer.MAX_VALUE is the quit message
        if (msg.what == Integer.MAX_VALUE) {
            looper.quit();
        } else if (handling) {
            handleWorkerMessage(msg);
        }

        if (!handling) {
            handleFallbackMessage(msg);
        }
    }

    public abstract void handleWorkerMessage(Message msg);

    public abstract void handleFallbackMessage(Message msg);

}
