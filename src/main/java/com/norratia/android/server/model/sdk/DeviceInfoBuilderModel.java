/*
 * Collects a device's video codec, audio codec, image-buffer and renderer settings and turns them
 * into a DeviceConfig. The settings arrive either from JSON through the Gson field names or
 * through chained setters that each return this. The nested AudioCodec, VideoCodec, ImageBuffer
 * and UnsupportedRenderer classes hold the grouped state that build() reads. When a positive
 * padding rule and encoder dimensions are both present, build() overwrites all twelve stride and
 * offset fields of ImageBuffer with values derived from the dimensions, so the matching setters
 * only take effect when no rule applies. build() then copies every field into a new DeviceConfig
 * and turns the renderer list into a RendererInfo array.
 */
package com.norratia.android.server.model.sdk;

import com.google.gson.annotations.SerializedName;
import com.norratia.android.Norratia;
import com.norratia.android.device.RendererInfo;
import com.norratia.android.server.fetch.DeviceConfig;

import java.util.Vector;

public class DeviceInfoBuilderModel {
    /**
     * Passed to build() unchanged as config.codecName.
     */
    @SerializedName("name") public String name = null;

    @SerializedName("video_codec") public VideoCodec videoCodec =
            new VideoCodec();

    @SerializedName("audio_codec") public AudioCodec audioCodec =
            new AudioCodec();

    @SerializedName("image_buffer") public ImageBuffer imageBuffer =
            new ImageBuffer();

    @SerializedName("unsupported_renderers") public Vector<UnsupportedRenderer> unsupportedRenderers =
            new Vector<UnsupportedRenderer>();

    /**
     * Default of 2, copied into config.bufferSize.
     */
    @SerializedName("circular_buffer_size") public int circularBufferSize = 2;

    /**
     * Default copied into config.frameTime unless setTargetFrameTime or the JSON replaces it.
     */
    @SerializedName("target_frame_time") public double targetFrameTime = 0.02666666667d;

    @SerializedName("is_test_config") public boolean testConfig = false;

    @SerializedName("disable_device") public boolean disableDevice = false;

    public static class AudioCodec {
        @SerializedName("name") public String name = null;
        @SerializedName("create_by_name") public boolean createByName = true;
    }

    public static class VideoCodec {
        @SerializedName("dimensions") public DimensionsModel dimensions = null;
        @SerializedName("name") public String name = null;
        @SerializedName("mime") public String mimeFormat = null;

        /**
         * Stays -1 unless set, and build() passes it through unchanged to config.colorFormat.
         */
        @SerializedName("color_format") public int colorFormat = -1;
        @SerializedName("create_by_name") public boolean createByName = true;
    }

    public static class ImageBuffer {
        @SerializedName("swap_uv") public boolean swapUV = false;

        /**
         * A value of 0 leaves every stride and offset below as set by hand; a positive value
         * combines the flag constants declared further down.
         */
        @SerializedName("padding_rule") public int paddingRule = 0;

        /**
         * Each portrait and landscape field here is replaced in build() when the padding rule
         * applies, so values set earlier are lost in that case.
         */
        @SerializedName("chroma_offset_portrait") public int chromaOffsetPortrait = 0;
        @SerializedName("chroma_offset_landscape") public int chromaOffsetLandscape = 0;
        @SerializedName("planar_offset_portrait") public int planarOffsetPortrait = 0;
        @SerializedName("planar_offset_landscape") public int planarOffsetLandscape = 0;
        @SerializedName("stride_y_portrait") public int strideYPortrait = 0;
        @SerializedName("stride_y_landscape") public int strideYLandscape = 0;
        @SerializedName("stride_u_portrait") public int strideUPortrait = 0;
        @SerializedName("stride_u_landscape") public int strideULandscape = 0;
        @SerializedName("stride_v_portrait") public int strideVPortrait = 0;
        @SerializedName("stride_v_landscape") public int strideVLandscape = 0;
        @SerializedName("stride_uv_portrait") public int strideUVPortrait = 0;
        @SerializedName("stride_uv_landscape") public int strideUVLandscape = 0;
        /**
         * Emitted by build() as config.hardware2DOK.
         */
        @SerializedName("use_hw2d") public boolean useHW2D = true;
    }

    public static class UnsupportedRenderer {
        @SerializedName("renderer") public String renderer;
        @SerializedName("vendor") public String vendor;
        @SerializedName("version") public String version;
    }

