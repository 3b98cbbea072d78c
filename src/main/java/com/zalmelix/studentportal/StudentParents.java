/*
 * Shows a student's father and mother profiles as two swipeable tabs. onCreate reads the Student
 * passed in the "Student" intent extra and sets up the toolbar. It then builds a pager adapter
 * holding one fragment per parent and links a TabLayout to it, giving each tab a custom title
 * view. Each fragment receives the student under the argument key "Child" when the adapter hands
 * it out. onResume asks the adapter to refresh.
 */
package com.zalmelix.studentportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.List;

public class StudentParents extends AppCompatActivity {
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Must be set before the adapter hands out fragments, because getItem copies it into each
     * fragment's arguments; it is null if the launching intent had no "Student" extra.
     */
    public Student objStudent;


    /**
     * Keeps fragments and titles in two parallel lists sharing one index, which addFragment keeps
     * aligned.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
        public TabPagerAdapter(final FragmentManager fm) {
            super(fm);
        }
        public void addFragment(final Fragment fragment, final String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }
        /**
         * Inflates the shared tab layout with no parent and fills its title from the same index in
         * titles.
         */
        public View createTabView(final int position) {
            final View tab = LayoutInflater.from(StudentParents.this).inflate(R.layout.tab, null);
            ((TextView) tab.findViewById(R.id.tvTitle)).setText(this.titles.get(position));
            return tab;
        }
        @Override
        public int getCount() {
            // The fragment count decides how many pages, and therefore tabs, exist.
            return this.fragments.size();
        }
        @Override
        public Fragment getItem(final int position) {
            // Returns the instance that was added rather than a new one, after giving it a fresh
            // bundle holding the current student.
            final Fragment fragment = this.fragments.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Child", objStudent);
            fragment.setArguments(bundle);
            return fragment;
        }
        @Override
        public CharSequence getPageTitle(final int position) {
            return this.titles.get(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_parents);

        // initialize crashlytics
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        fc.setCrashlyticsCollectionEnabled(true);
        fc.setUserId(App.sAccountId);
        fc.setCustomKey("Username", App.sUsername);

        objStudent = (Student) getIntent().getSerializableExtra("Student");

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Parents Profile");

        viewPager = findViewById(R.id.viewPager);

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new StudentParentsFather(), "Father Profile");
        adapter.addFragment(new StudentParentsMother(), "Mother Profile");

        viewPager.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both fragments alive while switching, so neither is
        // destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        tabLayout = findViewById(R.id.tabLayout);
        // setupWithViewPager builds the tabs from getPageTitle, so the custom views must be
        // attached after this call, one per tab index. Without auto-refresh, so that onResume's
        // notifyDataSetChanged does not rebuild the tabs and drop these views.
        tabLayout.setupWithViewPager(viewPager, false);

        // The loop relies on the tab count equalling the adapter's page count, so index i lines up
        // with titles.get(i).
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(adapter.createTabView(i));
        }

        // Opens on the father tab, the first one added.
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the system Back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front. getItemPosition is not overridden, so
        // FragmentPagerAdapter's default reports every page as unchanged and the existing
        // fragments are kept rather than recreated.
        viewPager.getAdapter().notifyDataSetChanged();
    }

}
