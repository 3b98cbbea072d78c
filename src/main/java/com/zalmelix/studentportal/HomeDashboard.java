package com.zalmelix.studentportal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the Overview, Gallery and Newsfeed pages under a tab bar. Arguments must be set before the
 * view is created: "Tab" picks the opening page and "Student" is passed on to each page.
 */
public class HomeDashboard extends Fragment
{
    public View vRoot;
    public TabLayout tabLayout;
    public Student student;
    public ViewPager viewPager;
    public int tabIndex = 0;

    public HomeDashboard() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The first inflated view is kept and returned again, so the pager, adapter and page
        // fragments are built only once per fragment instance.
        if (vRoot != null)
            return vRoot;

        // Get root view
        vRoot = inflater.inflate(R.layout.home_dashboard, container, false);

        // Get UI tab index
        tabIndex = getArguments().getInt("Tab");

        // Get student
        this.student = (Student) getArguments().getSerializable("Student");

        // Get View Pager
        viewPager = vRoot.findViewById(R.id.viewPager);

        // Setup fragments to tabs -a.k.a adaptive
        FragmentTabsAdapter ftAdapter = new FragmentTabsAdapter(getChildFragmentManager());

        // Feed tab with fragments
        ftAdapter.addFragment(new HomeOverview(), "Overview");
        // Page index follows add order, so a "Tab" value of 0, 1 or 2 opens Overview, Gallery or
        // Newsfeed. A missing "Tab" reads as 0.
        ftAdapter.addFragment(new HomeGallery(), "Gallery");
        ftAdapter.addFragment(new HomeNewsfeed(), "Newsfeed");

        // Associate tab panel with selected fragments
        viewPager.setAdapter(ftAdapter);

        // Will keep all fragments in view -a.k.a not destroy
        viewPager.setOffscreenPageLimit( ftAdapter.getCount() );

        // Get tab layout
        tabLayout = vRoot.findViewById(R.id.tabLayout);

        // Wire tabs to panels
        tabLayout.setupWithViewPager(viewPager);

        // Select (activate) the tab
        viewPager.setCurrentItem(tabIndex);

        return vRoot;
    }


    //********************************************
    // Tabs Adapter (fragments to tabs)
    //********************************************
    public class FragmentTabsAdapter extends FragmentPagerAdapter
    {
        // Objects
        public final List<Fragment> alFragments = new ArrayList<>();
        public final List<String> alTitles = new ArrayList<>();

        // PUBLIC METHODS ***************************

        // Fragment manager constructor
        public FragmentTabsAdapter(FragmentManager fragment_manager)
        {
            super(fragment_manager);
        }

        // Add fragments & titles to ArrayList
        public void addFragment(Fragment fraFragment, String sTitle)
        {
            // Add fragment
            this.alFragments.add(fraFragment);

            // Add title
            this.alTitles.add(sTitle);
        }

        // Get fragments count
        @Override
        public int getCount()
        {
            // Fragments and titles are always added in pairs, so this count also bounds the title
            // list.
            return this.alFragments.size();
        }

        // Get fragment by position and pass the student to it
        @Override
        public Fragment getItem(int iPosition)
        {
            // Get fragment
            Fragment oFragment = this.alFragments.get(iPosition);

            // Bind instance of class
            Bundle objBundle = new Bundle();

            // Add arguments to bundle
            objBundle.putSerializable("Student", student);

            // Pass bundle as argument to fragments
            oFragment.setArguments(objBundle);

            // The same stored instance is returned for a position each time. Its arguments are
            // replaced by a fresh bundle holding the current student.
            return oFragment;
        }

        // Get tab title (by position)
        @Override
        public CharSequence getPageTitle(int iPosition)
        {
            return this.alTitles.get(iPosition);
        }
    }
}
