/*
 * Exercises the sync-time screen against one configured time server. openSyncTime stores a token
 * whose config lists that server, opens the screen from the options menu and checks that the token
 * name is shown. Each test then presses Sync and waits for the status text. Success is judged by
 * the stored clock offset being under five seconds either way.
 */
package com.lorrotro.lorrotro;

import static com.lorrotro.lorrotro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lorrotro.lorrotro.data.InitializedModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private InitializedModel app;

    @Before
    public void setUp() throws Exception {
        startServer();
        app = (InitializedModel) RuntimeEnvironment.getApplication();
        // With "2" each start skips the password screens and opens on the token tab, which the
        // options menu needs.
        app.setRequire_password("2");
    }

    private static MainActivity openSyncTime(String timeServer) throws Exception {
        storeToken("Work", "{\"key\":\"3132333435363738393031323334353637383930\",\"gradient\":[\"#0d47a1\",\"#42a5f5\"],"
                + "\"timeServers\":[\"" + timeServer + "\"]}");
        MainActivity activity = start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.navigation_sync_time));
        idle();
        assertEquals(R.id.navigation_sync_time, destination(activity));
        assertEquals("Work", ((TextView) activity.findViewById(R.id.textActivate)).getText().toString());
        return activity;
    }

    private static boolean shows(MainActivity activity, int message) {
        return ((TextView) activity.findViewById(R.id.timeSyncText)).getText().toString().equals(activity.getString(message));
    }

    @Test
    public void syncStoresTheServerClockOffset() throws Exception {
        MainActivity activity = openSyncTime("https://mobile.authvendor.example/4/time");
        activity.findViewById(R.id.btnSync).performClick();
        waitUntil("the sync", () -> shows(activity, R.string.synctimeokmsg));
        assertTrue(Math.abs(app.getTimeOffset()) < 5000);
    }

    @Test
    public void secondFailedSyncSaysSo() throws Exception {
        // Port 9 on the vendor host gives no time reply here. The first press shows the raw
        // failure text, and only the second press shows the failure string resource.
        MainActivity activity = openSyncTime("https://mobile.authvendor.example:9/4/time");
        activity.findViewById(R.id.btnSync).performClick();
        waitUntil("the first failure", () -> ((TextView) activity.findViewById(R.id.timeSyncText)).getText().toString()
                .startsWith("Failed retrieving time from server"));
        activity.findViewById(R.id.btnSync).performClick();
        waitUntil("the failure message", () -> shows(activity, R.string.synctimeerrormsg));
    }
}