    /**
     * The flags are separate bits and combine with OR, so 7 asks for all three paddings; build()
     * tests each one with a bitwise AND.
     */
    final static int VERTICAL_STRIDE_MOD_16 = 1;
    final static int TOTAL_SIZE_MOD_2048 = 2;
    final static int HORIZONTAL_STRIDE_MOD_16 = 4;

    public DeviceInfoBuilderModel setName(String name) {
        this.name = name;
        return this;
    }

    public DeviceInfoBuilderModel setEncoderDimensions(DimensionsModel dimensions) {
        // Copies width and height into a new DimensionsModel, so later changes to the argument do
        // not reach the builder; build() then hands that copy itself to the config.
        this.videoCodec.dimensions = new DimensionsModel(dimensions.width, dimensions.height);
        return this;
    }

    public DeviceInfoBuilderModel setAudioEncoderName(String audioEncoderName) {
        this.audioCodec.name = audioEncoderName;
        return this;
    }

    public DeviceInfoBuilderModel setEncoderName(String encoderName) {
        this.videoCodec.name = encoderName;
        return this;
    }

    public DeviceInfoBuilderModel setMimeFormat(String mimeFormat) {
        this.videoCodec.mimeFormat = mimeFormat;
        return this;
    }

    public DeviceInfoBuilderModel setColorFormat(int colorFormat) {
        this.videoCodec.colorFormat = colorFormat;
        return this;
    }

    public DeviceInfoBuilderModel setSwapUV(boolean rgbaSwapUV) {
        this.imageBuffer.swapUV = rgbaSwapUV;
        return this;
    }

    /**
     * Stored as createByName on the audio codec and emitted by build() as config.configureAudio.
     */
    public DeviceInfoBuilderModel setConfigureAudio(boolean configureAudio) {
        this.audioCodec.createByName = configureAudio;
        return this;
    }

    /**
     * Stored as createByName on the video codec and emitted by build() as config.configureVideo.
     */
    public DeviceInfoBuilderModel setConfigureVideo(boolean configureVideo) {
        this.videoCodec.createByName = configureVideo;
        return this;
    }

    public DeviceInfoBuilderModel setUseHW2D(boolean useHW2D) {
        this.imageBuffer.useHW2D = useHW2D;
        return this;
    }

    // Bit flags (VERTICAL_STRIDE_MOD_16, TOTAL_SIZE_MOD_2048, HORIZONTAL_STRIDE_MOD_16);
    // when set, build() derives the strides and offsets from the encoder dimensions.
    public DeviceInfoBuilderModel setCodecPaddingRule(int rules) {
        this.imageBuffer.paddingRule = rules;
        return this;
    }

