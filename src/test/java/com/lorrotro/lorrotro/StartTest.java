package com.lorrotro.lorrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;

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
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("Initialization Required", ((TextView) activity.findViewById(R.id.text_token)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.view_initialized).getVisibility());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.navigation_sync_time).isVisible());
        assertFalse(menu.findItem(R.id.navigation_token_list).isVisible());

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_scan_token);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(R.id.navigation_scan_token, currentDestination(activity));
        assertEquals("Scan QR", ((TextView) activity.findViewById(R.id.text_scan_token)).getText().toString());
    }

    static int currentDestination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }
}
