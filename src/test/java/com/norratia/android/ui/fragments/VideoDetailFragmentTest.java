/*
 * Exercises the video screen under Robolectric with real server answers. Before each test, media
 * is registered for eight video URLs and every MediaPlayer the app creates is recorded. Tests open
 * the screen either through the SDK calls a game makes or by showing VideoDetailFragment with a
 * list of videos. Playback is driven by creating the SurfaceView's surface by hand and advancing
 * the clock. Each screen is compared with what the server returns for the same video. closeScreen
 * resets the mode and closes the activity, so every test starts in mode 0 with no screen shown.
 */
package com.norratia.android.ui.fragments;

import static app.util.CommonUtils.getPluralString;
import static app.util.CommonUtils.getResourceId;
import static app.util.CommonUtils.getStringResource;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.CommentApi;
import com.norratia.android.server.fetch.UserFeedApi;
import com.norratia.android.server.fetch.VideoResponseLoader;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.testsupport.WatchSupport.ShadowDisplaySurfaceView;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.utils.FormatUtils;
import com.norratia.android.ui.views.PullToRefreshGridView;
import com.norratia.android.testsupport.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A video's screen, and the profile reached from its author: opened as a game or a viewer opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class VideoDetailFragmentTest extends StandIn.PerClass {
    /**
     * The activity under test, assigned by each test directly or through showVideos, and closed in
     * closeScreen.
     */
    ActivityController<NorratiaActivity> screen;
    /**
     * Shadows of every player created, in creation order. A new player appears for each video
     * played and again after a pause, so the last entry is always the current player.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void media() {
        // Registers v1 to v8 at 5000 each. The tests later advance 5000 to reach a video's end.
        for (int i = 1; i <= 8; i++) {
            addMedia(url("v" + i), 5000);
        }
        // Set before any screen opens, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void closeScreen() {
        // Mode 0 undoes the mode that descriptionAndTagsShowInTheModeThatEnablesThem sets.
        Norratia.setMode(0);
        try {
            if (screen != null) {
                screen.get().finish(); screen.pause().stop().destroy();
            }
        } finally {
            // In finally, so the SDK hears that the view disappeared even when closing the
            // activity throws.
            Norratia.notifyViewDidDisappear();
        }
    }

    private static String url(String videoId) {
        return server.baseUrl() + "/media/" + videoId + ".mp4";
    }

    private View root() {
        return screen.get().getWindow().getDecorView();
    }

    private VideoDetailFragment detail() {
        return (VideoDetailFragment) screen.get().getSupportFragmentManager().findFragmentById(getResourceId("id", "rootViewContainer"));
    }

    private String text(String id) {
        return ((TextView) root().findViewById(getResourceId("id", id))).getText().toString().trim();
    }

    private void click(String id) {
        root().findViewById(getResourceId("id", id)).performClick();
    }

    private ShadowMediaPlayer player() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    /** The display creates the surface of the video screen's SurfaceView. */
    private void createSurface() {
        // The surface is created through the shadow on the first SurfaceView inside the video
        // container, so the test decides when it exists. The clock is then moved on so the surface
        // callbacks run.
        ShadowDisplaySurfaceView.createSurface(find(detail().videoContainer, SurfaceView.class).get(0));
        advance(10);
    }

    private List<String> comments() {
        PullToRefreshGridView grid = (PullToRefreshGridView) root().findViewById(getResourceId("id", "intermediateBottom"));
        // The grid wraps the comment adapter together with its header views, so items are read
        // from the wrapped adapter to leave the headers out.
        WrapperListAdapter adapter = (WrapperListAdapter) grid.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            texts.add(((CommentModel) adapter.getWrappedAdapter().getItem(i)).text);
        }
        return texts;
    }

    private static List<String> serverComments(String videoId) {
        List<String> texts = new ArrayList<>();
        String page = null;
        // Starts with a null page and follows next_page until the server returns null. This
        // collects every comment in server order.
        do {
            var answer = CommentApi.fetchComments(videoId, page).response;
            answer.comment_list.forEach(c -> texts.add(c.text));
            page = answer.next_page;
        } while (page != null);
        return texts;
    }

    /** Shows the screen a notification with these videos opens, over the game's watch view. */
    private void showVideos(Activity game, boolean autoAdvance, VideoModel... videos) {
        screen = open(game, Norratia::showWatchView);
        // The varargs are copied into a new list for the fragment. autoAdvance is true only where
        // completing a video should move to the next one.
        ViewUtils.showFragment(screen.get(), new VideoDetailFragment(new ArrayList<>(Arrays.asList(videos)), autoAdvance));
        advance(100);
    }

    @Test
    public void gameOpensAVideoThatPlaysWithItsDetailsAndComments() {
        Activity game = startGame();
        // Video and comments are read from the server before opening, so the expected values do
        // not depend on the screen's own fetch.
        VideoModel v2 = VideoResponseLoader.fetch("v2").response;
        List<String> expectedComments = serverComments("v2");
        screen = open(game, () -> Norratia.showVideoWithVideoID("v2"));
        waitUntil("the video screen", () -> detail() != null);

        // Prepared, but without a surface nothing plays and no view is counted.
        waitUntil("the player to be prepared", () -> player().getState() == ShadowMediaPlayer.State.PREPARED);
        assertEquals(DataSource.toDataSource(url("v2")), player().getDataSource());
        assertEquals(v2.view_count, server.viewCount("v2"));
        // Creating the surface starts the prepared player, and the start is what adds one view on
        // the server.
        createSurface();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        waitUntil("the view to be counted", () -> server.viewCount("v2") == v2.view_count + 1);

        // A game's video opens in fullscreen; the fullscreen button brings back the details.
        assertTrue(detail().mediaController.isFullscreen());
        savePng(root(), "detail-fullscreen");
        withText(root(), getStringResource("norratiaExitFullscreen")).performClick();
        settle(root());
        // The views label already includes the view just counted, formatted with the app's own
        // count formatting.
        assertEquals(FormatUtils.formatCount(v2.view_count + 1), text("views"));
        assertEquals(v2.title, text("title"));
        assertEquals("speedqueen", text("author"));
        assertEquals(getPluralString("norratiaFollowers", v2.user.followers_count, v2.user.followers_count), text("followersCount"));
        assertEquals(String.valueOf(expectedComments.size()), text("comments"));
        // Zero height: the description is not laid out in the default mode. The mode set in
        // descriptionAndTagsShowInTheModeThatEnablesThem shows it.
        assertEquals(0, root().findViewById(getResourceId("id", "description")).getHeight());
        // Scrolling to the first page's end brings the next one; the last one ends the paging.
        assertEquals(expectedComments.subList(0, 4), comments());
        PullToRefreshGridView grid = (PullToRefreshGridView) root().findViewById(getResourceId("id", "intermediateBottom"));
        // Selecting the last row reaches the page end and asks for the next page. The wait lets
        // the rest arrive, and the equality check proves order and no duplicates.
        grid.setSelection(grid.getCount() - 1);
        settle(root());
        waitUntil("all comments", () -> comments().size() == expectedComments.size());
        assertEquals(expectedComments, comments());
        // Scrolls back to the top before the screenshot.
        grid.setSelection(0);
        settle(root());
        savePng(root(), "detail");

        // The author's profile, with the author's videos.
        click("author_info_container");
        advance(100);
        waitUntil("the author's videos", () -> withText(root(), "Secret warp found") != null);
        assertEquals("speedqueen", text("username"));
        savePng(root(), "detail-author-profile");
    }

    @Test
    public void signedInViewerCommentsLikesAndFollowsOnAVideoTappedInAFeed() {
        Activity game = startGame();
        signIn("player1", "secret123");
        // Liked through the API before the screen opens, so the like button's first state must
        // come from the server.
        UserFeedApi.likeVideo("v5");  // the viewer already likes the video
        screen = open(game, Norratia::showWatchView);
        waitUntil("the trending feed", () -> find(root(), PullToRefreshGridView.class).size() == 1
                && find(root(), PullToRefreshGridView.class).get(0).getCount() >= 8);
        PullToRefreshGridView trending = find(root(), PullToRefreshGridView.class).get(0);
        int position = 0;
        // Steps through the feed by position until the title matches. The feed must hold that
        // video.
        while (!"Bridge over lava".equals(((VideoModel) trending.getItemAtPosition(position)).title)) {
            position++;
        }
        // Scrolled into view first so the row exists as a child. getChildAt takes an index among
        // the visible children, hence subtracting the first visible position.
        trending.setSelection(position);
        settle(root());
        trending.performItemClick(trending.getChildAt(position - trending.getFirstVisiblePosition()), position, position);
        advance(100);
        createSurface();
        settle(root());
        assertEquals("Bridge over lava", text("title"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // Post a comment, copy it with a long press, delete it.
        ((EditText) root().findViewById(getResourceId("id", "addComment"))).setText("Nice bridge!");
        click("postComment");
        waitUntil("the comment", () -> server.commentCount("v5") == 1 && comments().contains("Nice bridge!"));
        assertEquals("1", text("comments"));
        settle(root());
        savePng(root(), "detail-signed-in");
        PullToRefreshGridView grid = (PullToRefreshGridView) root().findViewById(getResourceId("id", "intermediateBottom"));
        // Header views fill whole rows of numColumns cells each, so this is the position of the
        // first comment. With the grid at the top, it is also its child index.
        int row = grid.getHeaderViewCount() * grid.getNumColumns();
        // Calls the long-click listener directly. The listener copies the comment text to the
        // clipboard and offers the delete entry used next.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(row), row, row);
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Nice bridge!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        withText(root(), getStringResource("norratiaCommentRowDelete")).performClick();
        waitUntil("the deletion", () -> server.commentCount("v5") == 0 && comments().isEmpty());
        assertEquals("0", text("comments"));

        // Unlike and like: the button starts from the viewer's like.
        assertEquals(getStringResource("norratiaUnlike"), text("likeUnlike"));
        click("likeUnlike");
        waitUntil("the unlike", () -> server.likeCount("v5") == 0 && text("likeUnlike").equals(getStringResource("norratiaLike")));
        click("likeUnlike");
        waitUntil("the like", () -> server.likeCount("v5") == 1 && text("likeUnlike").equals(getStringResource("norratiaUnlike")));

        // Follow the author here and unfollow on the author's profile: the count moves by one each time.
        String followers = text("followersCount");
        // The server's count before the follow; afterwards both screens should show one more.
        int count = VideoResponseLoader.fetch("v5").response.user.followers_count;
        click("followUnfollow");
        waitUntil("the follow", () -> server.isFollowing("player1", "blockbuilder")
                && text("followersCount").equals(getPluralString("norratiaFollowers", count + 1, count + 1)));
        click("author_info_container");
        // The profile is ready once its follow button reads Unfollow, reflecting the follow just
        // made on the video.
        waitUntil("the profile", () -> withText(root(), getStringResource("norratiaUnfollow")) != null);
        assertEquals(getPluralString("norratiaFollowers", count + 1, count + 1), text("followersCount"));
        click("followUnfollow");
        waitUntil("the unfollow", () -> !server.isFollowing("player1", "blockbuilder") && text("followersCount").equals(followers));
        assertEquals(getStringResource("norratiaFollow"), text("followUnfollow"));
        // Back on the video, the author shows the same.
        screen.get().onBackPressed();
        waitUntil("the video", () -> "Bridge over lava".equals(text("title")));
        assertEquals(Arrays.asList(followers, getStringResource("norratiaFollow")), Arrays.asList(text("followersCount"), text("followUnfollow")));
    }

    @Test
    public void missingVideoUrlShowsTheNoVideoDialog() {
        Activity game = startGame();
        VideoModel video = VideoResponseLoader.fetch("v1").response;
        // With no MP4 URL the no-video dialog appears, yet the title is still filled in.
        video.mp4_video_url = null;
        showVideos(game, false, video);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(withText(dialog.getWindow().getDecorView(), getStringResource("norratiaNoVideoAvailable")));
        assertEquals(video.title, text("title"));

        // With no video at all the dialog shows; the screen resumes and closes without a crash.
        ViewUtils.showFragment(screen.get(), new VideoDetailFragment(new ArrayList<>(), false));
        advance(100);
        assertTrue(detail().isResumed());
        screen.get().onBackPressed();
        advance(100);
        // Back returns to the screen of the first video, which still shows its title.
        assertEquals(video.title, text("title"));
    }

    @Test
    public void previousAndNextStepThroughSeveralVideosAndCompletionMovesOn() {
        Activity game = startGame();
        VideoModel[] videos = {VideoResponseLoader.fetch("v2").response, VideoResponseLoader.fetch("v3").response,
                VideoResponseLoader.fetch("v5").response};
        // v5 is made 60000 long, so it keeps playing while the control timeout is checked. The
        // final 61000 then runs past its end.
        addMedia(url("v5"), 60000);
        showVideos(game, true, videos);
        createSurface();
        assertEquals(DataSource.toDataSource(url("v2")), player().getDataSource());
        withText(root(), getStringResource("norratiaNext")).performClick();
        advance(10);
        assertEquals(DataSource.toDataSource(url("v3")), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        settle(root());
        assertEquals(videos[1].title, text("title"));
        withText(root(), getStringResource("norratiaFullscreen")).performClick();
        settle(root());
        // In fullscreen the title also carries the position, here the second of three.
        assertNotNull(withText(root(), videos[1].title + " - 2/3"));
        // At the end of a video the next one plays.
        advance(5000);
        assertEquals(DataSource.toDataSource(url("v5")), player().getDataSource());
        // The controls go away after a while; a tap on the video brings them back.
        advance(3000);
        assertFalse(detail().mediaController.isShowing());
        long t = android.os.SystemClock.uptimeMillis();
        // A touch down on the root view brings the controls back, so Previous can be clicked.
        detail().rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        settle(root());
        withText(root(), getStringResource("norratiaPrevious")).performClick();
        advance(10);
        assertEquals(DataSource.toDataSource(url("v3")), player().getDataSource());
        withText(root(), getStringResource("norratiaNext")).performClick();
        // Next from v3 plays v5 again. 61000 passes its 60000 end, and since v5 is the last video,
        // completion closes the screen.
        advance(61000);
        // After the last video the screen goes back to the watch view.
        assertFalse(screen.get().getSupportFragmentManager().findFragmentById(getResourceId("id", "rootViewContainer")) instanceof VideoDetailFragment);
    }

    @Test
    public void descriptionAndTagsShowInTheModeThatEnablesThem() {
        Activity game = startGame();
        // This mode value turns on description and tags; closeScreen sets mode 0 again.
        Norratia.setMode(382815495L);
        VideoModel v2 = VideoResponseLoader.fetch("v2").response;
        showVideos(game, false, v2);
        // Two tag toggles. The test then taps one and expects the search screen.
        waitUntil("the tags", () -> find(root(), ToggleButton.class).size() == 2);
        assertEquals(v2.description, text("description"));
        settle(root());
        assertNotNull(withText(root(), "speedrun"));
        savePng(root(), "detail-tags");
        withText(root(), "world3").performClick();
        advance(100);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(getResourceId("id", "rootViewContainer")) instanceof SearchFragment);
    }

    @Test
    public void playbackStartsOnlyWhenPreparedAndTheSurfaceExistsAndNotAgainAfterAPause() {
        Activity game = startGame();
        // The second MediaInfo argument is the preparation delay, 500 here, so the surface can
        // exist while v3 is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("v3")), new ShadowMediaPlayer.MediaInfo(5000, 500));
        showVideos(game, false, VideoResponseLoader.fetch("v3").response);
        // The surface first: the player is still preparing.
        createSurface();
        assertEquals(ShadowMediaPlayer.State.PREPARING, player().getState());
        // Once the 500 delay has passed the player is prepared, and because the surface already
        // exists it starts on its own.
        advance(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // Back from a pause the new player is prepared on the same surface but waits for the viewer.
        screen.pause().resume();
        advance(510);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player().getState());
        withText(root(), getStringResource("norratiaPlay")).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }
}
