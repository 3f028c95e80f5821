/*
 * Gives Robolectric tests one way to start MainActivity, drain the main looper, hold and release
 * AsyncTask work, read dialogs and the shown code, plant stored tokens, and run a separate server
 * process on local port 443. Work posted to the main looper only runs when idle or waitUntil
 * drains it, so checks on UI state follow one of them.
 */
package com.lorrotro.lorrotro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.Controller.TOTPAlgorithm;
import com.lorrotro.lorrotro.Controller.Util;
import com.lorrotro.lorrotro.lib.LifecycleStateSaver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, waits for its background steps, and runs the server stand-in
 * (stubs/server) in its own process.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static MainActivity start(Intent intent) {
        LifecycleStateSaver.setThisInstance(31000, "", null);
        // setup moves the activity through create, start, resume and visible; idle then runs what
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background tasks post their results. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 60 seconds; the 20 ms sleep lets real background threads finish between
        // drains of the looper.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Holds the app's background tasks until the test runs them. */
    public static PausedExecutorService pauseBackground() {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work is queued in this executor until the caller runs it, so a test can pick
        // the moment each step happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    public static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The code the token tab must show, per RFC 6238 with the step TokenFragment uses. */
    public static boolean showsCodeFor(MainActivity activity, String seedHex, long offset) {
        String shown = ((TextView) activity.findViewById(R.id.box_code)).getText().toString();
        // A 32-second step; offset shifts the moment the expected code is computed for.
        TOTPAlgorithm totp = new TOTPAlgorithm(Util.hexStringToByteArray(seedHex), 32);
        long now = System.currentTimeMillis() + offset;
        // Also accepting the code from 2 seconds earlier covers a step boundary between showing
        // and checking: at 64.5 s the counter is 2, at 62.5 s it is 1.
        return shown.equals(totp.getOTP(now)) || shown.equals(totp.getOTP(now - 2000));
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static boolean dialogShowing(CharSequence text) {
        Dialog dialog = latestDialog();
        // The text only has to appear inside some TextView of the latest dialog, searched
        // depth-first from its decor view.
        return dialog != null && dialog.isShowing() && viewWithText(dialog.getWindow().getDecorView(), text);
    }

    private static boolean viewWithText(View view, CharSequence text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (viewWithText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Types the name into the token name dialog and presses Done. */
    public static EditText enterTokenName(String name) {
        // Assumes the latest dialog is the name dialog and fills its first EditText; returning the
        // field lets callers read the error it was given.
        Dialog dialog = latestDialog();
        EditText field = editText(dialog.getWindow().getDecorView());
        field.setText(name);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return field;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static File tokenDir(String name) {
        // getDir puts the folder under the app's private data with an "app_" prefix, giving
        // app_mitoken/<name>.
        return new File(RuntimeEnvironment.getApplication().getDir("mitoken", Context.MODE_PRIVATE), name);
    }

    /** A token stored as the import jobs leave it: its folder, config.json and registration. */
    public static void storeToken(String name, String configJson) throws IOException {
        File dir = tokenDir(name);
        // The folder, a UTF-8 config.json and the registration plus initialized flag on the
        // application are set in that order.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config.json"))) {
            out.write(configJson.getBytes(StandardCharsets.UTF_8));
        }
        com.lorrotro.lorrotro.data.InitializedModel app =
                (com.lorrotro.lorrotro.data.InitializedModel) RuntimeEnvironment.getApplication();
        app.registerToken(name);
        app.setInitialized(true);
    }

    public static synchronized void startServer() throws Exception {
        // Anything already accepting connections on local port 443 counts as the server, so
        // repeated calls reuse one process.
        if (listening()) {
            return;
        }
        // Runs the server source file with the same Java installation as the tests, its output
        // mixed into theirs.
        new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/VendorServer.java").inheritIO().start();
        // A hook is added each time a server is started, so it is stopped when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(AppTestSupport::destroyServers));
        // Waits up to 300 × 100 ms = 30 s for the port to open and returns without failing if it
        // never does.
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the server this test JVM started, whichever Robolectric sandbox started it. */
    public static synchronized void stopServer() throws Exception {
        destroyServers();
        // Waits up to 10 s for the port to close so the next step sees the server gone.
        for (int i = 0; i < 100 && listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static void destroyServers() {
        // Only children of this JVM whose command line mentions VendorServer are stopped; a
        // missing command line reads as empty and matches nothing.
        ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("VendorServer"))
                .forEach(ProcessHandle::destroy);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
