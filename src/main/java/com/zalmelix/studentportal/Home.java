/*
 * Runs the portal's main screen: a toolbar, a navigation drawer and a bottom navigation bar around
 * one content frame, R.id.flScreen, into which section fragments are swapped. On create,
 * LoadStudentsTask reads the cached students.json, builds the current Student from the entry not
 * marked as a sibling, fills the drawer header, adds the Dashboard fragment and then calls
 * buildDrawer, which adds sibling and policy groups from cached JSON. Every fragment switch is
 * tagged with its section name so getCurrentFragment can find the visible one, and the back
 * handler uses it to re-sync the title and bottom tab after a pop. LogoutTask and
 * SwitchStudentTask post to the server, rewrite stored account data and hand over to another
 * activity.
 */
package com.zalmelix.studentportal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.KeyValue;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the NavigationView item listener, but the drawer's working entries are rows of the
 * ExpandableListView handled in buildDrawer; the NavigationView callback only closes the drawer.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Drawer list view; it is bound in onCreate but receives its adapter and click listeners only
     * in buildDrawer, after the students file has been read.
     */
    public ExpandableListView drawerList;
    /**
     * Top-level drawer rows in display order. The group and child click handlers index this list
     * by groupPosition, so its order must match what the adapter shows.
     */
    public List<DrawerItem> drawerItems = new ArrayList<>();
    public ExpandableListAdapter drawerAdapter;
    /**
     * Children per group row. DrawerItem does not override equals or hashCode, so keys match by
     * identity and lookups must use the same instances held in drawerItems.
     */
    public HashMap<DrawerItem, List<DrawerItem>> drawerChildren = new HashMap<>();
    public BottomNavigationView bottomNavigation;
    public NavigationView navigationView;
    /**
     * Passed to HomeDashboard as its "Tab" argument; comes from the launching intent or the saved
     * state, and is written back in onSaveInstanceState.
     */
    public int tab=0;
    /**
     * Section to open once the student is loaded. The default "Overview", or an empty value, keeps
     * the dashboard; "Homework" and "Exams" select those tabs; any other value selects Notices.
     */
    public String section="Overview";
    /**
     * The "AppInfo" preferences holding the stored account and any pending notification text.
     */
    public SharedPreferences prefs;

    /**
     * Each branch skips the transaction when that section's fragment is already visible, so
     * reselecting a tab stacks no duplicate. Otherwise it replaces the frame content and adds the
     * transaction to the back stack, which lets onBackPressed step back through earlier tabs.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener bottomNavListener = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {

            // Read before any transaction, so it names the fragment currently shown.
            String sTitle=getCurrentFragment();

            if(item.getItemId() == R.id.iOverview)
            {
                if(!sTitle.equalsIgnoreCase("Dashboard"))
                {
                    getSupportActionBar().setTitle("Dashboard");
                    Fragment fragment = new HomeDashboard();
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    // Only the dashboard receives the tab index; the other sections get just the
                    // Student.
                    bundle.putInt("Tab", tab);
                    bundle.putSerializable("Student", student);
                    fragment.setArguments(bundle);
                    // The tag must equal the string getCurrentFragment looks up, or the visibility
                    // check and the back-press re-sync will not find this fragment.
                    fm.beginTransaction().replace(R.id.flScreen, fragment, "Dashboard").addToBackStack(null).commit();
                }
            }
            else if(item.getItemId() == R.id.iNotices)
            {
                if(!sTitle.equalsIgnoreCase("Notices"))
                {
                    getSupportActionBar().setTitle("Notices");
                    Fragment fragment = new HomeNotices();
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Student", student);
                    fragment.setArguments(bundle);
                    fm.beginTransaction().replace(R.id.flScreen, fragment, "Notices").addToBackStack(null).commit();
                }
            }
            else if(item.getItemId() == R.id.iEvents)
            {
                if(!sTitle.equalsIgnoreCase("Events"))
                {
                    getSupportActionBar().setTitle("Events");
                    Fragment fragment = new HomeEvents();
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Student", student);
                    fragment.setArguments(bundle);
                    fm.beginTransaction().replace(R.id.flScreen, fragment, "Events").addToBackStack(null).commit();
                }
            }
            else if(item.getItemId() == R.id.iHomework)
            {
                if(!sTitle.equalsIgnoreCase("Homework"))
                {
                    getSupportActionBar().setTitle("Homework");
                    Fragment fragment = new HomeHomework();
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Student", student);
                    fragment.setArguments(bundle);
                    fm.beginTransaction().replace(R.id.flScreen, fragment, "Homework").addToBackStack(null).commit();
                }
            }
            else if(item.getItemId() == R.id.iExams)
            {
                if(!sTitle.equalsIgnoreCase("Exams"))
                {
                    // The toolbar text differs from the tag here: the tag stays "Exams" for
                    // lookup, while the title shows "Exam Results".
                    getSupportActionBar().setTitle("Exam Results");
                    Fragment fragment = new HomeExams();
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Student", student);
                    fragment.setArguments(bundle);
                    fm.beginTransaction().replace(R.id.flScreen, fragment, "Exams").addToBackStack(null).commit();
                }
            }
            else
            {
                // Returning false tells the bar not to show the tapped item as selected.
                return false;
            }

            return true;
        }
    };

    /**
     * Listens for DownloadManager completions. It is registered in onResume and unregistered in
     * onPause, so it only runs while this screen is in front.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The id is -1 when the extra is missing; either way it is handed to
            // Common.downloadCompleted.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Common.downloadCompleted(Home.this, getApplicationContext(), id);
        }
    };

    /**
     * Checks the tagged fragments in a fixed order and returns the tag of the first visible one,
     * or an empty string when none of them is visible, as while Attendance is shown, whose tag is
     * not checked. Example: after tapping Notices the dashboard has been replaced and is no longer
     * visible, so the search falls through to "Notices".
     */
    public String getCurrentFragment()
    {
        String sTitle="";

        // The casts rely on each tag being used only with its matching fragment class, as every
        // transaction in this activity does.
        HomeDashboard homeDashboard = (HomeDashboard) getSupportFragmentManager().findFragmentByTag("Dashboard");
        if(homeDashboard!=null && homeDashboard.isVisible())
        {
            sTitle="Dashboard";
        }

        if(sTitle.equalsIgnoreCase(""))
        {
            HomeGallery homeGallery = (HomeGallery) getSupportFragmentManager().findFragmentByTag("Gallery");
            if(homeGallery!=null && homeGallery.isVisible())
            {
                sTitle="Gallery";
            }
        }

        if(sTitle.equalsIgnoreCase(""))
        {
            HomeNewsfeed homeNewsfeed = (HomeNewsfeed) getSupportFragmentManager().findFragmentByTag("Newsfeed");
            if(homeNewsfeed!=null && homeNewsfeed.isVisible())
            {
                sTitle="Newsfeed";
            }
        }

        if(sTitle.equalsIgnoreCase(""))
        {
            HomeNotices homeNotices = (HomeNotices) getSupportFragmentManager().findFragmentByTag("Notices");
            if(homeNotices!=null && homeNotices.isVisible())
            {
                sTitle="Notices";
            }
        }

        if(sTitle.equalsIgnoreCase(""))
        {
            HomeEvents homeEvents = (HomeEvents) getSupportFragmentManager().findFragmentByTag("Events");
            if(homeEvents!=null && homeEvents.isVisible())
            {
                sTitle="Events";
            }
        }

        if(sTitle.equalsIgnoreCase(""))
        {
            HomeHomework homeHomework = (HomeHomework) getSupportFragmentManager().findFragmentByTag("Homework");
            if(homeHomework!=null && homeHomework.isVisible())
            {
                sTitle="Homework";
            }
        }

        if(sTitle.equalsIgnoreCase(""))
        {
            HomeExams homeExams = (HomeExams) getSupportFragmentManager().findFragmentByTag("Exams");
            if(homeExams!=null && homeExams.isVisible())
            {
                sTitle="Exams";
            }
        }

        return sTitle;
    }

    /**
     * Closes an open drawer first. Otherwise it pops one fragment transaction, and only when the
     * back stack is empty does it fall back to the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed()
    {

        DrawerLayout drawer = findViewById(R.id.dlDrawer);

        if(drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(getSupportFragmentManager().getBackStackEntryCount()>0)
        {
            // popBackStack only enqueues the pop, so the visible fragment is not known yet; the
            // delayed check runs 100 ms later, after the pop has applied, to re-sync title and
            // tab.
            getSupportFragmentManager().popBackStack();
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // An empty result, for example when Attendance is back on screen, matches no
                    // branch and leaves the title and the selected tab unchanged.
                    String sTitle=getCurrentFragment();
                    // The menu indexes follow the bar's order as used in this file: 0 dashboard, 1
                    // Notices, 2 Events, 3 Homework, 4 Exams; reordering the menu resource means
                    // updating these numbers.
                    if(sTitle.equalsIgnoreCase("Dashboard"))
                    {
                        bottomNavigation.getMenu().getItem(0).setChecked(true);

                        if(sTitle.equalsIgnoreCase("Gallery"))
                        {
                            getSupportActionBar().setTitle("Gallery");
                        }
                        else if(sTitle.equalsIgnoreCase("Newsfeed"))
                        {
                            getSupportActionBar().setTitle("Newsfeed");
                        }
                        else if(sTitle.equalsIgnoreCase("Dashboard"))
                        {
                            getSupportActionBar().setTitle("Dashboard");
                        }
                    }
                    else if(sTitle.equalsIgnoreCase("Notices"))
                    {
                        getSupportActionBar().setTitle("Notices");
                        bottomNavigation.getMenu().getItem(1).setChecked(true);
                    }
                    else if(sTitle.equalsIgnoreCase("Events"))
                    {
                        getSupportActionBar().setTitle("Events");
                        bottomNavigation.getMenu().getItem(2).setChecked(true);
                    }
                    else if(sTitle.equalsIgnoreCase("Homework"))
                    {
                        getSupportActionBar().setTitle("Homework");
                        bottomNavigation.getMenu().getItem(3).setChecked(true);
                    }
                    else if(sTitle.equalsIgnoreCase("Exams"))
                    {
                        getSupportActionBar().setTitle("Exam Results");
                        bottomNavigation.getMenu().getItem(4).setChecked(true);
                    }
                }
            }, 100);
        }
        else
        {
            super.onBackPressed();
        }

    }

    /**
     * The order of steps matters: preferences, drawer and bottom-bar views are bound before
     * LoadStudentsTask starts, because its onPostExecute uses navigationView, bottomNavigation,
     * drawerList and section.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // The user id and username come from App's static fields before they are reloaded from
        // preferences below, so they carry whatever values were set earlier in the process.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Dashboard");

        prefs = getSharedPreferences("AppInfo", MODE_PRIVATE);

        // Both default to an empty string when nothing has been stored yet.
        App.sUsername = prefs.getString("Username", "");
        App.sAccountId = prefs.getString("AccountId", "");

        // A recreated activity restores the tab from saved state and keeps the default section, so
        // a rotation does not re-open the section requested by the intent.
        if(savedInstanceState!=null)
        {
            tab = savedInstanceState.getInt("Tab", 0);
        }
        else
        {
            Intent intent = getIntent();
            tab = intent.getIntExtra("Tab", 0);

            if(intent.hasExtra("Section"))
            {
                section = intent.getStringExtra("Section");
            }
        }

        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        // Links the toolbar's hamburger button to the drawer; syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);

        drawerList = findViewById(R.id.elvDrawer);

        bottomNavigation = findViewById(R.id.bnvSections);
        bottomNavigation.setOnNavigationItemSelectedListener(bottomNavListener);
        // Marks the first item, the dashboard, as selected before any fragment has been added.
        bottomNavigation.getMenu().getItem(0).setChecked(true);

        // The dashboard fragment, the drawer header and the drawer rows only appear once this task
        // finishes.
        new LoadStudentsTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Both entries open a detail activity carrying the current Student, which stays null until
     * LoadStudentsTask has set it. Any other item is still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.iProfile)
        {
            Intent intent = new Intent(Home.this, StudentProfile.class);
            intent.putExtra("Student", student);
            startActivity(intent);
        }
        else if(id == R.id.iParents)
        {
            Intent intent = new Intent(Home.this, StudentParents.class);
            intent.putExtra("Student", student);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Only closes the drawer; the actual navigation comes from the ExpandableListView listeners
     * set up in buildDrawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {

        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Unregistering a receiver that is not registered throws, so the exception is swallowed to
     * keep pausing from failing in that case.
     */
    public void onPause()
    {
        super.onPause();
        try
        {
            unregisterReceiver(brFileDownloaded);
        }
        catch(Exception e)
        {
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt without a default yields 0 when the key is absent.
        tab = savedInstanceState.getInt("Tab");
    }

    /**
     * When a stored notification title and message are both non-empty, FcmNotification is opened
     * on top of this screen, and this repeats on every resume for as long as both stay stored.
     */
    public void onResume()
    {
        super.onResume();

        String sNotificationTitle = prefs.getString("NotificationTitle", "");
        String sNotificationMessage = prefs.getString("NotificationMessage", "");

        if(!sNotificationTitle.equalsIgnoreCase("") && !sNotificationMessage.equalsIgnoreCase(""))
        {
            Intent intent = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(intent);
        }

        // Pairs with the unregister in onPause, so the receiver is active only between resume and
        // pause.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Saves the tab so onCreate and onRestoreInstanceState can reuse it after recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Tab", tab);
    }

    /**
     * Builds the drawer rows in a fixed order: Dashboard, an optional Siblings group, six fixed
     * entries, an optional School Policies group and Logout. Each optional group is added only
     * when its cached JSON parses and has at least one entry; a read or parse error just leaves
     * that group out. It is called once, from LoadStudentsTask.onPostExecute, and a second call
     * would append the rows again because drawerItems is never cleared.
     */
    public final void buildDrawer()
    {
        this.drawerItems.add(new DrawerItem("Dashboard", false, R.mipmap.dashboard));

        try
        {
            String sSiblings = Common.readFile(Home.this, "students.json");
            JSONArray result = new JSONArray(sSiblings);
            List<KeyValue> siblings = new ArrayList<>();

            for(int i=0; i<result.length(); i++)
            {
                // Only entries whose Sibling field is "Yes" become children here; the other entry
                // is the current student, which LoadStudentsTask loads.
                if(result.getJSONObject(i).getString("Sibling").equalsIgnoreCase("Yes"))
                {
                    String sId = result.getJSONObject(i).getString("Id");
                    String sName = result.getJSONObject(i).getString("Name");

                    KeyValue kvStudent = new KeyValue(sId, sName);
                    siblings.add(kvStudent);
                }
            }

            // With no siblings there is no group row and no map entry, so getChildrenCount reports
            // zero for nothing extra.
            if(siblings.size()>0)
            {
                DrawerItem siblingsGroup = new DrawerItem("Siblings", true, R.mipmap.siblings);
                this.drawerItems.add(siblingsGroup);

                List<DrawerItem> siblingItems = new ArrayList<>();
                for(int i=0; i<siblings.size(); i++)
                {
                    // The two-argument DrawerItem stores the sibling's id in sUrl. The child click
                    // handler tells it apart from a policy link because it does not start with
                    // "http"; an id such as "42" leads to SwitchStudentTask with "42".
                    DrawerItem siblingItem = new DrawerItem(siblings.get(i).sValue, siblings.get(i).sKey);
                    siblingItems.add(siblingItem);
                }
                this.drawerChildren.put(siblingsGroup, siblingItems);
            }
        }
        catch(Exception e)
        {
        }

        this.drawerItems.add(new DrawerItem("Attendance", false, R.mipmap.attendance));
        this.drawerItems.add(new DrawerItem("Leave Applications", false, R.mipmap.leaves));
        this.drawerItems.add(new DrawerItem("About Us", false, R.mipmap.about));
        this.drawerItems.add(new DrawerItem("Contact Us", false, R.mipmap.contact));
        this.drawerItems.add(new DrawerItem("Live Chat", false, R.mipmap.whatsapp));
        this.drawerItems.add(new DrawerItem("Settings", false, R.mipmap.settings));

        try
        {
            String sPolicies = Common.readFile(Home.this, "policies.json");
            JSONArray result = new JSONArray(sPolicies);

            // An empty policies array adds no group, so the drawer then goes straight from
            // Settings to Logout.
            if(result.length()>0)
            {
                DrawerItem policiesGroup = new DrawerItem("School Policies", true, R.mipmap.policies);
                this.drawerItems.add(policiesGroup);

                List<DrawerItem> policiesItems = new ArrayList<>();
                for(int i=0; i<result.length(); i++)
                {
                    String sTitle = result.getJSONObject(i).getString("Title");
                    // A URL starting with "http" is what makes the child click open PdfViewer with
                    // this title.
                    String sUrl = result.getJSONObject(i).getString("URL");

                    DrawerItem policiesItem = new DrawerItem(sTitle, sUrl);
                    policiesItems.add(policiesItem);
                }
                this.drawerChildren.put(policiesGroup, policiesItems);
            }
        }
        catch(Exception e)
        {
        }

        this.drawerItems.add(new DrawerItem("Logout", false, R.mipmap.logout));

        // The adapter holds references to the same list and map, so it reads exactly what was
        // built above.
        this.drawerAdapter = new ExpandableListAdapter(this, this.drawerItems, this.drawerChildren);
        this.drawerList.setAdapter(drawerAdapter);
        // Rows without children trigger their action here; rows with children are left to the
        // list's own expand and collapse.
        this.drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                // Group rows such as Siblings and School Policies have bChildren set and skip this
                // block entirely.
                if(!drawerItems.get(groupPosition).bChildren)
                {
                    DrawerItem item = drawerItems.get(groupPosition);

                    if(item.sTitle.equalsIgnoreCase("Dashboard"))
                    {
                        bottomNavigation.getMenu().getItem(0).setChecked(true);
                        getSupportActionBar().setTitle("Dashboard");
                        Fragment fragment = new HomeDashboard();
                        Bundle bundle = new Bundle();
                        bundle.putInt("Tab", tab);
                        bundle.putSerializable("Student", student);
                        fragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Dashboard").addToBackStack(null).commit();
                    }
                    else if(item.sTitle.equalsIgnoreCase("Attendance"))
                    {
                        // Attendance also checks the first bottom tab, because it has no tab of
                        // its own and is reached from the dashboard area.
                        bottomNavigation.getMenu().getItem(0).setChecked(true);
                        getSupportActionBar().setTitle("Attendance");
                        Fragment fragment = new HomeAttendance();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Student", student);
                        fragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Attendance").addToBackStack(null).commit();
                    }
                    else if(item.sTitle.equalsIgnoreCase("Leave Applications"))
                    {
                        Intent intent = new Intent(Home.this, LeaveApp.class);
                        intent.putExtra("Student", student);
                        startActivity(intent);
                    }
                    else if(item.sTitle.equalsIgnoreCase("About Us"))
                    {
                        Intent intent = new Intent(Home.this, About.class);
                        startActivity(intent);
                    }
                    else if(item.sTitle.equalsIgnoreCase("Contact Us"))
                    {
                        Intent intent = new Intent(Home.this, Contact.class);
                        startActivity(intent);
                    }
                    else if(item.sTitle.equalsIgnoreCase("Live Chat"))
                    {
                        // An empty number, or the literal text "null", is treated as no number and
                        // only shows a toast asking to log in again.
                        if(student.sWhatsAppNo.equalsIgnoreCase("") || student.sWhatsAppNo==null || student.sWhatsAppNo.equalsIgnoreCase("null"))
                        {
                            Toast.makeText(getApplicationContext(), "WhatsApp Number not available, please re-login.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The package check comes first, and opening the link is wrapped in a
                            // try, so a failed launch shows a toast instead of an error.
                            if(Common.isAppInstalled(Home.this, "com.whatsapp")!=null)
                            {
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + student.sWhatsAppNo));
                                    startActivity(intent);
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getApplicationContext(), "An ERROR occurred while starting the WhatsApp", Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "WhatsApp not Installed on this Device", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else if(item.sTitle.equalsIgnoreCase("Settings"))
                    {
                        Intent intent = new Intent(Home.this, Settings.class);
                        startActivity(intent);
                    }
                    else if(item.sTitle.equalsIgnoreCase("Logout"))
                    {
                        // Logout needs a connection, because LogoutTask has to reach the server
                        // before any local data is cleared.
                        if(Common.isOffline(Home.this))
                        {
                            Toast.makeText(getBaseContext(), "Please connect to Internet first.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            new LogoutTask().execute();
                        }
                    }

                    // Runs after every action row; since the drawer is open at that moment, this
                    // only closes it and does not pop the back stack.
                    onBackPressed();
                }

                // Returning false keeps the default group behaviour, which expands or collapses
                // the Siblings and School Policies groups.
                return false;
            }
        });

        this.drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Children exist only under the Siblings and School Policies groups, so this
                // lookup finds the tapped row's list.
                if(drawerChildren.get(drawerItems.get(groupPosition)) != null)
                {
                    DrawerItem item = drawerChildren.get(drawerItems.get(groupPosition)).get(childPosition);

                    // Policy rows carry a link and open in PdfViewer; sibling rows carry an id and
                    // start a student switch.
                    if(item.sUrl.startsWith("http"))
                    {
                        Intent intent = new Intent(Home.this, PdfViewer.class);
                        intent.putExtra("URL", item.sUrl);
                        intent.putExtra("Title", item.sTitle);
                        startActivity(intent);
                    }
                    else if(!item.sUrl.equalsIgnoreCase(""))
                    {
                        // Child items without a link carry a sibling's student id
                        new SwitchStudentTask(Home.this).execute(item.sUrl);
                    }

                    // Closes the drawer after a child tap, as the group handler does.
                    onBackPressed();
                }

                return false;
            }
        });
    }

    /**
     * Current non-sibling student; set in LoadStudentsTask.onPostExecute and passed to fragments
     * and activities, and null until that task finishes.
     */
    public Student student;
    /**
     * Row model for both levels: the first constructor makes top-level rows with an icon and
     * possible children, the second makes child rows whose sUrl holds a policy link or a sibling
     * id.
     */
    public class DrawerItem
    {
        public String sTitle, sUrl;
        public boolean bChildren;
        public int iImage;

        public DrawerItem(String sTitle, boolean bChildren, int iImage)
        {
            this.sTitle = sTitle;
            this.sUrl = "";
            this.bChildren = bChildren;
            this.iImage = iImage;
        }

        public DrawerItem(String sTitle, String sUrl)
        {
            this.sTitle = sTitle;
            this.sUrl = sUrl;
            this.bChildren = false;
            // Child rows get the launcher icon, though getChildView only displays their title.
            this.iImage = R.mipmap.ic_launcher;
        }
    }

    /**
     * Presents drawerItems as group rows and drawerChildren entries as their child rows, reusing
     * convertView when the list supplies one.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter
    {

        public Context context;
        public List<DrawerItem> groups;
        public HashMap<DrawerItem, List<DrawerItem>> children;

        public ExpandableListAdapter(Context context, List<DrawerItem> groups, HashMap<DrawerItem, List<DrawerItem>> children)
        {
            this.context = context;
            this.groups = groups;
            this.children = children;
        }

        public DrawerItem getChild(int groupPosition, int childPosition)
        {

            // Only reached for groups with children, because getChildrenCount returns zero for the
            // others.
            return this.children.get(this.groups.get(groupPosition)).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition)
        {

            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {

            // Inflates a fresh child row only when no recycled view is offered.
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.home_drawer_list_item, null);
            }

            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(getChild(groupPosition, childPosition).sTitle);

            return convertView;
        }

        public int getChildrenCount(int groupPosition)
        {
            // Groups without a map entry, which are all rows except Siblings and School Policies,
            // report zero children.
            if(this.children.get(this.groups.get(groupPosition))==null)
            {
                return 0;
            }
            else
            {
                return this.children.get(this.groups.get(groupPosition)).size();
            }
        }

        public DrawerItem getGroup(int groupPosition)
        {

            return this.groups.get(groupPosition);
        }

        public int getGroupCount()
        {

            return this.groups.size();
        }

        public long getGroupId(int groupPosition)
        {

            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {

            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.home_drawer_list_group, null);
            }

            // The arrow only shows on rows that can expand; its image points up when expanded and
            // down when collapsed.
            if(!getGroup(groupPosition).bChildren)
            {
                convertView.findViewById(R.id.ivArrow).setVisibility(View.GONE);
            }
            else
            {
                convertView.findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);

                if(isExpanded)
                {
                    ((ImageView) convertView.findViewById(R.id.ivArrow)).setImageResource(R.mipmap.drawer_up_arrow);
                }
                else
                {
                    ((ImageView) convertView.findViewById(R.id.ivArrow)).setImageResource(R.mipmap.drawer_down_arrow);
                }
            }

            ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(getGroup(groupPosition).iImage);
            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(getGroup(groupPosition).sTitle);

            return convertView;
        }

        public boolean hasStableIds()
        {
            // Positions change whenever the lists change, so ids are not stable.
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    /**
     * Reads students.json off the main thread, then on the main thread builds the student, the
     * screen and the drawer; a ProgressBox stays up from onPreExecute until onPostExecute ends.
     */
    public class LoadStudentsTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Created when the task is constructed, using this activity as its context.
         */
        public ProgressBox progressBox = ProgressBox.setup(Home.this);

        public String doInBackground(Void... params)
        {
            return Common.readFile(Home.this, "students.json");
        }

        public void onPostExecute(String data)
        {

            try
            {
                JSONArray result = new JSONArray(data);
                for(int i=0; i<result.length(); i++)
                {
                    // Each entry not marked as a sibling is taken as the current student. Id must
                    // parse as an integer and every nested info object must exist, or the catch
                    // block below ends the activity.
                    if(!result.getJSONObject(i).getString("Sibling").equalsIgnoreCase("Yes"))
                    {
                        int iId = Integer.parseInt(result.getJSONObject(i).getString("Id"));
                        String sName = result.getJSONObject(i).getString("Name");
                        String sRollNo = result.getJSONObject(i).getString("RollNo");
                        String sClass = result.getJSONObject(i).getString("Class");
                        String sSection = result.getJSONObject(i).getString("Section");
                        String sSchool = result.getJSONObject(i).getString("School");
                        String sGender = result.getJSONObject(i).getString("Gender");
                        String sStatus = result.getJSONObject(i).getString("Status");
                        String sPicture = result.getJSONObject(i).getString("Picture");
                        String sWhatsAppNo = result.getJSONObject(i).getString("WhatsAppNo");
                        // The nested objects are passed to Student as their JSON text.
                        String sPersonalInfo = result.getJSONObject(i).getJSONObject("PersonalInfo").toString();
                        String sEmergencyInfo = result.getJSONObject(i).getJSONObject("EmergencyInfo").toString();
                        String sEmergencyInfo2 = result.getJSONObject(i).getJSONObject("EmergencyInfo2").toString();
                        String sFatherInfo = result.getJSONObject(i).getJSONObject("FatherInfo").toString();
                        String sMotherInfo = result.getJSONObject(i).getJSONObject("MotherInfo").toString();
                        String sMedicalInfo = result.getJSONObject(i).getJSONObject("MedicalInfo").toString();
                        String sTaxPayerInfo = result.getJSONObject(i).getJSONObject("TaxPayerInfo").toString();
                        String sVehiclesInfo = result.getJSONObject(i).getJSONObject("VehiclesInfo").toString();

                        student = new Student(iId, sName, sRollNo, sClass, sSection, sSchool, sGender, sStatus, sPicture, sWhatsAppNo, sPersonalInfo, sEmergencyInfo, sEmergencyInfo2, sFatherInfo, sMotherInfo, sMedicalInfo, sTaxPayerInfo, sVehiclesInfo);

                        View header = navigationView.getHeaderView(0);
                        ((TextView) header.findViewById(R.id.tvStudentName)).setText(student.sName);
                        ((TextView) header.findViewById(R.id.tvRollNo)).setText(student.sRollNo);
                        ((TextView) header.findViewById(R.id.tvClassSection)).setText(student.sClass + " / " + student.sSection);

                        // The signature ties the cached image to the picture URL, and the
                        // placeholder is chosen by gender: "Male" gets the male image, any other
                        // value the female one.
                        GlideApp.with(Home.this).load(student.sPicture).signature(new ObjectKey(student.sPicture)).thumbnail(0.2f).placeholder(student.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView) header.findViewById(R.id.civPicture));

                        Fragment fragment = new HomeDashboard();
                        FragmentManager fm = getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putInt("Tab", tab);
                        bundle.putSerializable("Student", student);
                        fragment.setArguments(bundle);
                        // Added rather than replaced and not put on the back stack, so this first
                        // dashboard is the base that onBackPressed returns to before finishing.
                        fm.beginTransaction().add(R.id.flScreen, fragment, "Dashboard").commit();

                        // Static copies of the student's name, gender and picture for other
                        // screens; LogoutTask clears them again.
                        App.sStudentName = sName;
                        App.sStudentGender = sGender;
                        App.sStudentPicture = sPicture;
                    }
                }

                // A null, empty or "Overview" section keeps the dashboard that was just added.
                if(section!=null && !section.equalsIgnoreCase("") && !section.equalsIgnoreCase("Overview"))
                {
                    // A 50 ms delay, then a click on the bar's item view, so the normal
                    // bottomNavListener path creates and tags the fragment. Example: section
                    // "Exams" clicks iExams and shows HomeExams tagged "Exams"; "Events" is not
                    // matched and falls back to Notices.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            View v = bottomNavigation.findViewById(R.id.iNotices);

                            if(section.equalsIgnoreCase("Homework"))
                            {
                                v = bottomNavigation.findViewById(R.id.iHomework);
                            }
                            else if(section.equalsIgnoreCase("Exams"))
                            {
                                v = bottomNavigation.findViewById(R.id.iExams);
                            }

                            v.performClick();
                        }
                    }, 50);
                }
            }
            catch(Exception e)
            {
                // Any read or parse error ends this screen and asks the user to log in again.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-login in the app.", Toast.LENGTH_LONG).show();
                Home.this.finish();
            }

            // Runs whether or not parsing succeeded; the drawer reads its own files and catches
            // its own errors.
            buildDrawer();

            // Dismissed only while still showing.
            if(progressBox != null && progressBox.isShowing())
            {
                progressBox.dismiss();
            }
        }

        public void onPreExecute()
        {
            super.onPreExecute();
            progressBox.show();
        }
    }

    /**
     * Posts the account id to logout.php and clears the local session only when the server answers
     * "OK".
     */
    public class LogoutTask extends AsyncTask<Void, Void, String>
    {

        public ProgressBox progressBox = ProgressBox.setup(Home.this);

        public String doInBackground(Void... params)
        {
            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);

            return API.POST("logout.php", values);
        }

        public void onPostExecute(String data)
        {
            try
            {
                JSONObject results = new JSONObject(data);
                String sStatus = results.getString("Status");

                // Any status other than "OK" leaves every stored value unchanged and only shows a
                // toast.
                if(sStatus.equalsIgnoreCase("OK"))
                {
                    Toast.makeText(getBaseContext(), "You have been Logged out successfully.", Toast.LENGTH_LONG).show();

                    // Only AccountId is cleared in preferences; Username stays stored, while every
                    // App static field is emptied.
                    SharedPreferences.Editor editor = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
                    editor.putString("AccountId", "");
                    editor.commit();

                    App.sUsername = "";
                    App.sAccountId = "";
                    App.sStudentName = "";
                    App.sStudentGender = "";
                    App.sStudentPicture = "";

                    // Restarts at App with CLEAR_TOP and finishes this screen, so the user cannot
                    // go back into it.
                    Intent intent = new Intent(getApplicationContext(), App.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception e)
            {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            // Dismissed on success and on every failure path.
            if(progressBox != null && progressBox.isShowing())
            {
                progressBox.dismiss();
            }
        }

        public void onPreExecute()
        {
            super.onPreExecute();
            progressBox.show();
        }
    }

    /**
     * Asks the server to switch the session to the sibling whose id is given, then stores the new
     * account, rewrites the cached JSON files and restarts at Dashboard.
     */
    public class SwitchStudentTask extends AsyncTask<String, Void, String>
    {

        /**
         * Built from the context passed in, which the child click handler sets to this activity.
         */
        public final ProgressBox progressBox;

        public SwitchStudentTask(Context context)
        {
            progressBox = ProgressBox.setup(context);
        }

        public String doInBackground(String... params)
        {
            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            // params[0] is the sibling id taken from the tapped child row's sUrl.
            values.put("StudentId", params[0]);

            return API.POST("students.php", values);
        }

        public void onPostExecute(String data)
        {
            // If the activity is gone by the time the response arrives, all UI work is skipped,
            // including dismissing the progress box.
            if(!isDestroyed() && !isFinishing())
            {
                try
                {
                    JSONObject results = new JSONObject(data);
                    String sStatus = results.getString("Status");

                    // Any other status shows the server's Message text in a red snackbar instead.
                    if(sStatus.equalsIgnoreCase("OK"))
                    {
                        App.sUsername = results.getString("Username");
                        App.sAccountId = results.getString("AccountId");

                        SharedPreferences.Editor editor = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
                        editor.putString("AccountId", App.sAccountId);
                        editor.putString("Username", App.sUsername);
                        // Pending revision requests belong to the previous student, so they are
                        // reset to empty.
                        editor.putString("StudentRevisionRequest", "");
                        editor.putString("FatherRevisionRequest", "");
                        editor.putString("MotherRevisionRequest", "");
                        editor.commit();

                        // The cached files are replaced before the restart, so the next screen
                        // reads the new student's data through LoadStudentsTask and buildDrawer,
                        // and the lists fetch the new student's rows.
                        Common.clearCache(getBaseContext());
                        Common.writeFile(getBaseContext(), "students.json", results.getJSONArray("Students").toString());
                        Common.writeFile(getBaseContext(), "schools.json", results.getJSONArray("Schools").toString());
                        Common.writeFile(getBaseContext(), "policies.json", results.getJSONArray("Policies").toString());

                        // If several entries are not siblings, the last one's name, gender and
                        // picture are the values kept.
                        for(int i=0; i<results.getJSONArray("Students").length(); i++)
                        {
                            if(!results.getJSONArray("Students").getJSONObject(i).getString("Sibling").equalsIgnoreCase("Yes"))
                            {
                                App.sStudentName = results.getJSONArray("Students").getJSONObject(i).getString("Name");
                                App.sStudentGender = results.getJSONArray("Students").getJSONObject(i).getString("Gender");
                                App.sStudentPicture = results.getJSONArray("Students").getJSONObject(i).getString("Picture");
                            }
                        }

                        // CLEAR_TOP with finish() ends this screen so the restart reads the
                        // freshly written files.
                        Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        // The snackbar is anchored on the content frame so it shows over the
                        // current section.
                        View snackbarView = findViewById(R.id.flScreen);
                        Snackbar snackbar = Snackbar.make(snackbarView, results.getString("Message"), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                        snackbar.show();
                    }
                }
                catch(JSONException e)
                {
                    // Only JSONException is caught here, which covers a malformed body or a
                    // missing key.
                    View snackbarView = findViewById(R.id.flScreen);
                    Snackbar snackbar = Snackbar.make(snackbarView, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }

                // Dismissed after success or failure, but only while the activity is still alive.
                progressBox.dismiss();
            }
        }

        /**
         * Shows the progress box before the request starts.
         */
        public void onPreExecute()
        {
            super.onPreExecute();
            progressBox.show();
        }
    }

}
