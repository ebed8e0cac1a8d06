/*
 * Tests how DeviceConfigCache gets a device configuration: with no cache it fetches from the
 * StandIn server, writes .configv2 and applies it; with a cache and an unreachable server it
 * applies the cached copy at once; an unparseable cache file exists but reads as null. setUp
 * initialises the SDK and deletes the cache file before each test. applied() sums up the codec
 * info that DeviceConfigurator ended up with in one comparable string.
 */
package com.norratia.android.device;

import static org.junit.Assert.*;

import app.util.CommonUtils;

import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.testsupport.StandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The configurations applied here stay in a sandbox of this class's own. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norratia.android.sandbox.configcache")
public class DeviceConfigCacheTest extends StandIn.PerClass {

    @Before
    public void setUp() {
        StandIn.initSdk(RuntimeEnvironment.getApplication());
        // Deleting the cache makes every test start without one.
        new File(CommonUtils.getSdkDirectory(), ".configv2").delete();
    }

    private static void writeCache(String json) throws IOException {
        FileWriter writer = new FileWriter(new File(CommonUtils.getSdkDirectory(), ".configv2"));
        writer.write(json);
        writer.close();
    }

    /**
     * Formats the applied codec as name, width x height and color format, for example
     * "OMX.google.h264.encoder 1280x720 21".
     */
    private static String applied() throws Exception {
        JSONObject info = DeviceConfigurator.getVideoCodecInfo();
        return info.getString("name") + " " + info.getInt("width") + "x" + info.getInt("height") + " " + info.getInt("color_format");
    }

    @Test
    public void withoutACacheTheServerConfigurationIsFetchedCachedAndApplied() throws Exception {
        assertFalse(DeviceConfigCache.hasCachedConfig());
        assertNull(DeviceConfigCache.readCachedConfig());

        long start = System.currentTimeMillis();
        DeviceConfigCache.loadDeviceConfig();
        // Finishing within 5000 ms shows the call returns as soon as the file is written.
        assertTrue("released once the file is written", System.currentTimeMillis() - start < 5000);

        // The stand-in's entry for device "robolectric".
        assertEquals("OMX.google.h264.encoder 1280x720 21", applied());
        DeviceInfoBuilderModel cached = DeviceConfigCache.readCachedConfig();
        assertEquals(Arrays.asList("Robolectric test device", 5, "Mali-400 MP", 0.03333333333), Arrays.asList(cached.name,
                cached.imageBuffer.paddingRule, cached.unsupportedRenderers.get(0).renderer, cached.targetFrameTime));
    }

    @Test
    public void aCachedCopyIsAppliedAtOnceWhenTheServerFails() throws Exception {
        writeCache("{\"name\": \"Cached\",\n \"video_codec\": {\"name\": \"OMX.cached\", \"dimensions\": {\"width\": 640, \"height\": 360}}}");
        // The SDK host is pointed at port 1 so the fetch fails; server.useForSdk in finally points
        // it back at the running server.
        System.setProperty("norratia.sdkHost", "127.0.0.1:1");     // nothing listens there
        try {
            long start = System.currentTimeMillis();
            DeviceConfigCache.loadDeviceConfig();
            assertTrue("no wait with a cached copy", System.currentTimeMillis() - start < 5000);
            // color_format is absent from the cached JSON, so it keeps its default of -1.
            assertEquals("OMX.cached 640x360 -1", applied());           // absent keys keep their defaults
            // circularBufferSize is also absent from the cache, so the value read back, 2, is its
            // default.
            assertEquals(2, DeviceConfigCache.readCachedConfig().circularBufferSize);
        } finally {
            server.useForSdk();
        }
    }

    @Test
    public void anUnreadableCacheReadsAsNone() throws IOException {
        // Truncated JSON: the file exists, so hasCachedConfig is true, but parsing fails and
        // readCachedConfig returns null.
        writeCache("{\"name\": [");
        assertTrue(DeviceConfigCache.hasCachedConfig());
        assertNull(DeviceConfigCache.readCachedConfig());
    }
}
