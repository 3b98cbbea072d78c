/*
 * These tests drive Home's list screens against the test server, which is started before each
 * test. For each list they check that the server's rows appear in order and that tapping a row's
 * picture or icon starts the right viewer with a file URL. They also check that a stale cached
 * file is shown and then refetched, and that the cached list still loads once the server is
 * stopped. The helpers build on each other: home reaches a bottom-navigation tab, page and albums
 * switch tabs and return the fragment, rows lays a list out and reads its titles, and loaded,
 * click and refetched are built on rows.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Holds the intent that starts Home, captured by the first home call so that later calls
     * reopen Home without signing in again. JUnit makes a new instance for each test, so each test
     * signs in once.
     */
    private Intent homeIntent;

    @Before public void server() { TestSupport.startServer(); }

    /**
     * On the first call it signs in, opens Dashboard, clicks the first view whose text contains
     * "Home" and keeps the intent that click started. Every call then opens a fresh Home from that
     * intent, clicks the given bottom-navigation item and returns the Home.
     */
    private Home home(int item) throws Exception {
        if (homeIntent == null) {
            Dashboard d = (Dashboard) TestSupport.open(TestSupport.signIn("parent.raza", "raza123"));
            ArrayList<View> found = new ArrayList<>();
            // found.get(0) takes the first match in view order; if nothing matches it throws
            // IndexOutOfBoundsException.
            d.getWindow().getDecorView().findViewsWithText(found, "Home", View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            homeIntent = shadowOf(d).getNextStartedActivity();
        }
        Home h = (Home) TestSupport.open(homeIntent);
        // Waits until Home has shown its first fragment, so the navigation click below happens
        // after that setup and not during it.
        TestSupport.waitFor(() -> h.getCurrentFragment().equals("Dashboard"));
        h.bottomNavigation.findViewById(item).performClick();
        // Runs the work the click posted to the main looper, so the chosen tab's views exist when
        // callers look them up.
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    /**
     * Clicks the tab on HomeDashboard's tab layout and returns the fragment that the pager adapter
     * holds at the same index, so the adapter's order must match the tab order. The tests treat
     * index 1 as HomeGallery and index 2 as HomeNewsfeed.
     */
    private static Object page(Home h, int tab) {
        HomeDashboard d = (HomeDashboard) h.getSupportFragmentManager().findFragmentByTag("Dashboard");
        d.tabLayout.getTabAt(tab).view.performClick();
        return ((HomeDashboard.FragmentTabsAdapter) d.viewPager.getAdapter()).alFragments.get(tab);
    }

    /**
     * Works like page, but on HomeGallery's tabs; the tests use index 0 for photo albums and index
     * 1 for video albums.
     */
    private static HomeAlbums albums(HomeGallery g, int tab) {
        g.tabLayout.getTabAt(tab).view.performClick();
        return (HomeAlbums) ((HomeGallery.TabPagerAdapter) g.viewPager.getAdapter()).fragments.get(tab);
    }

    /**
     * Forces a measure and layout at 480 by 20000 pixels so that the list binds a row for every
     * entry, not just those fitting a phone screen. It returns each bound row's tvTitle text,
     * using "" for a row without one, such as a placeholder. Every call lays the list out again.
     */
    private static List<String> rows(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) rows.add(((ViewGroup) list).getChildAt(i));
        // Sorts rows by screen position rather than child order, top to bottom and then left to
        // right for grids; for example, children at (240,0), (0,0) and (0,300) read as (0,0),
        // (240,0), (0,300).
        rows.sort(Comparator.comparingDouble(View::getY).thenComparingDouble(View::getX));
        List<String> titles = new ArrayList<>();
        for (View row : rows) {
            TextView title = row.findViewById(R.id.tvTitle);
            titles.add(title == null ? "" : title.getText().toString());
        }
        return titles;
    }

    /**
     * Waits until at least one row is bound, then reads the titles again. A list showing only a
     * placeholder counts as loaded, with the title "".
     */
    private static List<String> loaded(View list) {
        TestSupport.waitFor(() -> !rows(list).isEmpty());
        return rows(list);
    }

    /**
     * Lays the list out first so that rows are bound. It then clicks the view with the given id
     * inside every row whose title equals the given title exactly, and returns the activity the
     * screen started next. That is null when no row matched or the row lacks the view, which the
     * exams test relies on.
     */
    private static Intent click(Activity screen, View list, String title, int id) {
        rows(list);
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            TextView t = row.findViewById(R.id.tvTitle);
            if (t != null && title.contentEquals(t.getText()) && row.findViewById(id) != null) row.findViewById(id).performClick();
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Checks the started screen's class and that the extra is server.url() followed directly by
     * "files/" and the name, for example server.url() + "files/circular.pdf".
     */
    private static void opens(Intent intent, Class<?> screen, String extra, String file) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(TestSupport.server.url() + "files/" + file, intent.getStringExtra(extra));
    }

    // A stale cache is shown, then refetched: the list ends as the server has it, from a cache
    // holding its top entry and one since deleted, and from an empty one (the placeholder)
    private static void refetched(Callable<View> open, String file, List<String> titles) throws Exception {
        // The application context is used both to read and to rewrite the list's cache file
        // through Common.
        Context c = RuntimeEnvironment.getApplication();
        // The file must hold a JSON array that includes an entry whose Title equals the first
        // expected title; that entry is copied below into the stale cache.
        JSONArray all = new JSONArray(Common.readFile(c, file));
        JSONObject top = null;
        // If several entries share that title, the last one found is kept.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("Title").equals(titles.get(0))) top = all.getJSONObject(i);
        // Writes two caches in turn: first the top entry plus a copy of it with Id 1 and Title
        // "Deleted", then an empty array. The copy is parsed from top.toString(), so changing it
        // leaves top as it was.
        for (String cache : List.of(new JSONArray().put(top).put(new JSONObject(top.toString()).put("Id", 1).put("Title", "Deleted")).toString(), "[]")) {
            Common.writeFile(c, file, cache);
            // Dates the file 1000 ms after the epoch so that the cache looks old and the list,
            // once opened, fetches again.
            new File(c.getFilesDir(), file).setLastModified(1000);
            // Opens a new screen, which shows the cache just written, and returns its list view.
            View list = open.call();
            // If waitFor times out, the catch asserts again with assertEquals so the failure shows
            // the expected and actual titles.
            try { TestSupport.waitFor(() -> rows(list).equals(titles)); } catch (AssertionError e) { assertEquals(titles, rows(list)); }
        }
    }

    /**
     * Runs the shared checks for one bottom-navigation list: its rows, an optional picture tap, a
     * PDF icon tap, the stale-cache refetch, and a reload from cache with the server stopped.
     */
    private void listTab(int item, int list, List<String> titles, String pictureRow, String picture, String fileRow, String file) throws Exception {
        Home h = home(item);
        assertEquals(titles, loaded(h.findViewById(list)));
        // A null pictureRow skips the picture check; the exams list passes null.
        if (pictureRow != null) opens(click(h, h.findViewById(list), pictureRow, R.id.ivPicture), PictureViewer.class, "Picture", picture);
        opens(click(h, h.findViewById(list), fileRow, R.id.ivIcon), PdfViewer.class, "URL", file);
        // The cache file name comes from the list's resource name: rvOverview loses its first two
        // letters to become Overview, then lowercases to overview.json.
        refetched(() -> home(item).findViewById(list), RuntimeEnvironment.getApplication().getResources().getResourceEntryName(list).substring(2).toLowerCase() + ".json", titles);
        // With the server down, the new Home below can only fill its list from the cache that the
        // refetch left.
        TestSupport.server.stop();
        Home again = home(item);
        assertEquals(titles, loaded(again.findViewById(list)));
    }

    // Overview: list, picture, PDF, cache
    @Test public void overview() throws Exception {
        listTab(R.id.iOverview, R.id.rvOverview, List.of("Week of 7 December", "Week of 30 November", "Week of 23 November"),
                "Week of 7 December", "overview.png", "Week of 30 November", "circular.pdf");
    }

    // Notices: list, picture, PDF, cache
    @Test public void notices() throws Exception {
        listTab(R.id.iNotices, R.id.rvNotices, List.of("Winter vacation", "Fee reminder", "Parent-teacher meeting", "Uniform check"),
                "Winter vacation", "notice.png", "Fee reminder", "circular.pdf");
    }

    // Events: list, picture, PDF, cache
    @Test public void events() throws Exception {
        listTab(R.id.iEvents, R.id.rvEvents, List.of("Sports day", "Science fair", "Book week"),
                "Sports day", "event.png", "Science fair", "circular.pdf");
    }

    // Homework: list, picture, PDF, cache
    @Test public void homework() throws Exception {
        listTab(R.id.iHomework, R.id.rvHomework, List.of("Mathematics", "English", "Science", "Urdu"),
                "Mathematics", "homework.png", "English", "worksheet.pdf");
    }

    // Exam Results: newest on top (issue 8), report card PDF, cache
    @Test public void exams() throws Exception {
        // Exam rows have no picture check, so null is passed for both the picture row and the
        // picture file.
        listTab(R.id.iExams, R.id.rvExams, List.of("Class test", "Mid-term examination", "First monthly test"),
                null, null, "Mid-term examination", "report-ali.pdf");
        // An exam without a report card offers none to open
        Home h = home(R.id.iExams);
        loaded(h.findViewById(R.id.rvExams));
        assertNull(click(h, h.findViewById(R.id.rvExams), "First monthly test", R.id.ivIcon));
    }

    // Newsfeed: a feed indexed from 0 shows all its posts (issue 8), a post's detail and picture, cache
    @Test public void newsfeed() throws Exception {
        // The newsfeed is the dashboard pager's page 2, reached from the Overview item.
        Home h = home(R.id.iOverview);
        View list = ((HomeNewsfeed) page(h, 2)).rvActivities;
        List<String> posts = List.of("Welcome back", "Prize day", "Science fair photos");
        assertEquals(posts, loaded(list));
        // In the newsfeed, clicking the title view itself opens the post's detail screen.
        HomeNewsfeedDetail post = (HomeNewsfeedDetail) TestSupport.open(click(h, list, "Prize day", R.id.tvTitle));
        assertEquals("Prize day", ((TextView) post.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("28 Nov 2026 11:30 AM", ((TextView) post.findViewById(R.id.tvDateTime)).getText().toString());
        ViewGroup pictures = post.findViewById(R.id.llAttachments);
        // The post carries two attachments; clicking the second one must open PictureViewer on
        // post2.png.
        assertEquals(2, pictures.getChildCount());
        pictures.getChildAt(1).findViewById(R.id.ivPicture).performClick();
        opens(shadowOf(post).getNextStartedActivity(), PictureViewer.class, "Picture", "post2.png");
        // Each refetch round reopens Home and takes the newsfeed page again, so it reads the list
        // of a fresh screen.
        refetched(() -> ((HomeNewsfeed) page(home(R.id.iOverview), 2)).rvActivities, "newsfeed.json", posts);
        TestSupport.server.stop();
        assertEquals(posts, loaded(((HomeNewsfeed) page(home(R.id.iOverview), 2)).rvActivities));
    }

    // Gallery: Photos and Videos albums, cache
    @Test public void gallery() throws Exception {
        // Page 1 of the dashboard pager is the gallery; its tab 0 lists photo albums and tab 1
        // lists video albums.
        HomeGallery g = (HomeGallery) page(home(R.id.iOverview), 1);
        assertEquals(List.of("Sports day", "Science fair"), loaded(albums(g, 0).rvAlbums));
        assertEquals(List.of("School assembly", "Annual show"), loaded(albums(g, 1).rvAlbums));
        // Only the photo albums' cache is made stale and refetched; the video albums' cache is
        // checked after the server stops.
        refetched(() -> albums((HomeGallery) page(home(R.id.iOverview), 1), 0).rvAlbums, "photo-albums.json", List.of("Sports day", "Science fair"));
        TestSupport.server.stop();
        g = (HomeGallery) page(home(R.id.iOverview), 1);
        assertEquals(List.of("Sports day", "Science fair"), loaded(albums(g, 0).rvAlbums));
        assertEquals(List.of("School assembly", "Annual show"), loaded(albums(g, 1).rvAlbums));
    }

    // An album's items: photos open PictureViewer, videos VideoPlayer; cache
    @Test public void albumItems() throws Exception {
        Home h = home(R.id.iOverview);
        HomeGallery g = (HomeGallery) page(h, 1);
        HomeAlbums photos = albums(g, 0), videos = albums(g, 1);
        loaded(photos.rvAlbums);
        // Clicking an album's picture starts HomeAlbumItems; the intent is kept so the same album
        // can be reopened later.
        Intent album = click(h, photos.rvAlbums, "Sports day", R.id.ivPicture);
        HomeAlbumItems items = (HomeAlbumItems) TestSupport.open(album);
        assertEquals(List.of("Relay race", "Long jump", "Prize table"), loaded(items.rvItems));
        opens(click(items, items.rvItems, "Long jump", R.id.ivPicture), PictureViewer.class, "Picture", "photo2.png");
        // Each refetch round opens the same album again from the kept intent, and the album's
        // items cache file is rewritten first.
        refetched(() -> ((HomeAlbumItems) TestSupport.open(album)).rvItems, "photo-album-items-1104.json", List.of("Relay race", "Long jump", "Prize table"));
        loaded(videos.rvAlbums);
        // The video album is opened from the first Home, whose video tab was loaded above.
        items = (HomeAlbumItems) TestSupport.open(click(h, videos.rvAlbums, "School assembly", R.id.ivPicture));
        assertEquals(List.of("Morning song", "Principal's message"), loaded(items.rvItems));
        opens(click(items, items.rvItems, "Morning song", R.id.ivPicture), VideoPlayer.class, "Video", "clip.mp4");
        TestSupport.server.stop();
        // With the server stopped, the photo album's items must come back from the cache the
        // refetch left.
        assertEquals(List.of("Relay race", "Long jump", "Prize table"), loaded(((HomeAlbumItems) TestSupport.open(album)).rvItems));
    }

    // Issue 25: stale lists whose loads end after Home has closed still start their silent fetches
    @Test public void staleLoadsEndingAfterHomeCloses() throws Exception {
        // This call only captures homeIntent for the controller below; the Home it opens plays no
        // further part.
        home(R.id.iOverview);
        // Empties and back-dates the caches of the four lists, so each one finds a stale cache
        // when opened.
        for (String list : List.of("notices", "events", "homework", "exams")) {
            Common.writeFile(RuntimeEnvironment.getApplication(), list + ".json", "[]");
            new File(RuntimeEnvironment.getApplication().getFilesDir(), list + ".json").setLastModified(1000);
        }
        List<Runnable> held = new ArrayList<>();
        // From here, AsyncTasks are queued in held instead of running, which lets the test end
        // each load after Home has closed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, homeIntent).setup();
        // Idles before each click so that the previous tab is set up before the next item is
        // chosen.
        for (int item : new int[] {R.id.iNotices, R.id.iEvents, R.id.iHomework, R.id.iExams}) {
            shadowOf(Looper.getMainLooper()).idle();
            controller.get().bottomNavigation.findViewById(item).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Home is destroyed while every load is still queued.
        controller.pause().stop().destroy();
        int loads = held.size();
        // Iterates over a copy because running a load can add the fetch it starts to held, which
        // would break iteration over held itself.
        for (Runnable load : new ArrayList<>(held)) load.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the four stale lists, once its load ends, must queue one more task, its silent
        // fetch: four more than the loads run.
        assertEquals(loads + 4, held.size());
    }

    /**
     * Starts a refresh the way a swipe would and waits for the spinner to stop.
     * SwipeRefreshLayout.setRefreshing(true) does not call the listener, so the listener is read
     * from the private mListener field by reflection and called directly. Setting the spinner
     * first lets the wait see it turn off.
     */
    private static void refreshFails(View layout) throws Exception {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) layout;
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        TestSupport.waitFor(() -> !srl.isRefreshing());
    }

    // Issue 8: a refresh the server refuses stops its spinner, on every list that has one
    @Test public void refreshSpinnerStopsWhenRefused() throws Exception {
        Home h = home(R.id.iOverview);
        HomeGallery g = (HomeGallery) page(h, 1);
        HomeNewsfeed feed = (HomeNewsfeed) page(h, 2);
        // Loads every list while the server is up, so each one has rows before its refresh is
        // refused.
        loaded(h.findViewById(R.id.rvOverview));
        loaded(feed.rvActivities);
        loaded(albums(g, 0).rvAlbums);
        loaded(albums(g, 1).rvAlbums);
        TestSupport.server.stop();
        // The Overview list, the newsfeed, and both album tabs live under the Overview item and
        // all have spinners.
        for (View srl : List.of(h.findViewById(R.id.srlOverview), feed.srLayout, albums(g, 0).srLayout, albums(g, 1).srLayout)) refreshFails(srl);
        // Each pair is a bottom-navigation item and the id of its SwipeRefreshLayout.
        for (int[] tab : new int[][] {{R.id.iNotices, R.id.srlNotices}, {R.id.iEvents, R.id.srlEvents}, {R.id.iHomework, R.id.srlHomework}}) {
            h.bottomNavigation.findViewById(tab[0]).performClick();
            // Waits until the tab's layout exists and the latest dialog is closed, so the refresh
            // starts only after the tab's first load has ended.
            TestSupport.waitFor(() -> h.findViewById(tab[1]) != null && !ShadowDialog.getLatestDialog().isShowing());
            refreshFails(h.findViewById(tab[1]));
        }
    }
}
