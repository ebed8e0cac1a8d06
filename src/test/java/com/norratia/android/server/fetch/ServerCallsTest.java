package com.norratia.android.server.fetch;

import static com.norratia.android.testsupport.NotifSearchSupport.badgeCount;
import static com.norratia.android.testsupport.WatchSupport.waitUntil;
import static org.junit.Assert.*;

import android.media.MediaFormat;

import com.google.gson.JsonObject;
import com.norratia.android.SettingsManager;
import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserFeedModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.request.SdkPostRequest;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.tasks.MetadataActionTask;
import com.norratia.android.ui.tasks.UserLoadTask;
import com.norratia.android.ui.tasks.VideoActionTask;
import com.norratia.android.ui.tasks.VideoActionTask.VideoVisibility;
import com.norratia.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The public server calls that no screen makes against a fresh stand-in each. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    /**
     * Replaced in every setUp, so each test inspects only the requests it made itself.
     */
    private StandInServer server;
    /** What the tasks' listeners heard, as "complete v1", "failed PRIVATE", "user speedqueen 3", ... */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandIn.start();
        StandIn.initSdk(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StandIn.stop();
        SettingsManager.setDeveloperSecret(StandIn.DEVELOPER_SECRET);   // the bad-signature case changes it
    }

    @Test
    public void fetchUserFeedListsAUsersFollowers() {
        // containsAll below ignores order and extra names, while total pins the count at 3.
        GenericResponseModel<UserFeedModel> resp = UserFeedApi.fetchUserFeed("u2", null);
        assertEquals(StatusModel.ERROR_CODE_OK, resp.status);
        assertEquals(3, resp.response.total);
        List<String> names = new ArrayList<String>();
        for (UserModel u : resp.response.user_list) names.add(u.username);
        assertTrue(names.toString(), names.containsAll(List.of("player1", "blockbuilder", "pixelpal")));
    }

    @Test
    public void validateAuthTokenAcceptsAStoredToken() {
        // The response comes back untyped, so it is read as nested maps of the parsed JSON.
        Map<?, ?> answer = (Map<?, ?>) AvcConfigRecord.validateAuthToken("token-player1").response;
        assertEquals("token-player1", answer.get("auth_token"));
        assertEquals("player1", ((Map<?, ?>) answer.get("user")).get("username"));
        // An unknown token yields a status of invalid credentials rather than a null response.
        assertEquals(StatusModel.ERROR_CODE_INVALID_CREDENTIALS, AvcConfigRecord.validateAuthToken("no-such-token").status);
    }

    @Test
    public void codecReportCarriesTheDevicesEncoders() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // Registers one shadow encoder with a known name, type and color format, so the report's
        // first codec entry can be matched field by field.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[] {21}).build()).build());
        assertEquals(200, send(new SdkPostRequest()).getStatusLine().getStatusCode());
        JsonObject codec = server.codecReports().get(0).getAsJsonArray("codec_info").get(0).getAsJsonObject();
        assertEquals("test.avc.encoder", codec.get("name").getAsString());
        JsonObject type = codec.getAsJsonArray("types").get(0).getAsJsonObject();
        assertEquals("video/avc", type.get("type").getAsString());
        assertEquals(21, type.getAsJsonArray("colorFormats").get(0).getAsInt());
    }

    @Test
    public void videoCodecReportCarriesTheAppliedConfigsEncoder() throws Exception {
        // Applying the fetched config first is what gives the video report an encoder name and a
        // width to carry.
        DeviceConfigurator.applyConfig(DeviceConfig.fetch().build());     // the stand-in's "robolectric" entry
        assertEquals(200, send(new SdkPostRequest("v1")).getStatusLine().getStatusCode());
        JsonObject report = server.codecReports().get(0);
        assertEquals("v1", report.get("video_id").getAsString());
        JsonObject info = report.getAsJsonObject("video_codec_info");
        assertEquals("OMX.google.h264.encoder", info.get("name").getAsString());
        assertEquals(1280, info.get("width").getAsInt());
    }

    @Test
    public void videoActionTaskMakesOwnVideoPrivateThenPublic() {
        // Signing in stores the token, so the task's request goes out as the owner of v1.
        StandIn.signIn("player1", "secret123");
        // runVisibility returns only after the listener has added an entry, so heard.get(0) exists
        // here.
        runVisibility(VideoVisibility.PRIVATE, "v1");
        assertEquals("complete v1", heard.get(0));
        assertTrue(server.isVideoPrivate("v1"));
        runVisibility(VideoVisibility.PUBLIC, "v1");
        assertEquals("complete v1", heard.get(1));
        assertFalse(server.isVideoPrivate("v1"));
    }

    @Test
    public void userLoadTaskLoadsAUser() {
        new UserLoadTask(new UserLoadTask.UserLoadListener() {
            public void onUserLoaded(UserModel u) { heard.add("user " + u.username + " " + u.followers_count); }
            public void onUserFailed(StatusModel status) { heard.add("failed " + status); }
        }, "u2").execute();
        // Blocks until either listener callback has added its line, so heard.get(0) below is the
        // only result.
        waitUntil("the user", () -> !heard.isEmpty());
        // Made from the loaded user's username and followers_count.
        assertEquals("user speedqueen 3", heard.get(0));
    }

    @Test
    public void metadataActionTaskPostsToThePathGiven() throws Exception {
        StandIn.signIn("player1", "secret123");
        runAction("/sdk/v1/notifications/clearbadges");
        assertEquals("succeeded", heard.get(0));
        assertEquals(0, badgeCount());
    }

    @Test
    public void failuresReachTheCallerAsNullOrAFailure() {
        // not signed in: the stand-in refuses (403) and the video stays public
        runVisibility(VideoVisibility.PRIVATE, "v1");
        // The failure line carries task.action, so PRIVATE confirms which request was refused.
        assertEquals("failed PRIVATE", heard.get(0));
        assertFalse(server.isVideoPrivate("v1"));
        // an unknown path: HTTP 404, so the helper gives null and the task fails without a status
        runAction("/sdk/v1/no-such-path");
        // The listener prints a null status as "null", which distinguishes an HTTP-level failure
        // from a server status code.
        assertEquals("failed null", heard.get(1));
        // a bad signature: HTTP 401, null
        SettingsManager.setDeveloperSecret("wrong-secret");
        assertNull(UserFeedApi.fetchUserFeed("u2", null));
    }

    /**
     * Only video_id is set on the model, which is all the check below reads back.
     */
    private void runVisibility(VideoVisibility visibility, String videoId) {
        VideoModel video = new VideoModel();
        video.video_id = videoId;
        // Size is taken before starting, so the wait ends on this task's entry even when earlier
        // ones are already in the list.
        int before = heard.size();
        new VideoActionTask(new VideoActionTask.VideoActionListener() {
            public void onActionComplete(VideoActionTask task, VideoModel vm) { heard.add("complete " + vm.video_id); }
            public void onActionFailed(VideoActionTask task) { heard.add("failed " + task.action); }
        }, visibility, video).execute();
        waitUntil("the video action", () -> heard.size() > before);
    }

    private void runAction(String path) {
        int before = heard.size();
        new MetadataActionTask(new MetadataActionTask.MetadataActionListener() {
            public void onSucceeded() { heard.add("succeeded"); }
            // A null status means no server status was parsed, as with the 404 case.
            public void onFailed(StatusModel status) { heard.add("failed " + (status == null ? null : status.status_code)); }
        }).execute(path);
        waitUntil("the action", () -> heard.size() > before);
    }

    private static HttpResponse send(HttpUriRequest request) throws Exception {
        return new DefaultHttpClient().execute(request);
    }
}
