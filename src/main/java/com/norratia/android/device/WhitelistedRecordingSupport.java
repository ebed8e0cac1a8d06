package com.norratia.android.device;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.norratia.android.Norratia;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result is worked out on the first isEnabled call, and later calls return the same flag and
 * reason.
 */
class WhitelistedRecordingSupport extends RecordingSupport
{
  private String disabledReason;
  private boolean enabled;
  private boolean initialized;

  private static boolean isAndroidVersionSupported()
  {
    return Build.VERSION.SDK_INT >= 16;
  }

  private void disable(String paramString)
  {
    this.disabledReason = paramString;
    this.enabled = false;
  }

  @Override
  public boolean isEnabled()
  {
    // Starts enabled, and each failing check overwrites the reason, so the last failure wins. On
    // API 15 with a whitelisted board, the reason is the "All boards whitelisted" text.
    if (!this.initialized) {
      this.enabled = true;
      // API 16 is where MediaCodec and MediaCodecList first appear.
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
    // The base never reports recordable; ConfigGatedRecordingSupport overrides this from its
    // config.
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
    // A lower floor (11) than the recording check (16), and independent of isEnabled.
    return Build.VERSION.SDK_INT >= 11;
  }

  @Override
  public final JSONArray getCodecInfo()
  {
    JSONArray localJSONArray = new JSONArray();
    try {
      // Lists encoders only, each with its MIME types and color formats. Any exception ends the
      // walk and returns the entries gathered so far.
      int codecCount = MediaCodecList.getCodecCount();
      for (int i = 0; i < codecCount; i++) {
        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
        if (codecInfo.isEncoder()) {
          JSONObject localJSONObject2 = new JSONObject();
          localJSONObject2.put("name", codecInfo.getName());

          String[] codecsForMimeType = codecInfo.getSupportedTypes();
          JSONArray codecsForMimeTypeJson = new JSONArray();
          for (String codecType : codecsForMimeType) {
            JSONObject codecJsonObject = new JSONObject();
            codecJsonObject.put("type", codecType);

            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(codecType);

            JSONArray codecColorFormats = new JSONArray();
            for (int cCount= 0; cCount < codecCapabilities.colorFormats.length; cCount++) {
              // Raw integer constants as reported in CodecCapabilities, not names.
              int colorFormat = codecCapabilities.colorFormats[cCount];
              codecColorFormats.put(colorFormat);
            }
            codecJsonObject.put("colorFormats", codecColorFormats);

            codecsForMimeTypeJson.put(codecJsonObject);
          }

          localJSONObject2.put("types", codecsForMimeTypeJson);
          localJSONArray.put(localJSONObject2);
        }
      }
    } catch (Exception exc) {
      Norratia.NorratiaLog.logError("Error creating codec info");
    }
    Norratia.NorratiaLog.logVerbose(localJSONArray.toString());
    return localJSONArray;
  }
}
