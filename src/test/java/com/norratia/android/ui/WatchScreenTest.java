/*
 * Exercises the tabbed watch screen that a plain game opens through Norratia.showWatchView, with
 * the server field inherited from StandIn.PerClass. Each test starts the game, opens
 * NorratiaActivity through WatchSupport.open and keeps its controller in screen, which closeScreen
 * finishes and destroys afterwards. All state is read from what is on screen. grid settles the
 * window and expects exactly one visible PullToRefreshGridView, items unwraps its adapter, titles
 * lists the shown video titles, and feedTabs reads the sliding tab labels. Expected feeds are
 * fetched from the server directly with serverFeed and compared with what the grid shows.
 */
package com.norratia.android.ui;

import static app.util.CommonUtils.getPluralString;
import static app.util.CommonUtils.getResourceId;
import static app.util.CommonUtils.getStringResource;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.AvcConfigRecord;
import com.norratia.android.server.fetch.FeedApi;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.adapters.UserListAdapter;
import com.norratia.android.ui.adapters.VideoGridAdapter;
import com.norratia.android.ui.fragments.NotificationListFragment;
import com.norratia.android.ui.fragments.SearchFragment;
import com.norratia.android.ui.fragments.TabbedFragment;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.PullToRefreshGridView;
import com.norratia.android.ui.views.SlidingTabLayout;
import com.norratia.android.testsupport.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tabbed watch screen a game opens with showWatchView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchScreenTest extends StandIn.PerClass {
    ActivityController<NorratiaActivity> screen;

    @After
    public void closeScreen() {
        // Runs first whatever the test changed. The finally makes notifyViewDidDisappear run even
        // when finishing or destroying the screen throws.
        server.useForSdk();
        try {
            if (screen != null) {
                // finish comes before the lifecycle calls, so the activity is finishing while it
                // pauses, stops and is destroyed.
                screen.get().finish(); screen.pause().stop().destroy();
            }
        } finally {
            Norratia.notifyViewDidDisappear();
        }
    }

    private View root() {
        return screen.get().getWindow().getDecorView();
    }

    /** The one grid on screen, once the pages have stopped moving. */
    private PullToRefreshGridView grid() {
        // Settling comes first because a pager page still scrolling can leave two grids partly in
        // the window, and find counts every grid with a visible part.
        settle(root());
        List<PullToRefreshGridView> grids = find(root(), PullToRefreshGridView.class);
        assertEquals(1, grids.size());
        return grids.get(0);
    }

    private static ListAdapter items(PullToRefreshGridView grid) {
        // The grid's adapter wraps the item adapter and adds rows such as the loading footer; the
        // wrapped adapter holds only the videos or players.
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    private static List<String> titles(PullToRefreshGridView grid) {
        List<String> titles = new ArrayList<>();
        // Gives an empty list while the grid shows players rather than videos, so waits on titles
        // keep polling.
        if (items(grid) instanceof VideoGridAdapter) {
            for (int i = 0; i < items(grid).getCount(); i++) {
                titles.add(((VideoModel) items(grid).getItem(i)).title);
            }
        }
        return titles;
    }

    private static List<String> serverFeed(String feedId) {
        List<String> titles = new ArrayList<>();
        String page = null;
        do {
            // Starts from a null page and follows next_page until the server gives none, so the
            // list holds every page in order.
            var answer = AvcConfigRecord.fetchVideoFeed(feedId, page).response;
            answer.video_list.forEach(v -> titles.add(v.title));
            page = answer.next_page;
        } while (page != null);
        return titles;
    }

    private void tap(String text) {
        // Waits for the text to be on screen, then looks the view up again to click it.
        waitUntil(text, () -> withText(root(), text) != null);
        withText(root(), text).performClick();
    }

    private List<String> feedTabs() {
        List<String> tabs = new ArrayList<>();
        for (SlidingTabLayout strip : find(root(), SlidingTabLayout.class)) {
            // The first child of each SlidingTabLayout is the strip of tab views, each read as a
            // TextView. With no strip on screen the list is empty, which the error test relies on.
            ViewGroup tabStrip = (ViewGroup) strip.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabs.add(((TextView) tabStrip.getChildAt(i)).getText().toString());
            }
        }
        return tabs;
    }

    /**
     * Opens the watch view on the trending feed. Its first page (4 videos) ends on screen, so the
     * grid asks for the next pages until the last.
     */
    private List<String> openTrending() {
        Activity game = startGame();
        // Fetched before the screen opens so the wait below knows the total count.
        List<String> trending = serverFeed("trending");
        screen = open(game, Norratia::showWatchView);
        // The grid asks for further pages as its end comes on screen, so the wait ends when its
        // titles count equals the server's total.
        waitUntil("all pages", () -> titles(grid()).size() == trending.size());
        return trending;
    }

    @Test
    public void watchViewShowsTheServersFeedsAsTabsAndPagesTheFirst() {
        List<String> trending = openTrending();
        PullToRefreshGridView grid = grid();
        assertEquals("VIDEOS", ((TextView) root().findViewById(getResourceId("id", "tab_videos"))).getText());
        assertEquals("PROFILE", ((TextView) root().findViewById(getResourceId("id", "tab_profile"))).getText());
        assertEquals(Arrays.asList("TRENDING", "RECENT", "MY FEED", "MY LIKES", "SPEEDRUNS"), feedTabs());
        assertEquals(trending, titles(grid));
        // The last page came: no loading footer is left below the videos (2 columns).
        assertEquals((trending.size() + 1) / 2 * 2, grid.getAdapter().getCount());
        // Scrolls back to the top so the picture shows the first videos.
        grid.setSelection(0);
        savePng(root(), "watch-trending");
    }

    @Test
    public void tabBarSwitchesTabsOpensSearchAndNotificationsAndBackFinishes() {
        screen = open(startGame(), Norratia::showWatchView);
        ViewPager pager = (ViewPager) root().findViewById(getResourceId("id", "pager"));
        // Pager page 1 is the profile. With no one signed in, it asks the player to sign in.
        tap("PROFILE");
        settle(root());
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(withText(root(), getStringResource("norratiaSignInToSeeProfile")));
        tap("VIDEOS");
        assertEquals(0, pager.getCurrentItem());
        tap("PROFILE");

        int container = getResourceId("id", "rootViewContainer");
        // Search and notifications replace the tabbed fragment in rootViewContainer, and back pops
        // each one to bring it back.
        root().findViewById(getResourceId("id", "tab_search")).performClick();
        advance(100);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(container) instanceof SearchFragment);
        screen.get().onBackPressed();
        advance(100);
        root().findViewById(getResourceId("id", "tab_notifications")).performClick();
        advance(100);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(container) instanceof NotificationListFragment);
        screen.get().onBackPressed();
        advance(100);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(container) instanceof TabbedFragment);
        // Back on the page it left.
        assertEquals(1, ((ViewPager) root().findViewById(getResourceId("id", "pager"))).getCurrentItem());
        tap("VIDEOS");
        settle(root());
        // The feed tabs are awaited again before leaving, since they may reappear only after the
        // videos page comes back.
        waitUntil("the feed tabs back", () -> feedTabs().contains("TRENDING"));

        root().findViewById(getResourceId("id", "tabbar_back")).performClick();
        // The tab bar's back button finishes the activity itself.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void feedListErrorOffersTryAgain() {
        // The intent is obtained first; only then is norratia.sdkHost changed, so the screen's own
        // request for the feed list fails.
        Intent intent = launch(startGame(), Norratia::showWatchView);
        System.setProperty("norratia.sdkHost", "127.0.0.1:1");
        screen = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        View error = root().findViewById(getResourceId("id", "feed_list_error"));
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(getStringResource("norratiaErrorGettingFeeds"),
                ((TextView) error.findViewById(getResourceId("id", "feed_list_error_message"))).getText().toString());
        assertTrue(feedTabs().isEmpty());
        savePng(root(), "watch-feeds-error");

        // The SDK is pointed back at the server before Try again, so the retry succeeds and the
        // error view is hidden.
        server.useForSdk();
        tap(getStringResource("norratiaTryAgain"));
        waitUntil("the feed tabs", () -> feedTabs().contains("TRENDING"));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void myFeedRecommendsPlayersUntilOneIsFollowedAndLikesFeedSaysNoneLiked() {
        Activity game = startGame();
        // A new player follows no one, so My Feed offers players to follow instead of videos.
        String me = signInNewPlayer().user.username;
        screen = open(game, Norratia::showWatchView);
        tap("MY FEED");
        // Leaving and coming back while the first page loads.
        screen.pause().resume();
        // The page switches its adapter to players, so the wait checks both the adapter type and
        // that it holds rows.
        waitUntil("recommended players", () -> items(grid()) instanceof UserListAdapter && items(grid()).getCount() > 0);
        assertNotNull(withText(root(), getStringResource("norratiaFollowSomePlayers")));
        // The most followed player comes first.
        UserModel first = (UserModel) items(grid()).getItem(0);
        assertEquals("speedqueen", first.username);
        savePng(root(), "watch-my-feed-recommended");

        FollowUnfollowButton follow = find(grid(), FollowUnfollowButton.class).get(0);
        // The count is read before the click so the row's new text can be expected at followers +
        // 1.
        int followers = first.followers_count;
        follow.performClick();
        // The server must record the follow before the button text changes to unfollow.
        waitUntil("the follow", () -> server.isFollowing(me, "speedqueen"));
        waitUntil("the button", () -> getStringResource("norratiaUnfollow").contentEquals(follow.getText()));
        // The row shows the new count.
        assertNotNull(withText(grid(), getPluralString("norratiaFollowers", followers + 1, followers + 1)));

        // The refresh asks the feed again, which now holds the followed player's videos instead of
        // recommendations.
        pullDown(grid());
        waitUntil("the followed player's videos", () -> !titles(grid()).isEmpty());
        assertEquals(Arrays.asList("Secret warp found", "Any% in 12 minutes"), titles(grid()));

        tap("MY LIKES");
        settle(root());
        // The new player has liked nothing, so the likes page shows its empty message.
        waitUntil("the empty likes message", () -> withText(root(), getStringResource("norratiaNoVideosLiked")) != null);
        savePng(root(), "watch-my-likes-empty");
    }

    @Test
    public void pullToRefreshShowsTheServersNewCounts() {
        openTrending();
        PullToRefreshGridView grid = grid();
        grid.setSelection(0);
        advance(1000);
        // setSelection(0) and a second of looper time bring the first video to the top before its
        // count is read.
        int before = ((VideoModel) items(grid).getItem(0)).view_count;
        // Someone watches the first video meanwhile.
        FeedApi.recordVideoView(((VideoModel) items(grid).getItem(0)).video_id);
        pullDown(grid);
        // The list is emptied at once and filled again from the server.
        assertTrue(titles(grid).isEmpty());
        // Both conditions are needed, since a refilled page may still carry the old count: a count
        // of 41 before must read 42.
        waitUntil("the refreshed page", () -> !titles(grid()).isEmpty() && ((VideoModel) items(grid()).getItem(0)).view_count == before + 1);
    }

    @Test
    public void feedKeepsItsVideosWhenTheActivityIsRecreated() {
        List<String> trending = openTrending();
        // recreate tears the activity down and builds it again from its saved state.
        screen.recreate();
        waitUntil("the feed tabs", () -> feedTabs().contains("TRENDING"));
        // One screen came back (not a second one over it), with the videos it held.
        assertEquals(1, find(root(), SlidingTabLayout.class).size());
        assertEquals(trending, titles(grid()));
        savePng(root(), "watch-recreated");

        // Pages the system re-creates keep their feed: recommended players stay, a refresh asks
        // the page's own feed.
        tap("MY FEED");
        waitUntil("recommended players", () -> items(grid()) instanceof UserListAdapter && items(grid()).getCount() > 0);
        screen.recreate();
        waitUntil("the feed tabs", () -> feedTabs().contains("TRENDING"));
        tap("MY FEED");
        // No wait here: the recommended players must be present as soon as the tab is shown, kept
        // across recreation.
        assertTrue(items(grid()) instanceof UserListAdapter && items(grid()).getCount() > 0);
        // A refresh on the re-created page asks its own feed again and still yields players.
        pullDown(grid());
        waitUntil("recommended players again", () -> items(grid()) instanceof UserListAdapter && items(grid()).getCount() > 0);
        tap("RECENT");
        // Refreshing Recent must give exactly the server's recent feed, page by page.
        pullDown(grid());
        waitUntil("the recent feed", () -> titles(grid()).equals(serverFeed("recent")));
    }

    @Test
    public void profileTabShowsTheSignedInPlayerWithSettings() {
        Activity game = startGame();
        // The sign-in is stored before the screen opens, so the profile tab carries the player's
        // name.
        signIn("player1", "secret123");
        screen = open(game, Norratia::showWatchView);
        // The profile tab is labelled with the signed-in username rather than PROFILE.
        tap("player1");
        waitUntil("own videos", () -> titles(grid()).size() == 2);
        assertEquals(Arrays.asList("Boss fight, no damage", "First clear of World 1"), titles(grid()));
        assertEquals(View.VISIBLE, root().findViewById(getResourceId("id", "profile_settings")).getVisibility());
        // A player's own profile shows settings and no follow button.
        assertNull(withText(root(), getStringResource("norratiaFollow")));
        savePng(root(), "watch-own-profile");
    }
}
