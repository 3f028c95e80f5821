/*
 * Tests the token tab's code display and countdown, picking among several tokens, and the TOTP
 * generator itself. Tokens are stored as config JSON built around a hex seed. setUp sets
 * require-password to "2" so each start() opens straight on the token tab. Time moves only when
 * the tests advance Robolectric's main looper clock. The countdown's shared counter is read from
 * the LifecycleStateSaver singleton.
 */
package com.lorrotro.lorrotro;

import static com.lorrotro.lorrotro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotro.lorrotro.Controller.TOTPAlgorithm;
import com.lorrotro.lorrotro.data.InitializedModel;
import com.lorrotro.lorrotro.lib.LifecycleStateSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TokenJobTest {
    private static final String SEED_A = "3132333435363738393031323334353637383930";
    private static final String SEED_B = "0102030405060708090a0b0c0d0e0f1011121314";
    private InitializedModel app;

    @Before
    public void setUp() {
        app = (InitializedModel) RuntimeEnvironment.getApplication();
        app.setRequire_password("2");
    }

    private static String config(String seedHex) {
        return "{\"result\":\"success\",\"key\":\"" + seedHex + "\",\"gradient\":[\"#0d47a1\",\"#42a5f5\"]}";
    }

    /**
     * Parses the countdown label as an integer; a label holding anything but digits throws
     * NumberFormatException.
     */
    private static int secondsLeft(MainActivity activity) {
        return Integer.parseInt(((TextView) activity.findViewById(R.id.tv_progress_point)).getText().toString());
    }

    @Test
    public void tokenTabShowsTheCodeCountsDownAndRenewsIt() throws Exception {
        storeToken("Work", config(SEED_A));
        MainActivity activity = start();
        assertTrue(showsCodeFor(activity, SEED_A, 0));
        assertEquals("Work", ((TextView) activity.findViewById(R.id.name_token)).getText().toString());

        int first = secondsLeft(activity);
        // Five seconds of main-looper time must lower the label, which shows the countdown runs on
        // looper callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int later = secondsLeft(activity);
        assertTrue(first + " then " + later, later < first);

        // A synced clock 64 s ahead gives another code once the countdown ends and starts again.
        app.setTimeOffset(64000L);
        // Steps one second at a time, at most 60 times, until the label rises, which marks the
        // start of a new period. later keeps the last value seen before that jump.
        for (int i = 0; i < 60 && secondsLeft(activity) <= later; i++) {
            later = secondsLeft(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(secondsLeft(activity) > later);
        assertTrue(showsCodeFor(activity, SEED_A, 64000));
    }

    @Test
    public void comingBackToTheTokenTabKeepsOneCountdown() throws Exception {
        storeToken("Work", config(SEED_A));
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.navigation_token_list);
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(R.id.navigation_token, destination(activity));

        // The counter is read before and after five seconds; a second countdown left from the
        // first visit would make it drop about twice as fast as the elapsed time.
        long counter = LifecycleStateSaver.getInstance().getCounter();
        long clock = SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long counted = counter - LifecycleStateSaver.getInstance().getCounter();
        long passed = SystemClock.elapsedRealtime() - clock;
        // One countdown takes a second off the shared counter each second.
        assertTrue(counted + " ms counted in " + passed + " ms", Math.abs(counted - passed) <= 1000);
    }

    @Test
    public void initializedWithoutTokensShowsNoCode() {
        // Marking the app initialized with no stored token must give the token tab with a blank
        // code box.
        app.setInitialized(true);
        MainActivity activity = start();
        assertEquals(R.id.navigation_token, destination(activity));
        assertEquals("", ((TextView) activity.findViewById(R.id.box_code)).getText().toString().trim());
    }

    @Test
    public void withTwoTokensTheListPicksTheCurrentOne() throws Exception {
        storeToken("Alpha", config(SEED_A));
        storeToken("Beta", config(SEED_B));
        MainActivity activity = start();
        // With two tokens and none chosen, start asks for a pick, and the dialog's positive button
        // leads to the token list.
        assertTrue(dialogShowing("Please select a token from token list"));
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.navigation_token_list, destination(activity));

        ListView list = activity.findViewById(R.id.token_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds Beta, so clicking it makes the second stored token current.
        assertEquals("Beta", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(R.id.navigation_token, destination(activity));
        assertEquals("Beta", app.getTokenName());
        assertTrue(showsCodeFor(activity, SEED_B, 0));
    }

    @Test
    public void totpMatchesRfc6238Sha1Vectors() {
        // Times are given in milliseconds with a 30-second step. For example, 59000 ms is 59 s,
        // which falls in step 1. The last vector is far past any time that fits in 32-bit seconds.
        TOTPAlgorithm totp = new TOTPAlgorithm("12345678901234567890".getBytes(StandardCharsets.US_ASCII), 30);
        assertEquals("94287082", totp.getOTP(59000L));
        assertEquals("07081804", totp.getOTP(1111111109000L));
        assertEquals("14050471", totp.getOTP(1111111111000L));
        assertEquals("89005924", totp.getOTP(1234567890000L));
        assertEquals("69279037", totp.getOTP(2000000000000L));
        assertEquals("65353130", totp.getOTP(20000000000000L));
    }
}
