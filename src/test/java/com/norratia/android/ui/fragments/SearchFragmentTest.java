/*
 * Robolectric tests of the search screen, reached from the watch screen's search tab, from a tag
 * on video detail, and through Norratia.showVideosWithMetadata. Before each test, eight media
 * files v1 to v8 are added. Each test then opens the activity, searches, and polls results until
 * the expected ids arrive in the expected order. Norratia.setMode with FILTERS_MODE makes the
 * filter panel appear; tearDown sets the mode back to 0 and closes the activity so neither leaks
 * into the next test. One test also builds an SdkPostRequest directly to check how tags and typed
 * metadata are written as JSON.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.click;
import static com.norratia.android.testsupport.AccountsSupport.current;
import static com.norratia.android.testsupport.AccountsSupport.shown;
import static com.norratia.android.testsupport.AccountsSupport.view;
import static com.norratia.android.testsupport.NotifSearchSupport.*;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.NorratiaTag;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.request.SdkPostRequest;
import com.norratia.android.testsupport.NotifSearchSupport;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.NorratiaActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.util.CommonUtils;

/** The search screen from the watch screen's search, a tag on video detail and the metadata call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchFragmentTest extends NotifSearchSupport.PerTest {
    /** The value of setMode for which the screen shows its sort and tag filters. */
    private static final long FILTERS_MODE = 382815495L;
    /**
     * Set by show or built from a launch intent, and closed in tearDown.
     */
    private ActivityController<NorratiaActivity> c;
    private NorratiaActivity a;

    @Before
    public void addVideos() {
        for (int i = 1; i <= 8; i++) {
            addMedia(server.baseUrl() + "/media/v" + i + ".mp4", 5000);
        }
    }

    @After
    public void tearDown() {
        // The mode is reset before closing, whether or not the test set it.
        Norratia.setMode(0);
        if (c != null) {
            c.get().finish(); c.pause().stop().destroy();
        }
    }

    private void show(Activity game, Runnable call) {
        // Stores the controller and its activity so that results, tags, search and tearDown can
        // reach them.
        c = open(game, call);
        a = c.get();
    }

    /** The ids of the results once a page has come, or null while one is loading. */
    private String results() {
        SearchFragment f = (SearchFragment) current(a);
        // Returns null while the fragment or its view is missing or a page is loading. The wait
        // then keeps polling instead of matching a partial list.
        if (f == null || f.getView() == null || f.loading) {
            return null;
        }
        // Ids are joined by single spaces in display order. An empty list gives "", which lets
        // waitForResults("") tell no results apart from still loading.
        return f.videos.stream().map(v -> v.video_id).collect(Collectors.joining(" "));
    }

    private void waitForResults(String ids) {
        // ids is never null, so a null from results() never matches and the wait continues.
        waitUntil("results " + ids, () -> ids.equals(results()));
    }

    /** The tags of the filter panel, a checked one marked with a star. */
    private String tags() {
        // For example, a panel with boss checked and world1 unchecked gives "boss* world1".
        return find(view(a, "tagCloud"), ToggleButton.class).stream()
                .map(t -> t.getText() + (t.isChecked() ? "*" : "")).collect(Collectors.joining(" "));
    }

    private void search(String query) {
        EditText box = view(a, "query_edit_text");
        // The query runs only on the editor's search action, so setting the text alone does not
        // start a search.
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aQueryTypedOnTheWatchScreensSearchFindsVideosAndATapOpensOne() {
        show(startGame(), Norratia::showWatchView);
        click(a, "tab_search");
        waitUntil("the search screen", () -> shown(a, "SearchFragment"));
        // Without FILTERS_MODE, both the filter panel and the close button stay hidden.
        assertEquals(View.GONE, view(a, "sortFilterView").getVisibility());
        assertEquals(View.GONE, view(a, "header_close").getVisibility());
        search("speedrun");
        // The ids must arrive in exactly this order, which is the order of the rows.
        waitForResults("v2 v6 v1");
        png(a, "search");

        // Row 1 is v6. Video detail then opens with only that video, not the whole result list.
        tap(list(a), 1);
        waitUntil("the video", () -> shown(a, "VideoDetailFragment"));
        List<VideoModel> shown = ((VideoDetailFragment) current(a)).videoList;
        assertEquals("v6", shown.get(0).video_id);
        assertEquals(1, shown.size());
    }

    @Test
    public void aTagOnVideoDetailSearchesItAndSortAndTagFiltersNarrowIt() {
        // Filters mode is set before the activity opens, so the search screen shows the sort and
        // tag panel.
        Norratia.setMode(FILTERS_MODE);
        show(startGame(), Norratia::showWatchView);
        click(a, "tab_search");
        waitUntil("the search screen", () -> shown(a, "SearchFragment"));
        search("castle skip");
        waitForResults("v2");
        tap(list(a), 0);
        // The wait also requires a view with the text "speedrun", since the tag is clicked next.
        waitUntil("the video's tags", () -> shown(a, "VideoDetailFragment") && withText(a.getWindow().getDecorView(), "speedrun") != null);
        withText(a.getWindow().getDecorView(), "speedrun").performClick();
        waitUntil("the tag's search", () -> shown(a, "SearchFragment"));
        waitForResults("v2 v6 v1");
        waitUntil("the tags", () -> "boss world1 world3".equals(tags()));
        Spinner sort = view(a, "sortSpinner");
        // The tag search opens sorted by TRENDING. The spinner position equals the enum ordinal.
        assertEquals(NorratiaSortModel.TRENDING.ordinal(), sort.getSelectedItemPosition());
        png(a, "search-tag");
        View cell = withText(list(a), "Any% in 12 minutes");
        // Walks up from the title text to the grid's direct child, whose top is the cell's
        // position within the grid.
        while (cell.getParent() != list(a)) {
            cell = (View) cell.getParent();
        }
        assertTrue("the results start below the filter panel", cell.getTop() >= view(a, "sortFilterView").getBottom());

        // Choosing RECENT reorders the same three results to v6 v2 v1.
        sort.setSelection(NorratiaSortModel.RECENT.ordinal());
        waitForResults("v6 v2 v1");
        // Checking boss narrows the results to v6. The panel then shows only boss, marked checked.
        withText(view(a, "tagCloud"), "boss").performClick();
        waitForResults("v6");
        waitUntil("the tags", () -> "boss*".equals(tags()));
        png(a, "search-tag-filtered");
        // Unchecking boss restores the three results in RECENT order.
        withText(view(a, "tagCloud"), "boss").performClick();
        waitForResults("v6 v2 v1");
    }

    @Test
    public void theMetadataCallShowsTheMatchingVideosUnderItsTitleAndSort() {
        Norratia.setMode(FILTERS_MODE);
        Activity game = startGame();
        // launch returns the intent the call would start. The activity is then built from that
        // intent, so its extras can be checked first.
        Intent intent = launch(game, () -> Norratia.showVideosWithMetadata(
                Arrays.<NorratiaMetadata>asList(new NorratiaTag("build")), "Castle builds", NorratiaSortModel.RECENT));
        assertEquals(NorratiaActivity.METADATA_MODE, intent.getIntExtra("mode", -1));
        c = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        a = c.get();
        // The build tag with RECENT sort yields v5 then v4.
        waitForResults("v5 v4");
        assertEquals("Castle builds", ((TextView) view(a, "header_text")).getText().toString());
        // In metadata mode the query box and back button are hidden, and the header shows the
        // given title.
        assertEquals(View.GONE, view(a, "query_edit_text").getVisibility());
        assertEquals(View.GONE, view(a, "header_back").getVisibility());
        assertEquals(NorratiaSortModel.RECENT.ordinal(), ((Spinner) view(a, "sortSpinner")).getSelectedItemPosition());
        // build is checked because it was passed in as a tag; creative is offered unchecked.
        waitUntil("the tags", () -> "build* creative".equals(tags()));
        png(a, "search-metadata");

        click(a, "header_close");
        // The close button finishes the whole activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void tagsLeaveTheMetadataAndFiltersAreSentTyped() throws Exception {
        Activity game = startGame();
        // The duplicate speedrun tag and the empty title test how the screen splits and
        // deduplicates its input.
        show(game, () -> Norratia.showVideosWithMetadata(Arrays.asList(new NorratiaTag("speedrun"),
                new NorratiaMetadata("level", "3", "INTEGER"), new NorratiaTag("speedrun")), "", NorratiaSortModel.TRENDING));
        waitForResults("v2");
        SearchFragment f = (SearchFragment) current(a);
        // Non-tag metadata goes to f.metadata, so only level remains there.
        assertEquals(Arrays.asList("level"), f.metadata.stream().map(NorratiaMetadata::getKey).collect(Collectors.toList()));
        // Tags go to selectedTags, and the duplicate speedrun appears once.
        assertEquals(Arrays.asList("speedrun"), Arrays.asList(f.selectedTags.toArray()));
        assertEquals("no title shows the header image", View.VISIBLE, view(a, "norratia_header").getVisibility());

        // The request is built with a null first argument and the query "run". Its entity body is
        // parsed as JSON.
        JsonObject body = JsonParser.parseString(EntityUtils.toString(new SdkPostRequest(null, "run", NorratiaSortModel.MOST_LIKED,
                Arrays.asList(new NorratiaTag("speedrun"), new NorratiaMetadata("level", "3", "INTEGER"),
                        new NorratiaMetadata("score", "8750.5", "DOUBLE"))).getEntity())).getAsJsonObject();
        assertEquals("MOST_LIKED", body.get("sort").getAsString());
        // The request asks for a tags facet of size 30.
        assertEquals("[{\"type\":\"STRING\",\"size\":30,\"key\":\"tags\"}]", body.get("facets").toString());
        // Each filter keeps its declared type. The tag becomes a STRING filter on key tags, the
        // INTEGER value is written as the number 3, and the DOUBLE value as 8750.5, all with
        // operator EQ.
        assertEquals("[{\"type\":\"STRING\",\"operator\":\"EQ\",\"key\":\"tags\",\"value\":\"speedrun\"},"
                + "{\"type\":\"INTEGER\",\"operator\":\"EQ\",\"key\":\"level\",\"value\":3},"
                + "{\"type\":\"DOUBLE\",\"operator\":\"EQ\",\"key\":\"score\",\"value\":8750.5}]", body.get("filters").toString());
    }

    @Test
    public void pagesEndWithTheLastAndFootersTellNoResultsAndErrors() {
        show(startGame(), Norratia::showWatchView);
        click(a, "tab_search");
        waitUntil("the search screen", () -> shown(a, "SearchFragment"));
        // An empty query matches every video.
        search("");
        // the first page of 4 fills the screen's end, so the second follows and is the last
        waitForResults("v2 v3 v4 v6 v5 v1 v8");
        // After the last page, reachedEnd is set and the footer is empty.
        assertTrue(((SearchFragment) current(a)).reachedEnd);
        assertEquals("", footer(list(a)));

        search("nothing like this");
        waitForResults("");
        // A query with no matches gives an empty list and the no-results footer.
        assertEquals(CommonUtils.getStringResource("norratiaNoSearchResults"), footer(list(a)));
        png(a, "search-none");

        // Once StandIn.stop runs, the next search fails with the feed-error footer and no rows.
        StandIn.stop();
        search("speedrun");
        waitUntil("the error", () -> footer(list(a)).equals(CommonUtils.getStringResource("norratiaErrorRetrievingFeed")));
        assertEquals(0, rows(list(a)));
        png(a, "search-error");
    }
}