    public DeviceInfoBuilderModel setChromaOffsetPortrait(int chromaOffsetPortrait) {
        imageBuffer.chromaOffsetPortrait = chromaOffsetPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setChromaOffsetLandscape(int chromaOffsetLandscape) {
        imageBuffer.chromaOffsetLandscape = chromaOffsetLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setPlanarOffsetPortrait(int planarOffsetPortrait) {
        imageBuffer.planarOffsetPortrait = planarOffsetPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setPlanarOffsetLandscape(int planarOffsetLandscape) {
        imageBuffer.planarOffsetLandscape = planarOffsetLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideYPortrait(int strideYPortrait) {
        imageBuffer.strideYPortrait = strideYPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideUVPortrait(int strideUVPortrait) {
        imageBuffer.strideUVPortrait = strideUVPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideUPortrait(int strideUPortrait) {
        imageBuffer.strideUPortrait = strideUPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideVPortrait(int strideVPortrait) {
        imageBuffer.strideVPortrait = strideVPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideYLandscape(int strideYLandscape) {
        imageBuffer.strideYLandscape = strideYLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideUVLandscape(int strideUVLandscape) {
        imageBuffer.strideUVLandscape = strideUVLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideULandscape(int strideULandscape) {
        imageBuffer.strideULandscape = strideULandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideVLandscape(int strideVLandscape) {
        imageBuffer.strideVLandscape = strideVLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setCircularBufferSize(int circularBufferSize) {
        this.circularBufferSize = circularBufferSize;
        return this;
    }

    public DeviceInfoBuilderModel setTargetFrameTime(double targetFrameTime) {
        this.targetFrameTime = targetFrameTime;
        return this;
    }

    public DeviceInfoBuilderModel setTestConfig(boolean shouldTestConfig) {
        this.testConfig = shouldTestConfig;
        return this;
    }

    public DeviceInfoBuilderModel setDisableDevice(boolean disableDevice) {
        this.disableDevice = disableDevice;
        return this;
    }

    /**
     * Parameters come in the order version, vendor, renderer, while build() passes them to
     * RendererInfo as renderer, vendor, version. Entries are appended without checking for
     * duplicates.
     */
    public DeviceInfoBuilderModel addUnsupportedRenderer(String version, String vendor, String renderer) {
        UnsupportedRenderer unsupportedRenderer = new UnsupportedRenderer();
        unsupportedRenderer.renderer = renderer;
        unsupportedRenderer.vendor = vendor;
        unsupportedRenderer.version = version;
        unsupportedRenderers.add(unsupportedRenderer);
        return this;
    }

    public DeviceConfig build() {
        // Only a positive rule starts the derivation; 0 or a negative value keeps whatever strides
        // and offsets were set by hand.
        if (imageBuffer.paddingRule > 0) {
            if (videoCodec.dimensions == null) {
                // Without dimensions nothing can be derived, so the hand-set values are kept and
                // only a warning is logged.
                Norratia.NorratiaLog.logWarn("You must include dimensions when using a codec padding rule! Ignoring padding rule.");
            } else {
                // Adds the two remainders, so one odd side is enough to warn, as with 1081x1920.
                // The derivation still runs, and halved values are truncated by integer division.
                if (videoCodec.dimensions.height % 2 + videoCodec.dimensions.width % 2 > 0) {
                    Norratia.NorratiaLog.logWarn("Video dimensions should be even! Current dimensions: " +
                            videoCodec.dimensions.width + "x" + videoCodec.dimensions.height);
                }

                // on portrait, y is h and x is w
                int x = videoCodec.dimensions.height < videoCodec.dimensions.width ?
                        videoCodec.dimensions.height : videoCodec.dimensions.width;
                // x is always the shorter side and y the longer one, whichever of width and height
                // is bigger, so 1080x1920 and 1920x1080 produce the same strides. Equal sides give
                // x equal to y.
                int y = videoCodec.dimensions.height > videoCodec.dimensions.width ?
                        videoCodec.dimensions.height : videoCodec.dimensions.width;

                // Do y plane first
                int startY = x;

                // Stride must be mod 16
                if ((imageBuffer.paddingRule & HORIZONTAL_STRIDE_MOD_16) > 0) {
                    // Adds 15 and clears the low four bits, rounding up to a multiple of 16; for
                    // example 1080 becomes 1088, while 720 stays 720.
                    startY = (startY + (16 - 1)) & ~(16 -1);
                }
                imageBuffer.strideYPortrait = startY;

                // UV plane always has the same length as the Y plane
                imageBuffer.strideUVPortrait = startY;

                // U and V plane always have half the length of the Y plane
                imageBuffer.strideUPortrait = startY / 2;
                imageBuffer.strideVPortrait = startY / 2;

                // Portrait height is the longer side, padded to 16 only when
                // VERTICAL_STRIDE_MOD_16 is set.
                int startHeight = y;

                // Height must be mod 16
                if ((imageBuffer.paddingRule & VERTICAL_STRIDE_MOD_16) > 0) {
                    startHeight = (startHeight + (16 - 1)) & ~(16 -1);
                }

                // Luma plane size uses the padded stride and the padded height, for example 1088 *
                // 1920 = 2088960.
                int totalSize = imageBuffer.strideYPortrait * startHeight;

                // Total size must be mod 2048
                if ((imageBuffer.paddingRule & TOTAL_SIZE_MOD_2048) > 0) {
                    // Rounds up to a multiple of 2048 in the same way; 2088960 is already 1020 *
                    // 2048, so it stays unchanged.
                    totalSize = (totalSize + (2048 - 1)) & ~(2048 - 1);
                }
                // The chroma offset is the padded luma size minus the unpadded one; for 1080x1920
                // with all three flags, 2088960 - 2073600 = 15360.
                imageBuffer.chromaOffsetPortrait = totalSize - (y * x);

                // Evaluated left to right, so x / 2 * y / 2 is ((x / 2) * y) / 2. For 1080x1920
                // with all flags this gives 544 * 1920 / 2 = 522240 minus 540 * 1920 / 2 = 518400,
                // so the result is 3840.
                imageBuffer.planarOffsetPortrait = (imageBuffer.strideUPortrait * startHeight / 2) - (x / 2 * y / 2);

                // Now landscape
                int landscapeY = y;

                // Stride must be mod 16
                if ((imageBuffer.paddingRule & HORIZONTAL_STRIDE_MOD_16) > 0) {
                    // Landscape swaps the roles: the stride comes from the longer side y and is
                    // padded to 16 under the same flag as the portrait stride.
                    landscapeY = (landscapeY + (16 - 1)) & ~(16 -1);
                }
                imageBuffer.strideYLandscape = landscapeY;

                // UV plane always has the same length as the Y plane
                imageBuffer.strideUVLandscape = landscapeY;

                // U and V plane always have half the length of the Y plane
                imageBuffer.strideULandscape = landscapeY / 2;
                imageBuffer.strideVLandscape = landscapeY / 2;

                // Landscape height is the shorter side x.
                int landscapeX = x;

                // Height must be mod 16
                if ((imageBuffer.paddingRule & VERTICAL_STRIDE_MOD_16) > 0) {
                    landscapeX = (landscapeX + (16 - 1)) & ~(16 -1);
                }

                // Reuses totalSize, now as the landscape stride times the padded landscape height;
                // 1920 * 1088 gives the same 2088960 as portrait in the 1080x1920 example.
                totalSize = imageBuffer.strideYLandscape * landscapeX;

                // Total size must be mod 2048
                if ((imageBuffer.paddingRule & TOTAL_SIZE_MOD_2048) > 0) {
                    totalSize = (totalSize + (2048 - 1)) & ~(2048 - 1);
                }
                // Subtracts the same unpadded area y * x as portrait, giving 15360 again in the
                // 1080x1920 example.
                imageBuffer.chromaOffsetLandscape = totalSize - (y * x);

                // In the 1080x1920 example this is 960 * 1088 / 2 = 522240 minus 960 * 1080 / 2 =
                // 518400, so the result is 3840.
                imageBuffer.planarOffsetLandscape = (imageBuffer.strideULandscape * landscapeX / 2) - (y / 2 * x / 2);
            }
        }

        DeviceConfig config = new DeviceConfig();

        config.codecName = name;
        // Assigns the builder's own DimensionsModel, so the config and the builder share one
        // instance.
        config.dimensions = videoCodec.dimensions;
        config.audioEncoderName = audioCodec.name;
        config.videoEncoderName = videoCodec.name;
        config.mimeFormat = videoCodec.mimeFormat;
        config.colorFormat = videoCodec.colorFormat;
        config.swapUV = imageBuffer.swapUV;
        config.chromaOffsetPortrait = imageBuffer.chromaOffsetPortrait;
        config.chromaOffsetLandscape = imageBuffer.chromaOffsetLandscape;
        config.planarOffsetPortrait = imageBuffer.planarOffsetPortrait;
        config.planarOffsetLandscape = imageBuffer.planarOffsetLandscape;
        config.strideYPortrait = imageBuffer.strideYPortrait;
        config.strideUVPortrait = imageBuffer.strideUVPortrait;
        config.strideUPortrait = imageBuffer.strideUPortrait;
        config.strideVPortrait = imageBuffer.strideVPortrait;
        config.strideYLandscape = imageBuffer.strideYLandscape;
        config.strideUVLandscape = imageBuffer.strideUVLandscape;
        config.strideULandscape = imageBuffer.strideULandscape;
        config.strideVLandscape = imageBuffer.strideVLandscape;
        config.configureAudio = audioCodec.createByName;
        config.configureVideo = videoCodec.createByName;
        config.hardware2DOK = imageBuffer.useHW2D;
        config.bufferSize = circularBufferSize;
        config.frameTime = targetFrameTime;

        config.testConfig = testConfig;
        config.disableDevice = disableDevice;

        // Sized from the list, so an empty list yields a zero-length array rather than null, and
        // the order of the list is kept.
        config.rendererInfos = new RendererInfo[unsupportedRenderers.size()];

        for (int i = 0; i < unsupportedRenderers.size(); i++) {
            UnsupportedRenderer unsupportedRenderer = unsupportedRenderers.get(i);
            // Argument order differs from addUnsupportedRenderer, which takes version first.
            RendererInfo info = new RendererInfo(unsupportedRenderer.renderer, unsupportedRenderer.vendor, unsupportedRenderer.version);
            config.rendererInfos[i] = info;
        }

        return config;
    }
}
