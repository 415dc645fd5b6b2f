/*
 * Hosts the main tab screen: a container view shows one fragment at a time, switched by the tab
 * bar buttons, while the centre add button opens a dialog that starts TrackingActivity for cycling
 * or running. On creation it wires the buttons, reopens TrackingActivity if SensorManager reports
 * an ongoing session, and asks MeterAPI to push the locally followed users to the server.
 * setActiveTabBar only recolours buttons, so each tab handler calls it alongside its own fragment
 * replace. The nested SectionsPagerAdapter serves three PlaceholderFragment pages numbered from
 * one.
 */
package com.telderen.meterapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MainActivity extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the tab bar container and show the browser fragment by default.
        // This is the first tab.
        // Browser is the initial tab; add is used because the container starts empty, while the
        // tab handlers use replace. A recreated activity gets its shown fragment back by itself.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.containerView, BrowserFragment.newInstance());
            ft.commit();
        }

        // Initialize the browser tab
        ImageButton browserButton = (ImageButton) findViewById(R.id.tabBrowserButton);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler passes a fixed index to setActiveTabBar, which compares it with the
                // child position in tabBar, so these numbers (0, 1, 3, 4) must follow the layout's
                // order. No handler passes 2, because the add button opens a dialog rather than a
                // tab.
                setActiveTabBar(0);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // replace discards the shown fragment and creates a fresh BrowserFragment on each
                // tap, so its state is not kept between tab switches. Nothing is added to the back
                // stack, so Back leaves the activity instead of returning to the previous tab.
                ft.replace(R.id.containerView, BrowserFragment.newInstance());
                ft.commit();
            }
        });

        // Initialize the search tab
        ImageButton searchButton = (ImageButton) findViewById(R.id.tabSocialButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTabBar(1);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.containerView, SearchFragment.newInstance());
                ft.commit();
            }
        });

        // Initialize the start tracking tab
        ImageButton addButton = (ImageButton) findViewById(R.id.tabAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight does not change here; the current tab stays shown while the dialog
                // is open.
                startTracking();
            }
        });

        // Initialize the news tab
        ImageButton newsButton = (ImageButton) findViewById(R.id.tabNewsButton);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTabBar(3);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.containerView, NewsFragment.newInstance());
                ft.commit();
            }
        });

        // Initialize the profile tab
        ImageButton profileButton = (ImageButton) findViewById(R.id.tabProfileButton);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTabBar(4);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.containerView, ProfileFragment.newInstance());
                ft.commit();
            }
        });

        // Check if a Session is ongoing. If it is, then start the tracking activity
        if (SensorManager.getInstance(this).restoreLastSession()) {
            Intent intent = new Intent(this, TrackingActivity.class);
            startActivity(intent);
        }

        // Update the list of followed users with the server in case of changes
        MeterAPI.getInstance(this).updateFollowedUsers();
    }

    /**
     * Helper to highlight the currently-selected tab
     * @param active    The tab index
     */
    private void setActiveTabBar(int active) {
        // Every child of tabBar is cast to ImageButton, so any other view type there would throw
        // ClassCastException. All backgrounds are cleared first, then the one at index active is
        // set; an out-of-range value leaves every button transparent.
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.tabBar);
        for (int i=0; i<viewGroup.getChildCount(); i++) {
            ImageButton button = (ImageButton) viewGroup.getChildAt(i);
            button.setBackgroundResource(android.R.color.transparent);
            if (i == active) {
                button.setBackgroundResource(R.drawable.button_blue_gradient);
            }
        }
    }

    /**
     * Start a new tracking activity. Ask user for the type of activity
     */
    private void startTracking() {
        // Positive starts TrackingActivity with the extra "cycling" true and neutral with false.
        // Negative only closes the dialog, and dismissing it by touching outside starts nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.start_exercise_title);
        builder.setPositiveButton(R.string.cycling, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MainActivity.this, TrackingActivity.class);
                intent.putExtra("cycling", true);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.running, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MainActivity.this, TrackingActivity.class);
                intent.putExtra("cycling", false);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Positions 0 to 2 become section numbers 1 to 3 in getItem and titles "SECTION 1" to "SECTION
     * 3" in getPageTitle. Any other position gets a null title.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }

    /**
     * The section number is stored in the arguments bundle, which is kept when the fragment is
     * recreated; onCreateView only inflates fragment_main.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }
}
