/*
 * Drives the deep-link import path under Robolectric. An ACTION_VIEW intent opens the token-URL
 * screen, its import button begins a download, and the name dialog completes the token. Each test
 * checks the shared application, cast to InitializedModel, for the token list, URL and name it
 * ends with. One test pauses the background executor to show that Cancel beats a download that is
 * already queued. Another stores a token first, so that a link to a different host is refused with
 * a toast.
 */
package com.lorrotro.lorrotro;

import static com.lorrotro.lorrotro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lorrotro.lorrotro.data.InitializedModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LinkJobTest {
    private InitializedModel app;

    @Before
    public void setUp() throws Exception {
        startServer();
        app = (InitializedModel) RuntimeEnvironment.getApplication();
    }

    /**
     * Every link must land on the token-URL screen first, so a wrong route fails here at the open
     * rather than later at the button click.
     */
    private static MainActivity openLink(String link) {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(R.id.navigation_token_url, destination(activity));
        return activity;
    }

    @Test
    public void linkImportsTheToken() {
        MainActivity activity = openLink("mitoken://mobile.authvendor.example/5p/Provision.aspx?customerId=LINK1");
        activity.findViewById(R.id.btnImportURL).performClick();
        waitUntil("the name dialog", () -> dialogShowing("Enter a token name:"));

        enterTokenName("Linked");
        assertTrue(app.getTokenList().contains("Linked"));
        assertTrue(new File(tokenDir("Linked"), "config.json").isFile());
        assertTrue(new File(tokenDir("Linked"), "logo.png").isFile());
        // No password chosen yet: the token tab sends a new user on to set one.
        assertEquals(R.id.navigation_setPassword, destination(activity));
    }

    @Test
    public void cancelForgetsTheLinkAndReturnsToTheTokenTab() {
        // Pausing before the click holds the queued download until runAll, so Cancel is handled
        // while that work is still waiting.
        PausedExecutorService background = pauseBackground();
        MainActivity activity = openLink("mitoken://mobile.authvendor.example/5p/Provision.aspx?customerId=LINK2");
        activity.findViewById(R.id.btnImportURL).performClick();
        activity.findViewById(R.id.btnCancel).performClick();
        idle();
        assertEquals(R.id.navigation_token, destination(activity));
        assertEquals("", app.getToken_URL());
        assertNull(app.getTokenName());

        // The download started before Cancel goes no further.
        background.runAll();
        idle();
        assertFalse(dialogShowing("Enter a token name:"));
    }

    @Test
    public void linkToAnotherHostIsRefusedWithATokenAlreadySetUp() throws Exception {
        // Having a token already stored is what makes the other.example host in the link count as
        // foreign and be refused.
        storeToken("First", "{\"key\":\"00\"}");
        MainActivity activity = openLink("mitoken://other.example/5p/Provision.aspx?customerId=LINK3");
        activity.findViewById(R.id.btnImportURL).performClick();
        idle();
        assertEquals(activity.getString(R.string.urlError), ShadowToast.getTextOfLatestToast());
    }
}
