/*
 * Drives the attendance screen through the real sign-in, Dashboard and Home flow against a local
 * server, then checks what is drawn. Each test reaches Home through openHome and opens Attendance
 * with clickDrawer. The month label is empty until the fragment has drawn, so the tests wait on it
 * before asserting. assertMonth rebuilds the expected 42-cell calendar and the four totals from
 * the attendance strings that days reads from the server's data file, so the checks follow that
 * file rather than fixed numbers.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * Runs before each test so every sign-in and fetch has a server to reach;
     * showsErrorWhenFetchFails stops it again.
     */
    @Before public void server() { TestSupport.startServer(); }

    // Issue 6: Attendance from Home's drawer shows the current month from the server, and the previous-month arrow the month before.
    @Test
    public void showsCurrentMonthThenPreviousMonth() throws Exception {
        Home home = openAttendance();
        TestSupport.waitFor(() -> !text(home, R.id.tvMonthYear).isEmpty());
        // Offset "0" in the data file is the current month.
        assertMonth(home, YearMonth.now(), days("0"));

        home.findViewById(R.id.ivPrevMonth).performClick();
        // Waits for the label to change, not for any particular text, so the assertion below sees
        // the redrawn month.
        TestSupport.waitFor(() -> !text(home, R.id.tvMonthYear).equals(label(YearMonth.now())));
        assertMonth(home, YearMonth.now().minusMonths(1), days("-1"));
    }

    // Cache-or-fetch: a fresh cached month is drawn as it is; a stale one is drawn, then fetched again silently.
    @Test
    public void drawsCachedMonthAndRefreshesStaleOne() throws Exception {
        // YearMonth prints as "yyyy-MM", the same key the cache file name and PrevMonth use.
        String key = YearMonth.now().toString();
        Home home = openHome();
        // Writes the cache before Attendance opens, so the first draw reads this file. PrevMonth
        // points at the current month's own key, so the previous arrow reloads this same file
        // later. The empty NextMonth is what hides the next arrow.
        Common.writeFile(home, "attendance-" + key + ".json", "{'Status':'OK','MonthYear':'Cached','PrevMonth':'" + key
                + "','NextMonth':'','Presents':'9','Absents':'0','Leaves':'0','Holidays':'0','Attendance':[]}");
        clickDrawer(home, "Attendance");
        TestSupport.waitFor(() -> !text(home, R.id.tvMonthYear).isEmpty());
        // Waits until queued background work has run, so a refetch would already have replaced
        // "Cached" if one were made for a fresh file.
        waitForTasks();
        assertEquals("Cached", text(home, R.id.tvMonthYear));
        assertEquals("9", text(home, R.id.tvPresents));
        assertEquals(View.GONE, home.findViewById(R.id.ivNextMonth).getVisibility());

        // Backdates the file by 1860000 ms, that is 31 minutes, so the next load treats it as
        // stale.
        new File(home.getFilesDir(), "attendance-" + key + ".json").setLastModified(System.currentTimeMillis() - 1860000);
        home.findViewById(R.id.ivPrevMonth).performClick();
        // The server's label replacing "Cached" shows that the stale file was fetched again.
        TestSupport.waitFor(() -> text(home, R.id.tvMonthYear).equals(label(YearMonth.now())));
        // A refresh of a drawn month must leave no progress dialog open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // A failed fetch shows the error message and takes the progress box away.
    @Test
    public void showsErrorWhenFetchFails() throws Exception {
        Home home = openHome();
        // With the server stopped, the fetch fails.
        TestSupport.server.stop();
        clickDrawer(home, "Attendance");
        // The snackbar lives in the Attendance fragment's view. The null check covers the time
        // before it is inflated.
        TestSupport.waitFor(() -> snackbarText(home) != null && snackbarText(home).isShown());
        assertEquals("An ERROR occurred, please re-try", snackbarText(home).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Home openHome() throws Exception {
        Dashboard dashboard = (Dashboard) TestSupport.open(TestSupport.signIn("parent.raza", "raza123"));
        ArrayList<View> buttons = new ArrayList<>();
        dashboard.findViewById(android.R.id.content).findViewsWithText(buttons, "Home", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Home home = (Home) TestSupport.open(shadowOf(dashboard).getNextStartedActivity());
        // The drawer adapter is set once the drawer items exist; clickDrawer reads drawerItems, so
        // it needs this wait.
        TestSupport.waitFor(() -> home.drawerAdapter != null);
        return home;
    }

    private static Home openAttendance() throws Exception {
        Home home = openHome();
        clickDrawer(home, "Attendance");
        return home;
    }

    private static void clickDrawer(Home home, String title) {
        ((DrawerLayout) home.findViewById(R.id.dlDrawer)).openDrawer(GravityCompat.START, false);
        ExpandableListView list = home.findViewById(R.id.elvDrawer);
        int group = 0;
        while (!home.drawerItems.get(group).sTitle.equals(title)) group++;
        // The last argument is passed as the item id and carries the group index.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    private static void waitForTasks() {
        // execute() runs on AsyncTask's serial executor, so this empty task finishes only after
        // every task queued before it.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) { return null; }
        }.execute();
        TestSupport.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static void assertMonth(Home home, YearMonth month, String days) {
        assertEquals(label(month), text(home, R.id.tvMonthYear));
        int[] counts = new int[4];
        int[] images = {R.drawable.attendance_present, R.drawable.attendance_absent, R.drawable.attendance_leave, R.drawable.attendance_holiday};
        // The grid starts on Monday. For a month whose first day is a Wednesday, getValue is 3,
        // giving 2 blank cells, so cell 3 (i = 2) shows day 1.
        int blanks = month.atDay(1).getDayOfWeek().getValue() - 1;
        for (int i = 0; i < 42; i++) {
            int day = i - blanks + 1;
            boolean inMonth = day >= 1 && day <= month.lengthOfMonth();
            // Each character of the data string stands for one day in order. P, A, L and H map to
            // indices 0 to 3; any other character, or a day past the string's end, gives -1 and
            // counts nowhere.
            int kind = inMonth && day <= days.length() ? "PALH".indexOf(days.charAt(day - 1)) : -1;
            if (kind >= 0) counts[kind]++;
            // Unmarked days in the seventh column, when (i + 1) is a multiple of 7 (Sunday), use
            // the weekend image.
            int image = !inMonth ? R.drawable.attendance_none : kind >= 0 ? images[kind]
                    : (i + 1) % 7 == 0 ? R.drawable.attendance_weekend : R.drawable.attendance_day;
            // Cells are looked up by name, tvDay1 to tvDay42, so the layout must have all 42 ids.
            TextView cell = home.findViewById(home.getResources().getIdentifier("tvDay" + (i + 1), "id", home.getPackageName()));
            assertEquals("cell " + (i + 1), inMonth ? String.valueOf(day) : " ", cell.getText().toString());
            // Compares the drawable's source resource id, which Robolectric records, since the
            // images cannot be compared by pixels.
            assertEquals("cell " + (i + 1), image, shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        // Joins the four totals into one string so that a mismatch shows all of them at once.
        assertEquals(counts[0] + " " + counts[1] + " " + counts[2] + " " + counts[3], text(home, R.id.tvPresents) + " "
                + text(home, R.id.tvAbsents) + " " + text(home, R.id.tvLeaves) + " " + text(home, R.id.tvHolidays));
    }

    private static String days(String offset) throws Exception {
        // The path is relative to the test's working directory. It reads the first student of the
        // first account, which the tests assume is the signed-in one.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/school.json")), StandardCharsets.UTF_8));
        JSONArray students = data.getJSONArray("accounts").getJSONObject(0).getJSONArray("Students");
        return students.getJSONObject(0).getJSONObject("Attendance").getString(offset);
    }

    private static String label(YearMonth month) {
        // Builds the full English month name, a space, then the year, which is the form the
        // server's MonthYear must match.
        return month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear();
    }

    private static String text(Home home, int id) {
        TextView view = home.findViewById(id);
        // Returns "" while the view is absent, so waitFor conditions can poll before the fragment
        // is inflated.
        return view == null ? "" : view.getText().toString();
    }

    private static TextView snackbarText(Home home) {
        Fragment attendance = home.getSupportFragmentManager().findFragmentByTag("Attendance");
        return attendance == null || attendance.getView() == null ? null : attendance.getView().findViewById(R.id.snackbar_text);
    }
}
