/*
 * Gates recording on a fetched device configuration before running its parent class's whitelist
 * and Android version checks. A configuration marked disabled turns recording off. The first call
 * with an enabled configuration checks the stored test counters once, and a mismatch resets stats
 * and disables the configuration from then on.
 */
package com.norratia.android.device;

import app.util.CommonUtils;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.DeviceConfig;
import com.norratia.android.server.model.data.TestConfigInfo;

final class ConfigGatedRecordingSupport extends WhitelistedRecordingSupport
{
  private volatile boolean checkPending = true;
  private DeviceConfig config;

  ConfigGatedRecordingSupport(DeviceConfig config)
  {
    this.config = config;
  }

  @Override
  public final boolean isEnabled()
  {
    if (this.config.disabled) {
      return false;
    }
    // checkPending is cleared before the counters are read, so the check runs at most once per
    // instance even if reading fails.
    if ((this.config.enabled) && (this.checkPending)) {
      this.checkPending = false;
      TestConfigInfo testConfigInfo = CommonUtils.readTestConfig();
      if ((testConfigInfo.initStarted != testConfigInfo.initCompleted) || (testConfigInfo.recordingStarted != testConfigInfo.recordingCompleted))
      {
        AnalyticsManager.resetStats();
        this.config.disabled = true;
        Norratia.NorratiaLog.logWarn("Device configuration failed. Disabling recording on this device.");
        return false;
      }
    }
    return super.isEnabled();
  }

  @Override
  public final boolean isRecordable()
  {
    return this.config.enabled;
  }
}
