/*
 * Tests the Scan tab's two inputs: a picture picked through a chooser, and a live barcode
 * detector. qrCode renders text into a 300×300 bitmap with ZXing so real codes are decoded.
 * pickPicture saves that bitmap as a PNG and returns its file URI as the chooser's result. A good
 * scan leads to the same name dialog that links do. The camera tests answer permission request
 * code 2 by hand and push frames straight into the fragment's barcodeDetector.
 */
package com.lorrotro.lorrotro.ui.scanToken;

import static com.lorrotro.lorrotro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.android.gms.vision.Frame;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrotro.lorrotro.MainActivity;
import com.lorrotro.lorrotro.R;
import com.lorrotro.lorrotro.data.InitializedModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    private InitializedModel app;

    @Before
    public void setUp() throws Exception {
        startServer();
        app = (InitializedModel) RuntimeEnvironment.getApplication();
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Each cell of the 300×300 matrix becomes the pixel at the same place, black when the cell
        // is set and white otherwise.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static MainActivity openScanTab() {
        MainActivity activity = start();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_scan_token);
        idle();
        return activity;
    }

    /** Presses the button and picks the picture in the chooser it opens. */
    private static void pickPicture(MainActivity activity, Bitmap picture) throws Exception {
        // The file goes in the activity's cache directory so a plain file URI can be returned; the
        // quality value of 100 has no effect for PNG.
        File file = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.button).performClick();
        // The click must have started an activity for result, and receiveResult is given that same
        // intent so the reply reaches the request that asked for it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void pictureOfQrCodeSetsUpTheToken() throws Exception {
        MainActivity activity = openScanTab();
        pickPicture(activity, qrCode("https://mobile.vendor.example/5p/Provision.aspx?customerId=SCAN1"));
        waitUntil("the name dialog", () -> dialogShowing("Enter a token name:"));

        enterTokenName("Scanned");
        assertTrue(app.getTokenList().contains("Scanned"));
        assertEquals("Scanned", app.getTokenName());
        assertTrue(new File(tokenDir("Scanned"), "logo.png").isFile());
        assertTrue(new File(tokenDir("Scanned"), "config.json").isFile());
        // No password chosen yet: the token tab sends a new user on to set one.
        assertEquals(R.id.navigation_setPassword, destination(activity));
    }

    @Test
    public void leavingWhileTheCodeDownloadsCancelsIt() throws Exception {
        // Paused before the scan, so the download waits until runAll, which comes after the tab
        // has changed.
        PausedExecutorService background = pauseBackground();
        MainActivity activity = openScanTab();
        pickPicture(activity, qrCode("https://mobile.vendor.example/5p/Provision.aspx?customerId=LEFT1"));
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_token);
        idle();
        // The queued work runs only after the tab is left, and its result must be dropped: no name
        // dialog appears and the token tab stays.
        background.runAll();
        idle();
        assertEquals(R.id.navigation_token, destination(activity));
        assertFalse(dialogShowing("Enter a token name:"));
    }

    @Test
    public void pictureWithoutCodeShowsTheFailedScanDialog() throws Exception {
        MainActivity activity = openScanTab();
        // An all-white bitmap holds no code, so decoding finds nothing and the failed-scan dialog
        // is expected.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pickPicture(activity, blank);
        waitUntil("the failed-scan dialog", () -> dialogShowing(activity.getString(R.string.QR_FAILSCANN)));
    }

    /**
     * Checks that the pending request used code 2. If the answer is a grant, it grants CAMERA in
     * the shadow application so later checks agree. It then delivers the answer to the activity as
     * the system would.
     */
    private static void answerCameraRequest(MainActivity activity, int result) {
        String[] camera = {Manifest.permission.CAMERA};
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        }
        activity.onRequestPermissionsResult(2, camera, new int[]{result});
        idle();
    }

    @Test
    public void grantedCameraScansAVendorCodeAndRefusesOthers() throws Exception {
        MainActivity activity = openScanTab();
        answerCameraRequest(activity, PackageManager.PERMISSION_GRANTED);
        ScanTokenFragment fragment = (ScanTokenFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();

        // receiveFrame runs detection on the bitmap and hands what it finds to the fragment's
        // processor, as a camera frame would. A code on a host other than the vendor's gets the
        // URL error toast.
        fragment.barcodeDetector.receiveFrame(new Frame.Builder().setBitmap(qrCode("https://example.org/token.zip")).build());
        idle();
        assertEquals(activity.getString(R.string.urlError), ShadowToast.getTextOfLatestToast());

        fragment.barcodeDetector.receiveFrame(new Frame.Builder()
                .setBitmap(qrCode("https://mobile.vendor.example/5p/Provision.aspx?customerId=CAM1")).build());
        waitUntil("the name dialog", () -> dialogShowing("Enter a token name:"));
    }

    @Test
    public void refusedCameraSaysSoAndAsksAgainAfterTheRationale() {
        MainActivity activity = openScanTab();
        answerCameraRequest(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(dialogShowing(activity.getString(R.string.camera_permission_nogranted)));

        // Back on the Scan tab after a refusal, the rationale shows first; its OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_token);
        idle();
        // The request left from the refusal must still be the latest after the tab returns,
        // because the rationale snackbar shows first. A new request is made only when its action
        // is clicked.
        Object refused = shadowOf(activity).getLastRequestedPermission();
        nav.setSelectedItemId(R.id.navigation_scan_token);
        idle();
        assertSame(refused, shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotSame(refused, shadowOf(activity).getLastRequestedPermission());
        answerCameraRequest(activity, PackageManager.PERMISSION_GRANTED);
    }
}
