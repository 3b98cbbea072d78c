/*
 * Shows a two-tab pager, Photos and Videos, each tab a HomeAlbums fragment given the same Student.
 * onCreateView registers both tabs with TabPagerAdapter, links the pager to the TabLayout and
 * opens on the first tab. getItem fills in each fragment's arguments whenever the pager asks for
 * that page.
 */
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

public class HomeGallery extends Fragment
{
	public View 			vRoot;
	public Student 		student;
	public ViewPager 	    viewPager;
	public TabLayout 		tabLayout;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		// Reusing the earlier view keeps the adapter and both album fragments from being built
		// again.
		if (vRoot != null)
			return vRoot;
		vRoot  = inflater.inflate(R.layout.home_gallery, container, false);
		student = (Student) getArguments().getSerializable("Student");
		viewPager  = vRoot.findViewById(R.id.viewPager);
		// set up tabs
		TabPagerAdapter objTabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		objTabPagerAdapter.addFragment(new HomeAlbums(), "Photos");
		objTabPagerAdapter.addFragment(new HomeAlbums(), "Videos");
		viewPager.setAdapter(objTabPagerAdapter);
		// A limit equal to the page count (2) keeps both tabs alive while the user switches
		// between them.
		viewPager.setOffscreenPageLimit(objTabPagerAdapter.getCount());
		tabLayout = vRoot.findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.setCurrentItem(0);
		return vRoot;
	}


	//***** INNER CLASS - TAB PAGER ADAPTER ***********************************************************//
	public class TabPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * The two lists stay matched by index because addFragment appends to both.
		 */
		public final List<Fragment> fragments = new ArrayList<>();
		public final List<String> titles = new ArrayList<>();

		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public void addFragment(Fragment fragment, String title)
		{
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// Returns the prebuilt instance rather than creating one, and sets its arguments on
			// every request.
			Fragment fragment = fragments.get(position);
			Bundle bundle = new Bundle();
			bundle.putSerializable("Student", student);
			// Type is the title's first five characters, so "Photos" gives "Photo" and "Videos"
			// gives "Video"; a title shorter than five characters would throw
			// StringIndexOutOfBoundsException.
			bundle.putSerializable("Type", titles.get(position).substring(0, 5));
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles.get(position);
		}
	} //****** end of inner class

}
