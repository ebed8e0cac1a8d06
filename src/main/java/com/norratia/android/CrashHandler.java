package com.norratia.android;

import app.util.CommonUtils;

import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.server.model.data.TestConfigInfo;

/**
 * Invoked when there is an unhandled exception thrown in the system.
 * Cleans up Norratia resources and logs error.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {

        // Log exception
        ex.printStackTrace();
        
        // Upload stacktrace if test mode is on
        if (DeviceConfigurator.getStatus().isTestModeEnabled()) {
            // In test mode, the stack trace is stored in the test config before shutdown.
            TestConfigInfo ti = CommonUtils.readTestConfig();
            ti.stackTrace = NorratiaUiThread.formatStackTrace(ex);
            CommonUtils.writeTestConfig(ti);
        }

        // Norratia is disabled before stoppables run. The exception is not forwarded to any other
        // handler.
        Norratia.fatalError("Unexpected error on thread " + thread.getName() + "!  Disabling Norratia.");

        ShutdownRegistry.shutdownAll();
    }
}
