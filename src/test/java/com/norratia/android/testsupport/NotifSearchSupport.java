package com.norratia.android.testsupport;

import static com.norratia.android.testsupport.AccountsSupport.current;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.google.gson.JsonParser;
import com.norratia.android.server.request.UserVideoGetRequest;
import com.norratia.android.ui.views.PullToRefreshGridView;
import com.norratia.standin.StandInServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.apache.http.util.EntityUtils;

import app.util.CommonUtils;

/** Helpers of the notification, user list and search tests: the shown grid, its rows and footer. */
public final class NotifSearchSupport {
    private NotifSearchSupport() { }

    /**
     * A base for test classes with a fresh stand-in and SDK set-up for each test. The stand-in is
     * stopped after the test class's own @After, and then no resource may have been missing.
     */
    public abstract static class PerTest {
        /**
         * Replaced for every test by startServer.
         */
        protected StandInServer server;

        @Before
        public void startServer() {
            server = StandIn.start();
            StandIn.initSdk(RuntimeEnvironment.getApplication());
        }

        @After
        public void stopServer() {
            StandIn.stop();
            assertNoMissingResource();
        }
    }

    /** The grid (id list) of the fragment on top. */
    public static PullToRefreshGridView list(FragmentActivity a) {
        return (PullToRefreshGridView) current(a).getView().findViewById(CommonUtils.getResourceId("id", "list"));
    }

    /** The rows of the grid's own adapter. */
    public static int rows(PullToRefreshGridView g) {
        // The grid's adapter wraps the real one with header and footer cells, and only the wrapped
        // adapter counts data rows.
        return ((WrapperListAdapter) g.getAdapter()).getWrappedAdapter().getCount();
    }

    /** A row as the grid's adapter draws it. */
    public static View row(PullToRefreshGridView g, int position) {
        return g.getAdapter().getView(position, null, g);
    }

    /** The text of the last footer, "loading" for a spinner footer, "" for none. */
    public static String footer(PullToRefreshGridView g) {
        // Clamped to at least 1, so the divisions below work even when the grid reports no column
        // count.
        int cols = Math.max(1, g.getNumColumns());
        ListAdapter w = g.getAdapter();
        // The wrapper's count without a footer is the header rows plus the data rows rounded up to
        // whole rows, times the columns. With 2 columns, 1 header row and 5 rows that is (1 + 3) ×
        // 2 = 8, so a count of 10 means a footer row.
        if (w.getCount() == (g.getHeaderViewCount() + (rows(g) + cols - 1) / cols) * cols) {
            return "";
        }
        // The footer row's first cell is at count − cols, and its first child tells a text footer
        // from a spinner.
        View v = ((ViewGroup) w.getView(w.getCount() - cols, null, g)).getChildAt(0);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "loading";
    }

    /** Taps the row at position, counted in the grid's own adapter (after any header rows). */
    public static void tap(PullToRefreshGridView g, int row) {
        // Header rows take whole grid rows, so with 1 header row and 2 columns data row 3 is
        // adapter position 5.
        int position = row + g.getHeaderViewCount() * g.getNumColumns();
        // getChildAt counts only views on screen, so the tapped row must be visible.
        g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, g.getAdapter().getItemId(position));
    }

    /** A finger pulls the grid down far and lets go. */
    public static void pull(PullToRefreshGridView g) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp, taking the finger from y 5 to y 3000 at x 50.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 3000, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 3000, 0));
    }

    /** The signed-in user's badge count at the stand-in. */
    public static int badgeCount() throws Exception {
        // The request is sent outside the app's own tasks, and response.badge_count is read from
        // the body.
        String body = EntityUtils.toString(new DefaultHttpClient().execute(new UserVideoGetRequest()).getEntity());
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("response").get("badge_count").getAsInt();
    }

    /** Fails if a resource was looked up by a name the build does not have. */
    public static void assertNoMissingResource() {
        // Each matching log line fails the test with its own text as the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("No resource with name"));
        }
    }

    public static void png(FragmentActivity a, String name) {
        WatchSupport.savePng(a.getWindow().getDecorView(), "notifsearch-" + name);
    }
}
