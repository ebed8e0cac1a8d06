/*
 * Robolectric tests of PullToRefreshGridView: how header and footer views take grid positions, and
 * when a downward pull fires the refresh listener. The @Before method gives the grid two columns,
 * five string items, a listener counting into refreshes and a max pull of 96, then sizes it
 * through layout(), which the tests call again after changing the adapter or the selection.
 */
package com.norratia.android.ui.views;

import static com.norratia.android.testsupport.WatchSupport.pullDown;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norratia.android.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The grid under every feed, profile and comment list: header rows and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshGridViewTest {
    PullToRefreshGridView grid;
    int refreshes;

    @Before
    public void grid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.setContext(activity);
        grid = new PullToRefreshGridView(activity, null);
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items(5)));
        grid.setPullToRefreshListener(view -> refreshes++);
        grid.setMaxPullDistance(96);
        activity.setContentView(grid);
        layout();
    }

    private static List<String> items(int count) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add("item" + i);
        }
        return items;
    }

    private void layout() {
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 470);
    }

    @Test
    public void headersAndFootersTakeWholeRowsOfGridPositions() {
        TextView header = new TextView(grid.getContext());
        grid.addHeaderView(header);
        grid.addFooterView(new TextView(grid.getContext()));
        // One header row (2 positions), 5 items filled up to 6, one footer row.
        assertEquals(10, grid.getAdapter().getCount());
        // One header spans both columns, so the first item sits at position 1 × 2 = 2.
        int first = grid.getHeaderViewCount() * grid.getNumColumns();
        assertEquals(2, first);
        assertEquals("item0", grid.getItemAtPosition(first));
        assertEquals("item4", grid.getItemAtPosition(first + 4));
        // Items fill positions 2 to 6, so 0 and 1 are the header row, 7 pads the row of item4, and
        // 8 and 9 are the footer row.
        for (int spacer : new int[] {0, 1, 7, 8, 9}) {
            assertNull(grid.getItemAtPosition(spacer));
            assertFalse(grid.getAdapter().isEnabled(spacer));
        }
        assertTrue(grid.getAdapter().isEnabled(first));
        // Removing the header shifts every item back by one whole row.
        grid.removeHeaderView(header);
        assertEquals("item0", grid.getItemAtPosition(0));
    }

    @Test
    public void pullRefreshesOnlyWhenRefreshableAtTheTopAndPulledAllTheWay() {
        // The grid starts not refreshable, so even a full pull is ignored here.
        pullDown(grid);
        assertEquals("not refreshable yet", 0, refreshes);
        grid.setRefreshable(true);
        long t = android.os.SystemClock.uptimeMillis();
        // A hand-built drag from y 5 to y 105, with every event stamped with the same time t, is
        // expected to fall short of a refresh.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 5, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, 105, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 105, 0));
        assertEquals("a short pull", 0, refreshes);
        pullDown(grid);
        assertEquals(1, refreshes);
        // Scrolled down, the same pull scrolls the grid instead.
        grid.setAdapter(new ArrayAdapter<>(grid.getContext(), android.R.layout.simple_list_item_1, items(60)));
        grid.setSelection(40);
        layout();
        pullDown(grid);
        assertEquals(1, refreshes);
    }
}
