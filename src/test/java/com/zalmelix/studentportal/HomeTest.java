/*
 * Checks the Home screen reached from Dashboard, using signed-in accounts on a local server. It
 * covers the drawer header and groups, the bottom tabs, logout, switching to a sibling, and the
 * screens the drawer opens. Shared static helpers drive the drawer: groups and children read
 * titles from its adapter, and pick opens it and clicks a group, then a child, in that order.
 * noticeIds reads the Notices tab to show which child's data a Home shows. Most tests wait until
 * Home finishes before checking the next started activity or the saved AccountId.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalmelix.studentportal.classes.Notice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void server() {
        // Every test signs in, so the server must be running before each one.
        TestSupport.startServer();
    }

    static Home home(String username, String password) throws Exception {
        Dashboard dashboard = AccountTest.dashboard(username, password);
        dashboard.findViewById(R.id.btnHome).performClick();
        Home home = (Home) TestSupport.open(shadowOf(dashboard).getNextStartedActivity());
        // Waits for the drawer adapter, because groups, children and pick all read it.
        TestSupport.waitFor(() -> home.drawerList.getExpandableListAdapter() != null);
        return home;
    }

    static List<String> groups(Home home) {
        ExpandableListAdapter adapter = home.drawerList.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        // Each group entry is a Home.DrawerItem, and its sTitle is what pick matches against.
        for (int g = 0; g < adapter.getGroupCount(); g++) titles.add(((Home.DrawerItem) adapter.getGroup(g)).sTitle);
        return titles;
    }

    static List<String> children(Home home, int group) {
        ExpandableListAdapter adapter = home.drawerList.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(group); c++) titles.add(((Home.DrawerItem) adapter.getChild(group, c)).sTitle);
        return titles;
    }

    static void click(Home home, long packed) {
        ExpandableListView list = home.drawerList;
        int flat = list.getFlatListPosition(packed);
        // The clicked view is found by its offset from the first visible row. The flat position is
        // passed both as the position and as the id.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, flat);
        // Runs the work the click posts, so the group is expanded or the screen is started before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(Home home, String group, String child) {
        ((DrawerLayout) home.findViewById(R.id.dlDrawer)).openDrawer(GravityCompat.START, false);
        int g = groups(home).indexOf(group);
        click(home, ExpandableListView.getPackedPositionForGroup(g));
        // The group click must come first. It expands the group, so the child gets a flat position
        // in the list.
        if (child != null) click(home, ExpandableListView.getPackedPositionForChild(g, children(home, g).indexOf(child)));
    }

    static String nextScreen(Activity activity) {
        // Throws when nothing was started, so callers use it only after a screen has been opened.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // Home: the drawer header shows the student, and the drawer's groups follow the data.
    @Test
    public void homeShowsStudentAndDrawer() throws Exception {
        Home home = home("parent.raza", "raza123");
        View header = home.navigationView.getHeaderView(0);
        assertEquals("Ali Raza", ((TextView) header.findViewById(R.id.tvStudentName)).getText().toString());
        assertEquals("5A-07", ((TextView) header.findViewById(R.id.tvRollNo)).getText().toString());
        assertEquals("5 / A", ((TextView) header.findViewById(R.id.tvClassSection)).getText().toString());
        ImageView civ = header.findViewById(R.id.civPicture);
        // Waits until the header image holds a bitmap wider than 48 pixels before the drawer
        // checks.
        TestSupport.waitFor(() -> civ.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) civ.getDrawable()).getBitmap().getWidth() > 48);
        assertEquals(Arrays.asList("Dashboard", "Siblings", "Attendance", "Leave Applications", "About Us",
                "Contact Us", "Live Chat", "Settings", "School Policies", "Logout"), groups(home));
        // Index 1 is "Siblings" in the list above, and index 8 is "School Policies".
        assertEquals(Arrays.asList("Sara Raza"), children(home, 1));
        assertEquals(Arrays.asList("Admissions Policy", "Uniform Policy"), children(home, 8));
        // Logs out first, so the second account signs in fresh on the same server.
        pick(home, "Logout", null);
        TestSupport.waitFor(home::isFinishing);
        Home single = home("parent.khan", "khan123");
        // An account with no siblings gets no "Siblings" group.
        assertFalse(groups(single).contains("Siblings"));
        assertEquals("Omar Khan", ((TextView) single.navigationView.getHeaderView(0).findViewById(R.id.tvStudentName)).getText().toString());
    }

    // Home: the bottom tabs show Notices, Events, Homework, Exam Results and back the Overview.
    @Test
    public void bottomTabsChangeTheScreen() throws Exception {
        Home home = home("parent.raza", "raza123");
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flScreen) instanceof HomeDashboard);
        // The three arrays line up by index. The loop ends on Overview to check the return to
        // HomeDashboard.
        int[] tabs = {R.id.iNotices, R.id.iEvents, R.id.iHomework, R.id.iExams, R.id.iOverview};
        Class<?>[] fragments = {HomeNotices.class, HomeEvents.class, HomeHomework.class, HomeExams.class, HomeDashboard.class};
        String[] titles = {"Notices", "Events", "Homework", "Exam Results", "Dashboard"};
        for (int i = 0; i < tabs.length; i++) {
            home.bottomNavigation.findViewById(tabs[i]).performClick();
            // Lets the fragment transaction commit before the fragment and title are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], home.getSupportFragmentManager().findFragmentById(R.id.flScreen).getClass());
            assertEquals(titles[i], home.getSupportActionBar().getTitle().toString());
        }
    }

    // Home: Logout in the drawer signs out on the server and returns to sign-in.
    @Test
    public void drawerLogoutReturnsToSignIn() throws Exception {
        Home home = home("parent.raza", "raza123");
        pick(home, "Logout", null);
        TestSupport.waitFor(home::isFinishing);
        assertEquals(App.class.getName(), nextScreen(home));
        // The default "x" tells an AccountId cleared to "" apart from one that was never written.
        assertEquals("", home.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", "x"));
        ContentValues cv = new ContentValues();
        cv.put("AccountId", "1001");
        // A direct POST with the old account id gets a "logged out" reply, which shows the
        // sign-out happened on the server and not only on the device.
        assertTrue(API.POST("notices.php", cv).contains("logged out"));
    }

    static List<Integer> noticeIds(Home home) {
        TestSupport.waitFor(() -> home.drawerList.getExpandableListAdapter() != null);
        home.bottomNavigation.findViewById(R.id.iNotices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeNotices notices = (HomeNotices) home.getSupportFragmentManager().findFragmentById(R.id.flScreen);
        // Notices load in the background, so the list is read only after it fills.
        TestSupport.waitFor(() -> !notices.alNotices.isEmpty());
        List<Integer> ids = new ArrayList<>();
        for (Notice notice : notices.alNotices) ids.add(notice.iNotice);
        // Sorted so the check ignores the order the list shows.
        Collections.sort(ids);
        return ids;
    }

    // Home: a sibling picked in the drawer switches the account; the dashboard and the lists show only that child.
    @Test
    public void siblingSwitchShowsThatChild() throws Exception {
        Home home = home("parent.raza", "raza123");
        // Before the switch, notice ids 1101 to 1104 belong to the signed-in child.
        assertEquals(Arrays.asList(1101, 1102, 1103, 1104), noticeIds(home));
        pick(home, "Siblings", "Sara Raza");
        // Choosing a sibling finishes Home and starts Dashboard with the sibling's AccountId,
        // "1002", saved.
        TestSupport.waitFor(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", home.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));
        Dashboard dashboard = (Dashboard) TestSupport.open(next);
        assertEquals("Sara Raza", ((TextView) dashboard.findViewById(R.id.tvStudentName)).getText().toString());
        dashboard.findViewById(R.id.btnHome).performClick();
        // Opening Home again for the sibling gives ids 1201 to 1204 and none of the first child's.
        assertEquals(Arrays.asList(1201, 1202, 1203, 1204), noticeIds((Home) TestSupport.open(shadowOf(dashboard).getNextStartedActivity())));
    }

    // About: opened from the drawer's "About Us" item.
    @Test
    public void aboutFromDrawer() throws Exception {
        Home home = home("parent.khan", "khan123");
        pick(home, "About Us", null);
        assertEquals(About.class.getName(), nextScreen(home));
        // About opens on top of Home, which keeps running, unlike Logout and a sibling switch.
        assertFalse(home.isFinishing());
    }

    // LeaveApp: opened from the drawer, it posts the password form as its code does.
    @Test
    public void leaveAppPostsPasswordForm() throws Exception {
        Home home = home("parent.raza", "raza123");
        pick(home, "Leave Applications", null);
        Activity leave = TestSupport.open(shadowOf(home).getNextStartedActivity());
        // Fills the current password, then the new password twice.
        AccountTest.fill(leave, "raza123", "fresh456", "fresh456");
        TestSupport.waitFor(leave::isFinishing);
        pick(home, "Logout", null);
        TestSupport.waitFor(home::isFinishing);
        // Signing in with the new password reaches Dashboard, which shows the server stored it.
        assertEquals(Dashboard.class.getName(), TestSupport.signIn("parent.raza", "fresh456").getComponent().getClassName());
    }
}
