/*
 * Opens the dev-controls activity under Robolectric with the ACTION_DEV_CONTROLS intent. It checks
 * that the activity stays open, starts nothing else, shows the internal-tools title and has three
 * tabs. For each tab it selects that pager page and idles the main looper so the page fragment
 * gets created and attached. It then looks up that fragment by its pager tag and checks that a
 * view unique to the page is there.
 */
package com.nortarix.jps.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nortarix.jps.Constants;
import com.nortarix.jps.JpsTestBase;
import com.nortarix.jps.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DevControlActivityTest extends JpsTestBase {
  @Test
  public void infoActionShowsTheThreeTabs() {
    DevControlActivity activity = Robolectric.buildActivity(DevControlActivity.class,
        new Intent(Constants.ACTION_DEV_CONTROLS)).setup().get();

    assertFalse(activity.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.internal_tools_screen_title), activity.getTitle().toString());
    TabLayout tabs = activity.findViewById(R.id.devToolTabs);
    assertEquals(3, tabs.getTabCount());
    String[] titles = {"Launcher", "Jolt", "Device"};
    // The Launcher and Jolt pages are both checked through appDetailsUpdateUrlEdit, so each of
    // those page layouts must contain a view with that id.
    int[] shown = {R.id.appDetailsUpdateUrlEdit, R.id.appDetailsUpdateUrlEdit, R.id.deviceNameAnswer};
    ViewPager pager = activity.findViewById(R.id.tabViewPager);
    for (int i = 0; i < 3; i++) {
      assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
      pager.setCurrentItem(i);
      shadowOf(Looper.getMainLooper()).idle();
      // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives its
      // page fragments. The tab title is the assertion message, so a failure names the page.
      assertNotNull(titles[i], activity.getSupportFragmentManager()
          .findFragmentByTag("android:switcher:" + R.id.tabViewPager + ":" + i).getView().findViewById(shown[i]));
    }
  }
}
