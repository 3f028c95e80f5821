/*
 * Runs the import tab against the local server process: a full online import and the files it
 * leaves, the rules of the name dialog and replacing a name in use, a rotation mid-import, and two
 * server failures. setUp starts or reuses the server before each case, so a case that stops it
 * does not affect the next one; cases that pause the background executor step through the import
 * one queued batch at a time.
 */
package com.lorrotro.lorrotro;

import static com.lorrotro.lorrotro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorrotro.lorrotro.Controller.Util;
import com.lorrotro.lorrotro.data.InitializedModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {
    private InitializedModel app;

    @Before
    public void setUp() throws Exception {
        startServer();
        app = (InitializedModel) RuntimeEnvironment.getApplication();
    }

    /**
     * Each case starts a fresh activity and switches to the import tab through the bottom bar, as
     * a user would.
     */
    private MainActivity openImportTab() {
        MainActivity activity = start();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_import_token);
        idle();
        return activity;
    }

    @Test
    public void onlineImportSetsUpTheToken() throws Exception {
        MainActivity activity = openImportTab();
        TextView code = activity.findViewById(R.id.text_import_token);
        // The name dialog shows up only after the loading code is on screen, so the code is read
        // once the dialog appears.
        waitUntil("the name dialog", () -> dialogShowing("Enter a token name:"));
        String loadingCode = code.getText().toString();
        // The loading code must be 8 digits; the server's user name is later expected to be "user"
        // followed by it.
        assertTrue(loadingCode, loadingCode.matches("\\d{8}"));

        enterTokenName("Work");
        // Registration in the session marks the end of the import, after the files below are
        // written.
        waitUntil("the token registered", () -> app.getTokenList().contains("Work"));

        File dir = tokenDir("Work");
        JSONObject config = new JSONObject(Util.readStringFromStream(new FileInputStream(new File(dir, "config.json")), "UTF-8"));
        // 40 lower-case hex digits, so the stored key is 20 bytes.
        assertTrue(config.getString("key").matches("[0-9a-f]{40}"));
        assertEquals("user" + loadingCode, config.getString("userName"));
        assertTrue(new File(dir, "logo.png").isFile());
        assertTrue(new File(dir, "passwordSettings.json").isFile());
        assertEquals("Work", app.getTokenName());
        assertTrue(app.getInitialized());
        // No password chosen yet: the token tab sends a new user on to set one.
        assertEquals(R.id.navigation_setPassword, destination(activity));

        activity.findViewById(R.id.btnNoPassword).performClick();
        idle();
        assertEquals(R.id.navigation_token, destination(activity));
        // The code shown must match one computed here from the stored key, with no clock offset.
        assertTrue(showsCodeFor(activity, config.getString("key"), 0));
        assertNotNull(((ImageView) activity.findViewById(R.id.image_token)).getDrawable());
    }

    @Test
    public void nameDialogRefusesBadNamesAndAsksToReplaceOneInUse() throws Exception {
        // A token named Work already exists with a placeholder key, so the dialog should ask
        // before replacing it.
        storeToken("Work", "{\"key\":\"00\"}");
        MainActivity activity = openImportTab();
        waitUntil("the name dialog", () -> dialogShowing("Enter a token name:"));

        // Each refused name leaves the dialog open with an error on the field; the messages,
        // double space included, are compared exactly.
        assertEquals("Token name  required", enterTokenName("  ").getError().toString());
        assertEquals("Token name can only contain 30 digits",
                enterTokenName("abcdefghijabcdefghijabcdefghij1").getError().toString());
        assertEquals("Token name can only contain letters and numbers", enterTokenName("Work-2").getError().toString());
        assertTrue(dialogShowing("Enter a token name:"));

        enterTokenName("Work");
        assertTrue(dialogShowing("is already initialised"));
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the token replaced", () -> new File(tokenDir("Work"), "logo.png").isFile() && app.getTokenName() != null);
        JSONObject config = new JSONObject(Util.readStringFromStream(
                new FileInputStream(new File(tokenDir("Work"), "config.json")), "UTF-8"));
        // The placeholder "00" must have been replaced by a full 40-digit key.
        assertTrue(config.getString("key").matches("[0-9a-f]{40}"));
    }

    @Test
    public void rotatingDuringTheImportRunsOneImport() {
        // Background work is held from the start, so the rotation below happens before any of the
        // import runs.
        PausedExecutorService background = pauseBackground();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_import_token);
        idle();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change destroys and recreates the activity while the import is still
        // queued.
        controller.configurationChange(landscape);
        idle();

        // Up to 10 rounds, since each finished step may queue the next one.
        for (int i = 0; i < 10 && background.hasQueuedTasks(); i++) {
            background.runAll();
            idle();
        }
        assertTrue(dialogShowing("Enter a token name:"));
        // Only one dialog was ever shown, so the recreated activity did not start a second import.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedTokenInfoRequestSaysSo() throws Exception {
        PausedExecutorService background = pauseBackground();
        MainActivity activity = openImportTab();
        TextView code = activity.findViewById(R.id.text_import_token);
        // Up to 5 rounds until the loading code is shown, releasing one step at a time.
        for (int i = 0; i < 5 && !code.getText().toString().matches("\\d{8}"); i++) {
            background.runAll();
            idle();
        }
        background.runAll();  // the seed; the token info request follows
        idle();
        // The server is stopped between queuing and running the token info request, so only that
        // request fails.
        stopServer();
        background.runAll();
        idle();
        // The failure reaches the user as a toast with this exact text.
        assertEquals("Failed getting token info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverOutOfReachFailsTheLoadingCodeAndFinishes() throws Exception {
        // With the server down from the start, the request for a loading code fails and the
        // activity should finish with this toast.
        stopServer();
        MainActivity activity = openImportTab();
        waitUntil("the activity to finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.failLoadingCode), ShadowToast.getTextOfLatestToast());
    }
}
