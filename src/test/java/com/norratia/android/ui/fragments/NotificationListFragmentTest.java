/*
 * Robolectric tests of the notification list. Each test signs a user in through StandIn, adds
 * eight media files v1 to v8 to the server, opens the watch view from a started game, taps the
 * notifications tab and waits for the first page. The support helpers then read the rows, the
 * footer text, the badge count and the row colors. Tapping rows checks the screen or intent each
 * one opens, and the server is asked whether each notification was marked read. The activity
 * controller kept in c is finished and destroyed after every test, so no activity carries into the
 * next.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.click;
import static com.norratia.android.testsupport.AccountsSupport.current;
import static com.norratia.android.testsupport.AccountsSupport.shown;
import static com.norratia.android.testsupport.NotifSearchSupport.*;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.testsupport.NotifSearchSupport;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.views.PullToRefreshGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.util.CommonUtils;

/** The notification list opened from the watch screen's notifications button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationListFragmentTest extends NotifSearchSupport.PerTest {
    /**
     * Set by openNotifications and closed in tearDown; stays null for a test that fails before
     * opening, which is why tearDown checks it.
     */
    private ActivityController<NorratiaActivity> c;
    private NorratiaActivity a;

    @After
    public void tearDown() {
        if (c != null) {
            // The activity is marked finishing first and then driven through pause, stop and
            // destroy, so its lifecycle ends the way a real close does.
            c.get().finish(); c.pause().stop().destroy();
        }
    }

    /** Signs the user in, opens the watch screen and taps its notifications button. */
    private PullToRefreshGridView openNotifications(String username, String password) {
        StandIn.signIn(username, password);
        // The videos the notifications point to must exist as media on the server before the
        // screen opens.
        for (int i = 1; i <= 8; i++) {
            addMedia(server.baseUrl() + "/media/v" + i + ".mp4", 5000);
        }
        c = open(startGame(), Norratia::showWatchView);
        a = c.get();
        click(a, "tab_notifications");
        // The footer reads "loading" while a page is pending, so this wait ends only once the
        // first page has arrived and the fragment is showing.
        waitUntil("the first page", () -> shown(a, "NotificationListFragment") && !footer(list(a)).equals("loading"));
        return list(a);
    }

    private static boolean unread(View row) {
        // A row counts as unread only if two signals agree: a bold typeface and the unread
        // background color.
        TextView text = (TextView) row.findViewById(CommonUtils.getResourceId("id", "notificationRowText"));
        int color = ((ColorDrawable) row.getBackground()).getColor();
        boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
        // Fails the test if the signals disagree, for example a bold row drawn in the read color;
        // a null typeface counts as not bold.
        assertEquals(bold, color == CommonUtils.getColorResource("norratiaNotificationRowUnread"));
        return bold;
    }

    /** The texts of every text view under view, shown or not. */
    private static String texts(View view) {
        // Depth-first walk that writes each text view's text followed by "|", then its children in
        // order. For example, a group holding text views "A" and "B" gives "A|B|". A view that is
        // not a group skips the loop.
        String own = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            own += texts(((ViewGroup) view).getChildAt(i));
        }
        return own;
    }

    @Test
    public void tappingANotificationMarksItReadAndOpensItsVideos() throws Exception {
        PullToRefreshGridView list = openNotifications("player1", "secret123");
        // openNotifications waits only for the first page; the count reaches 7 only after the
        // second page is appended.
        waitUntil("both pages", () -> rows(list) == 7);
        png(a, "notifications");
        assertEquals("opening clears the badges", 0, badgeCount());
        assertEquals("speedqueen and blockbuilder posted new videos", ((TextView) row(list, 0).findViewById(
                CommonUtils.getResourceId("id", "notificationRowText"))).getText().toString());
        assertTrue(unread(row(list, 0)));
        assertFalse("n7 was read before", unread(row(list, 6)));

        // Row 0 is the unread notification whose videos open in video detail.
        tap(list, 0);
        // The wait covers both the screen change and the server recording n1 as read.
        waitUntil("the videos", () -> shown(a, "VideoDetailFragment") && server.isNotificationRead("n1"));
        VideoDetailFragment detail = (VideoDetailFragment) current(a);
        assertEquals(3, detail.videoList.size());
        assertEquals("v2", detail.videoList.get(0).video_id);
        // The media controller's text carries the title with a position counter, "1/3", for the
        // first of the three videos.
        assertTrue("several videos advance one by one", texts(detail.mediaController).contains("Any% in 12 minutes - 1/3"));
        png(a, "notification-videos");

        a.onBackPressed();
        waitUntil("the list again", () -> shown(a, "NotificationListFragment"));
        // The list is looked up again after going back. Row 0 is now drawn read while the count
        // stays at 7.
        assertFalse("the row shows it read", unread(row(list(a), 0)));
        assertEquals(7, rows(list(a)));
    }

    @Test
    public void eachActionTypeOpensItsTarget() {
        PullToRefreshGridView list = openNotifications("player1", "secret123");
        waitUntil("both pages", () -> rows(list) == 7);
        // Indexes match row positions. Row 0 is covered by the other test and row 4 opens a
        // browser, so both are null and skipped. Rows 1, 2, 3 and 5 each open the named screen.
        String[] screens = {null, "UserListFragment", "SingleUserFragment", "CreateProfileFragment", null, "WebFragment"};
        for (int i = 1; i < screens.length; i++) {
            if (screens[i] == null) {
                continue;
            }
            String screen = screens[i];
            // list(a) is fetched again on each pass because the test has just navigated back to
            // the list.
            tap(list(a), i);
            waitUntil(screen, () -> shown(a, screen));
            png(a, "notification-" + screen);
            a.onBackPressed();
            waitUntil("the list", () -> shown(a, "NotificationListFragment"));
        }
        // Row 4 starts an ACTION_VIEW intent for the tournament page instead of showing a
        // fragment.
        tap(list(a), 4);
        Intent browser = nextIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/pages/tournament", browser.getDataString());
        // Row 6 starts an intent with a market: URI for the game's store page.
        tap(list(a), 6);
        assertEquals("market://details?id=com.example.game", nextIntent().getDataString());
        // Every row tapped in this test, n2 to n7, must now be marked read on the server.
        for (String id : new String[] {"n2", "n3", "n4", "n5", "n6", "n7"}) {
            assertTrue(id, server.isNotificationRead(id));
        }
    }

    private Intent nextIntent() {
        // A one-element array lets the lambda hand out the intent it saw. getNextStartedActivity
        // removes the intent from the queue, so a second call would not return it.
        Intent[] started = new Intent[1];
        waitUntil("an activity", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void refreshReloadsAndClearsBadgesAndFootersTellEmptyAndError() throws Exception {
        // nightowl has no notifications, so the first page is empty and the footer shows the
        // no-notifications text.
        PullToRefreshGridView list = openNotifications("nightowl", "owl24680");
        assertEquals(0, rows(list));
        assertEquals(CommonUtils.getStringResource("norratiaNoNotifications"), footer(list));
        png(a, "notifications-empty");

        // Signing in as speedqueen switches accounts while the screen stays open. The badge count
        // of 1 is read before refreshing.
        StandIn.signIn("speedqueen", "racer456");
        assertEquals(1, badgeCount());
        pull(list);
        // After the pull, the list must show one row and the footer must become empty.
        waitUntil("speedqueen's notification", () -> rows(list(a)) == 1 && footer(list(a)).isEmpty());
        assertEquals("refreshing clears the badges", 0, badgeCount());

        // Clearing the shared preferences removes the stored sign-in, so the next refresh fails
        // and the footer shows the error text with no rows.
        Norratia.getSharedPreferences().edit().clear().commit();
        pull(list(a));
        waitUntil("the error", () -> footer(list(a)).equals(CommonUtils.getStringResource("norratiaErrorRetrievingNotificationList")));
        assertEquals(0, rows(list(a)));
        png(a, "notifications-error");
    }
}
