/*
 * Drives the user list reached from a notification that names several players. Each test goes
 * through openUsers, which signs in, opens the watch view, switches to the notifications tab and
 * taps the second row. It then waits until five users are listed and the footer is empty. The row
 * helpers find a user by the username text and read views inside that row, so they work only while
 * that username is on screen. The tests change follows on the server and the client's shared
 * preferences, and tearDown closes the activity the test opened.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.click;
import static com.norratia.android.testsupport.AccountsSupport.current;
import static com.norratia.android.testsupport.AccountsSupport.dialogAfter;
import static com.norratia.android.testsupport.AccountsSupport.shown;
import static com.norratia.android.testsupport.AccountsSupport.title;
import static com.norratia.android.testsupport.NotifSearchSupport.*;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;

import android.view.View;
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

/** The users of a notification naming several, opened from the notification list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserListFragmentTest extends NotifSearchSupport.PerTest {
    /**
     * Assigned only in openUsers, so it stays null when a test fails before the activity opens.
     */
    private ActivityController<NorratiaActivity> c;
    private NorratiaActivity a;

    @After
    public void tearDown() {
        // Skips the shutdown when no activity was ever opened.
        if (c != null) {
            c.get().finish(); c.pause().stop().destroy();
        }
    }

    /** player1 opens the notifications and taps "5 players liked your videos". */
    private void openUsers() {
        StandIn.signIn("player1", "secret123");
        c = open(startGame(), Norratia::showWatchView);
        a = c.get();
        click(a, "tab_notifications");
        // At least two rows, so that index 1, tapped next, exists.
        waitUntil("the notifications", () -> shown(a, "NotificationListFragment") && rows(list(a)) >= 2);
        tap(list(a), 1);
        // Five rows, an empty footer and the row of the user named last must all hold together. A
        // count alone could match while a page is still loading.
        waitUntil("both pages of users", () -> shown(a, "UserListFragment") && rows(list(a)) == 5 && footer(list(a)).isEmpty()
                && withText(list(a), "retrogamer") != null);
    }

    /** The part of username's row on screen with the given id. */
    private <T extends View> T inRow(String username, String id) {
        // The username's TextView sits two levels below its row, so climbing two parents reaches
        // the row. withText returns null for a user not on screen, and this line then throws.
        View row = (View) withText(list(a), username).getParent().getParent();
        // Unchecked cast: the caller's expected type must match the view with that id.
        return (T) row.findViewById(CommonUtils.getResourceId("id", id));
    }

    private String followers(String username) {
        return ((TextView) inRow(username, "userRowFollowers")).getText().toString();
    }

    /**
     * Builds the label the way the app does, passing the count both to choose the plural form and
     * as the format argument. For example, 3 gives the plural form for three, with 3 in the text.
     */
    private static String followers(int count) {
        return CommonUtils.getPluralString("norratiaFollowers", count, count);
    }

    @Test
    public void followAndUnfollowChangeTheCounts() {
        openUsers();
        assertEquals("Players who liked your videos", ((TextView) current(a).getView().findViewById(
                CommonUtils.getResourceId("id", "header_text"))).getText().toString());
        png(a, "users");
        // Before any click, blockbuilder shows two followers, and speedqueen, already followed,
        // offers Unfollow.
        assertEquals(followers(2), followers("blockbuilder"));
        assertEquals(CommonUtils.getStringResource("norratiaUnfollow"), ((TextView) inRow("speedqueen", "userRowFollowUnfollow")).getText());

        inRow("blockbuilder", "userRowFollowUnfollow").performClick();
        // Waits for both the server's follow and the row's count moving from 2 to 3, since either
        // can be seen before the other.
        waitUntil("the follow", () -> server.isFollowing("player1", "blockbuilder") && followers(3).equals(followers("blockbuilder")));
        assertEquals(CommonUtils.getStringResource("norratiaUnfollow"), ((TextView) inRow("blockbuilder", "userRowFollowUnfollow")).getText());
        inRow("speedqueen", "userRowFollowUnfollow").performClick();
        // Unfollowing brings speedqueen's row to two followers and turns the button back to
        // Follow.
        waitUntil("the unfollow", () -> !server.isFollowing("player1", "speedqueen") && followers(2).equals(followers("speedqueen")));
        assertEquals(CommonUtils.getStringResource("norratiaFollow"), ((TextView) inRow("speedqueen", "userRowFollowUnfollow")).getText());
    }

    @Test
    public void refreshLoadsEachUserOnceAndFailuresAreShown() throws Exception {
        openUsers();
        pull(list(a));
        waitUntil("the users again", () -> rows(list(a)) >= 5 && footer(list(a)).isEmpty());
        // Gives any extra page request set off by the refresh time to start. The next wait and the
        // exact count of 5 then catch users loaded twice.
        Thread.sleep(500);
        waitUntil("any further page", () -> footer(list(a)).isEmpty());
        assertEquals(5, rows(list(a)));

        // With the preferences cleared, the follow below fails: a dialog titled with the follow
        // error appears and the server records no follow.
        Norratia.getSharedPreferences().edit().clear().commit();
        View follow = inRow("nightowl", "userRowFollowUnfollow");
        assertEquals(CommonUtils.getStringResource("norratiaErrorFollow"), title(dialogAfter(follow::performClick)));
        assertFalse(server.isFollowing("player1", "nightowl"));

        // After the clear the refresh fails. The footer shows the list error, and the list keeps
        // only the four users the notification itself named, not the five loaded before.
        pull(list(a));
        waitUntil("the error", () -> footer(list(a)).equals(CommonUtils.getStringResource("norratiaErrorRetrievingUserList")));
        assertEquals("the users the notification named", 4, rows(list(a)));
        png(a, "users-error");
    }
}
