/*
 * Plain mutable holder of per-device recording settings, plus fetch(), which asks the server for
 * the settings of the current board and device. fetch unwraps the GenericResponseModel envelope
 * and returns the builder model only when the status code is 200; the holder's fields are filled
 * by DeviceInfoBuilderModel.build(). The enabled and disabled flags are volatile, so a change made
 * on one thread is seen by other threads without locking.
 */
package com.norratia.android.server.fetch;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.Norratia;
import com.norratia.android.device.RendererInfo;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.DimensionsModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.request.DeviceConfigRequest;

/**
 * The recording configuration built by DeviceInfoBuilderModel.build(): encoder names and settings,
 * image-buffer strides and offsets (portrait and landscape), and the renderers that cannot record.
 */
public class DeviceConfig {
    public String codecName;
    public DimensionsModel dimensions;
    public String audioEncoderName;
    public String videoEncoderName;
    public String mimeFormat;
    public int colorFormat;
    public boolean swapUV;
    /**
     * Each layout value comes in a portrait and a landscape form; read the one matching the
     * current orientation.
     */
    public int chromaOffsetPortrait;
    public int chromaOffsetLandscape;
    public int planarOffsetPortrait;
    public int planarOffsetLandscape;
    public int strideYPortrait;
    public int strideUVPortrait;
    public int strideUPortrait;
    public int strideVPortrait;
    public int strideYLandscape;
    public int strideUVLandscape;
    public int strideULandscape;
    public int strideVLandscape;
    public boolean configureAudio;
    public boolean configureVideo;
    public boolean hardware2DOK;
    public int bufferSize;
    public double frameTime;

    public boolean testConfig;
    public boolean disableDevice;
    public RendererInfo[] rendererInfos;

    // Recording is allowed by this configuration.
    public volatile boolean enabled;
    // Recording is off on this device: set by the configuration or after a failed run.
    public volatile boolean disabled;

    /**
     * Sends a server request for the configuration of this board and device.
     * @return the configuration, or null when the request fails or the status is not OK.
     */
    public static DeviceInfoBuilderModel fetch() {
        GenericResponseModel<DeviceInfoBuilderModel> result = ServerCall.execute(
                new DeviceConfigRequest(Norratia.getBoard(), Norratia.getDevice()),
                new TypeToken<GenericResponseModel<DeviceInfoBuilderModel>>(){}.getType());
        // StatusModel.equals compares codes only, so any parsed status with code 200 passes
        // whatever its reason text, and a null status fails the instanceof check.
        if (result == null || !StatusModel.ERROR_CODE_OK.equals(result.status)) {
            return null;
        }
        // This can still be null when the server answers 200 without a payload.
        return result.response;
    }
}
