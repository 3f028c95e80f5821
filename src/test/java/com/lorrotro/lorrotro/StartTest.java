/*
 * Starts MainActivity with no stored state and checks the first screen. The token tab says
 * initialization is required and hides its initialized view, and the options menu hides the
 * sync-time and token-list items. It then switches to the scan tab through the bottom navigation,
 * showing that tabs switch before any setup.
 */
package com.lorrotro.lorrotro;

import static com.lorrotro.lorrotro.AppTestSupport.destination;
import static com.lorrotro.lorrotro.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshAppOpensTokenTabUninitializedWithMenuHiddenAndTabsSwitch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertEquals("Initialization Required", ((TextView) activity.findViewById(R.id.text_token)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.view_initialized).getVisibility());
        // The menu is built into a fresh RoboMenu so the visibility of the items
        // onCreateOptionsMenu sets can be read directly.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.navigation_sync_time).isVisible());
        assertFalse(menu.findItem(R.id.navigation_token_list).isVisible());

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_scan_token);
        idle();
        assertEquals(R.id.navigation_scan_token, destination(activity));
        assertEquals("Scan QR", ((TextView) activity.findViewById(R.id.text_scan_token)).getText().toString());
    }
}
