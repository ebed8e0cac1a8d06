package com.norratia.android;

import android.os.HandlerThread;
import android.os.Message;

/**
 * A thread that has a looper attached to it.
 */
public abstract class LooperThread extends HandlerThread implements Stoppable {

    protected WorkerMessageHandler handler;

    protected LooperThread(String name) {
        super(name);
        setUncaughtExceptionHandler(new CrashHandler());
    }

    protected abstract WorkerMessageHandler newHandler();

    /**
     * The handler is created right after the thread starts, and it is registered for shutdown only
     * once it exists.
     */
    @Override
    public synchronized void start() {
        Norratia.NorratiaLog.logVerbose("Starting thread: " + getName());
        super.start();
        createHandler();
        ShutdownRegistry.register(this);
        Norratia.NorratiaLog.logVerbose("...done starting thread: " + getName());
    }

    private synchronized void createHandler() {
        handler = newHandler();
    }

    /**
     * Integer.MAX_VALUE is the code WorkerMessageHandler treats as quit.
     */
    protected final void postQuit() {
        handler.sendMessage(Message.obtain(handler, Integer.MAX_VALUE));
    }

    /**
     * Quits the looper once the messages already queued have been handled. A thread that has died,
     * or is dying of an uncaught exception (shut down from its own CrashHandler), has no loop left.
     */
    @Override
    public void shutdown() {
        if (isAlive() && Thread.currentThread() != this) {
            postQuit();
        }
    }

    /**
     * Switches the handler from fallback to worker handling. The handler exists only after
     * start(), so call this after start().
     */
    @Override
    public final void enableHandling() {
        handler.handling = true;
    }

}
