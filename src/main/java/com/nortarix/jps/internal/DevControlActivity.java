/*
 * Hosts three tabs (launcher, managed app and device) in a view pager linked to a tab layout.
 * Every resume recalculates the current app state. Unless the activity was started with the
 * dev-controls action, it then launches the managed app at once, so this screen stays up only when
 * opened with that action.
 */
package com.nortarix.jps.internal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nortarix.jps.Constants;
import com.nortarix.jps.R;
import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.util.IntentLauncher;

/**
 * Handles the visual presentation of data about JPS and the state of the managed apps.
 */
public class DevControlActivity extends AppCompatActivity {

    public static final String TAG = "JPS Dev Controls";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_control);
        setTitle(R.string.internal_tools_screen_title);

        TabLayout tabs = findViewById(R.id.devToolTabs);
        ViewPager viewPager = findViewById(R.id.tabViewPager);

        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, not only on creation, so the state is recalculated
        // before the launch check below.
        AppStateService.calculateCurrentState();
        super.onResume();

        // Dev controls stay open only for the info action; otherwise Jolt is launched
        if (!Constants.ACTION_DEV_CONTROLS.equals(getIntent().getAction())) {
            IntentLauncher.launchJolt(this);
        }
    }

    /**
     * Three fixed pages; getItem and getPageTitle must list them in the same order, and getCount
     * must match the number of cases.
     */
    private static class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new LauncherTabFragment();
                case 1:
                    return new JoltTabFragment();
                case 2:
                    return new DeviceTabFragment();
                // Not reached while getCount returns 3.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Launcher";
                case 1:
                    return "Jolt";
                case 2:
                    return "Device";
                default:
                    return "";
            }
        }
    }
}
