/*
 * Decides whether recording is allowed from the Android version and the whitelist, and reports
 * encoder details taken from MediaCodecList. The decision is made on the first isEnabled call and
 * cached along with the reason string that getDisabledReason returns. Until that first call the
 * reason is null, and subclasses can add their own gates before delegating here.
 */
package com.norratia.android.device;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.norratia.android.Norratia;

import org.json.JSONArray;
import org.json.JSONObject;

class WhitelistedRecordingSupport extends RecordingSupport
{
  private String disabledReason;
  private boolean enabled;
  private boolean initialized;

  private static boolean isAndroidVersionSupported()
  {
    // JELLY_BEAN is API level 16, which matches the version named in the disable message.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  private void disable(String reason)
  {
    this.disabledReason = reason;
    this.enabled = false;
  }

  @Override
  public boolean isEnabled()
  {
    // enabled starts as true and each failing check calls disable, so a later message replaces an
    // earlier one: a device that is not whitelisted and runs an old version reports the whitelist
    // reason.
    if (!this.initialized) {
      this.enabled = true;
      if (!isAndroidVersionSupported()) {
        disable("Android SDK version 16 required.");
      }

      String board = Norratia.getBoard();
      String device = Norratia.getDevice();
      if (DeviceConfigurator.isWhitelisted())
      {
        if( !isAndroidVersionSupported() )
        {
          disable( "All boards whitelisted, Norratia recording still disabled, because Android version incompatable." );
        }
        else
        {
          Norratia.NorratiaLog.logVerbose( new StringBuilder( "Testing on board: " ).append( board ).toString() );
        }
      } else {
        disable( new StringBuilder( "Device not whitelisted: board = " ).append( board ).append( " device = " ).append( device ).toString() );
      }

      this.initialized = true;
    }
    return this.enabled;
  }

  @Override
  public boolean isRecordable()
  {
    // The base answer is false; ConfigGatedRecordingSupport overrides it with its configuration's
    // enabled flag.
    return false;
  }

  @Override
  public final String getDisabledReason()
  {
    return this.disabledReason;
  }

  @Override
  public final boolean isSdkSupported()
  {
    // HONEYCOMB is API level 11, a lower bar than the level 16 that isEnabled requires.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  @Override
  public final JSONArray getCodecInfo()
  {
    JSONArray codecs = new JSONArray();
    try {
      int codecCount = MediaCodecList.getCodecCount();
      for (int i = 0; i < codecCount; i++) {
        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
        // Only encoders are listed. Each becomes an object with its name and a types array, and
        // each type lists its color format constants as plain integers.
        if (codecInfo.isEncoder()) {
          JSONObject encoderJson = new JSONObject();
          encoderJson.put("name", codecInfo.getName());

          String[] supportedTypes = codecInfo.getSupportedTypes();
          JSONArray typesJson = new JSONArray();
          for (String codecType : supportedTypes) {
            JSONObject typeJson = new JSONObject();
            typeJson.put("type", codecType);

            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(codecType);

            JSONArray codecColorFormats = new JSONArray();
            for (int formatIndex= 0; formatIndex < codecCapabilities.colorFormats.length; formatIndex++) {
              int colorFormat = codecCapabilities.colorFormats[formatIndex];
              codecColorFormats.put(colorFormat);
            }
            typeJson.put("colorFormats", codecColorFormats);

            typesJson.put(typeJson);
          }

          encoderJson.put("types", typesJson);
          codecs.put(encoderJson);
        }
      }
    } catch (Exception exc) {
      // An exception ends the scan. Encoders appended before it stay in the result, while the one
      // being built is dropped, because it is appended only after all its types are done.
      Norratia.NorratiaLog.logError("Error creating codec info");
    }
    Norratia.NorratiaLog.logVerbose(codecs.toString());
    return codecs;
  }
}
