/*
 * Reads a QR code either from the live back-camera preview or from a gallery image, and turns an
 * accepted code into a locally stored token. An accepted string starts a FetchZipFilesFromQR task.
 * The task empties a private tmp_zip directory, downloads and unpacks a zip into it, then checks
 * and rewrites its config.json. The user then names the token, the tmp files are moved into a
 * directory of that name under the private mitoken directory, and the token is registered in the
 * app session before navigating on. The task and the dialogs share fragment fields (tmpDirectory,
 * failException, urlToProcess and the task itself), so a download must have run before
 * doInitialisation reads tmpDirectory.
 */
package com.lorrotro.lorrotro.ui.scanToken;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.lorrotro.lorrotro.Controller.Import;
import com.lorrotro.lorrotro.Controller.Util;
import com.lorrotro.lorrotro.R;
import com.lorrotro.lorrotro.data.AppData;
import com.lorrotro.lorrotro.data.InitializedModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanTokenFragment extends Fragment {
    public static final String UseFlash = "UseFlash";
    public static final String AutoFocus = "AutoFocus";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int CAMERA_PERMISSION = 2;
    public Context context;
    private ScanTokenViewModel scanTokenViewModel;
    private static final int GMS_HANDLER = 9001;
    /**
     * Last string accepted by processString, kept so the retry button in AlertManager can start a
     * fresh download of the same URL.
     */
    private String urlToProcess = "";
    View root;
    SurfaceView surfaceView;
    ProgressDialog progressDialog;
    CameraSource cameraSource;
    TextView text_token;
    Button picture_from_gallery;
    /**
     * Resolved when the fragment object is constructed; app_session is the same object cast to
     * InitializedModel and is used below for the token registry, the current token name, and the
     * initialised and in-scan-image flags.
     */
    Application application = (Application) InitializedModel.getContext();
    InitializedModel app_session = ((InitializedModel) application);
    InputImage image;
    /**
     * Wraps the application's base context, so getDir and the content resolver used below are
     * reached through the application rather than through the fragment's host activity.
     */
    ContextWrapper cw = new ContextWrapper(app_session.getBaseContext());

    /**
     * Null until the first FetchZipFilesFromQR.onPreExecute assigns the tmp_zip directory;
     * onPostExecute and doInitialisation read it afterwards.
     */
    private File tmpDirectory = null;
    /**
     * Written by the download task on its background thread and read on the main thread in
     * onPostExecute and in the AlertManager messages; null means the last run has not failed.
     */
    Exception failException = null;
    FetchZipFilesFromQR fetchZipFilesFromQR;
    /**
     * Last value handled from the camera path, used to ignore the same code seen again on the
     * following frames.
     */
    String QRURL = "";
    private static String TAG = "ScannTokenFragment";
    /**
     * Request code that onActivityResult matches to recognise the gallery result.
     */
    int SELECT_FROM_GALLERY = 200;
    BarcodeDetector barcodeDetector;

    /**
     * Gets the view model scoped to this fragment, inflates the layout, and wires the heading text
     * and the gallery button; the camera is not started here but in onActivityCreated.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        scanTokenViewModel =
                new ViewModelProvider(this).get(ScanTokenViewModel.class);
        root = inflater.inflate(R.layout.fragment_scan_token, container, false);

        final TextView textView = root.findViewById(R.id.text_scan_token);
        surfaceView = root.findViewById(R.id.surfaceCameraPreview);
        text_token = root.findViewById(R.id.text_token);
        picture_from_gallery = root.findViewById(R.id.button);
        // Bound to the view lifecycle owner, so the observer is removed when the view is destroyed
        // and never writes into a discarded TextView.
        scanTokenViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                textView.setText(s);
            }
        });

        picture_from_gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectImage();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retains the fragment instance across configuration changes, so the running task and the
        // shared fields outlive a recreated activity.
        setRetainInstance(true);
        // With the permission already granted, the camera pipeline is built at once; otherwise it
        // is built from onRequestPermissionsResult after the user grants it.
        int rc = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            scannProcessStart();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Builds a QR-only detector and a camera source that feeds it, then ties the camera to the
     * preview surface: the camera starts when the surface is created and stops when it is
     * destroyed. Each call creates new instances and replaces the fields.
     */
    public void scannProcessStart() {
        barcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // Requests a 640 by 480 preview at 15 frames per second from the back camera, with
        // autofocus on.
        cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(640, 480)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // CameraSource.start needs the camera permission, so without it the preview is
                // simply left blank.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    // An IOException from start is only logged; no message reaches the user.
                    cameraSource.start(surfaceHolder);

                } catch (IOException ex) {
                    Log.e("SCANN ERROR", ex.toString());
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping frees the camera while the surface is gone; the camera source itself is
                // released in onDestroyView.
                cameraSource.stop();

            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // receiveDetections runs off the main thread, so the work is posted to
                // text_token's handler before it touches the vibrator, the toasts or the dialogs.
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                if (qrCodes.size() != 0) {
                    text_token.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only react to a code that differs from the last processed one
                            if (qrCodes.valueAt(0).displayValue.equals(QRURL) == false) {
                                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(1000);
                                processString(qrCodes.valueAt(0).displayValue);
                                // QRURL is set after processString, which itself clears QRURL, so
                                // the stored value survives. Example: the same code X on three
                                // frames; the first sees QRURL as "" and processes X, and the next
                                // two match X and are skipped until another code appears.
                                QRURL = qrCodes.valueAt(0).displayValue;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the camera permission directly when no rationale is due; when Android reports that
     * a rationale should be shown, an indefinite Snackbar explains it first.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Request camera permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, CAMERA_PERMISSION);
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(getActivity(), permissions,
                        CAMERA_PERMISSION);
            }
        };
        // The rationale asks first; its OK sends the request.
        Snackbar.make(root, R.string.camera_permission_nogranted, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    /**
     * Handles only the CAMERA_PERMISSION request: a grant builds the scanning pipeline, and a
     * denial leaves the preview off and shows a dialog whose OK button only closes it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array, as when the request is interrupted, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            scannProcessStart();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle("No Camera Permission")
                .setMessage(R.string.camera_permission_nogranted)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Starts a download only for strings with the fixed https prefix; anything else gets an error
     * toast. QRURL is cleared in both cases. The camera callback stores the code again right
     * after, while a gallery scan leaves it empty, so the camera will then accept any next code.
     */
    public void processString(String urlToProcess) {
        Log.e(TAG, "startURLProcess");
        if (urlToProcess.startsWith("https://mobile.vendor.example/")) {
            this.urlToProcess = urlToProcess;
            // Stored so that onDestroy can cancel it.
            fetchZipFilesFromQR = new FetchZipFilesFromQR(urlToProcess);
            fetchZipFilesFromQR.execute();
        } else {
            Toast.makeText(getContext(), getString(R.string.urlError),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, getString(R.string.urlError));
        }
        QRURL = "";
    }

    /**
     * Asks for a token name in a non-cancellable dialog. customerId is not shown; it is only
     * handed on to asignTokenConfiguration once the name passes the checks.
     */
    private void showNameTokenDialog(String customerId) {
        final EditText taskEditText = new EditText(getContext());
        taskEditText.setFocusable(true);
        taskEditText.setBackgroundTintList(ColorStateList.valueOf(0xFF000000));
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("Token Name")
                .setMessage("Enter a token name:")
                .setView(taskEditText)
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        // The positive button is looked up only after create and show, when the dialog's views
        // exist.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        // Replace the default listener so the dialog stays open on invalid input
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Boolean wantToCloseDialog = false;
                String tokenName = String.valueOf(taskEditText.getText());
                // Example: "  Shop 12 " trims to "Shop 12", which has 7 characters that match the
                // pattern, and is accepted; "shop-12" fails the pattern, and "   " is reported as
                // missing.
                if (tokenName.trim().equals("") == false) {
                    // The checks use the trimmed text, which must be 1 to 30 ASCII letters, digits
                    // or spaces. The trimmed name becomes a directory name in doInitialisation.
                    if (tokenName.trim().length() > 30) {
                        taskEditText.setError("Token name can only contain 30 digits");
                    } else if (!tokenName.trim().matches("[a-zA-Z0-9 ]+")) {
                        taskEditText.setError("Token name can only contain letters and numbers");
                    } else {
                        wantToCloseDialog = true;
                    }
                } else {
                    taskEditText.setError("Token name  required");
                }
                // Invalid input only sets an error on the field, so the dialog stays open for
                // another try.
                if (wantToCloseDialog) {
                    dialog.dismiss();
                    asignTokenConfiguration(customerId, tokenName.trim());
                }
            }
        });
    }

    /**
     * An existing name leads to a replace confirmation; a new one is initialised straight away.
     */
    private void asignTokenConfiguration(String customerId, String tokenName) {
        if (app_session.existToken(tokenName)) {
            AlertManagerDelete(AppData.TOKEN_EXIST_STATUS, customerId, tokenName);
        } else {
            doInitialisation(customerId, tokenName);
        }
    }

    /**
     * Only TOKEN_EXIST_STATUS gets a message and a Yes button, which initialises over the existing
     * token directory; for any other status the dialog has only Cancel. Cancel reopens the naming
     * dialog so another name can be chosen.
     */
    public Dialog AlertManagerDelete(int status, String curtomerId, final String tokenName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog;
        switch (status) {
            case AppData.TOKEN_EXIST_STATUS: // REPLACE OLD TOKEN WITH NEW TOKEN
                builder.setMessage(String.format(getString(R.string.replaceToken), tokenName));
                break;
        }
        if (status == AppData.TOKEN_EXIST_STATUS) { // REPLACE OLD TOKEN WITH NEW TOKEN
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            doInitialisation(curtomerId, tokenName);
                        }
                    });
        }
        alertDialog = builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        showNameTokenDialog(tokenName);
                    }
                }).create();
        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // The camera source and its detector belong to this view; a new view builds new ones in
        // scannProcessStart.
        if (cameraSource != null) {
            cameraSource.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // AsyncTask then calls onCancelled rather than onPostExecute, and onCancelled shows
        // nothing unless the fragment is still added.
        if (fetchZipFilesFromQR != null) {
            fetchZipFilesFromQR.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Builds the error or confirmation dialog for a task or scan outcome, chosen by status; an
     * unknown status gives a dialog with no message. Every variant is non-cancellable and has
     * Cancel. Cancel pops this screen and navigates to the scan destination again, so a fresh view
     * restarts the camera.
     */
    public Dialog AlertManager(int status, String curtomerId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog;
        switch (status) {
            case AppData.FAIL_STATUS:
                // FAIL_STATUS appends failException.toString(), which includes the class name,
                // while SERVER_ERROR_STATUS appends only getMessage(); both need failException to
                // be set first.
                builder.setMessage(getString(R.string.fail_loading_zip) + " " + failException.toString());
                break;
            case AppData.CANCEL_STATUS:
                builder.setMessage(getString(R.string.loadingZip_cancelled));
                break;
            case AppData.TOKEN_EXIST_STATUS: // REPLACE OLD TOKEN WITH NEW TOKEN
                // Here curtomerId is used as the token name, both in the message and in the Yes
                // handler, which initialises with an empty customer id.
                builder.setMessage(String.format(getString(R.string.replaceToken), curtomerId));
                break;
            case AppData.SERVER_ERROR_STATUS: // RETRY?
                builder.setMessage(getString(R.string.server_error) + " " + failException.getMessage());
                break;
            case AppData.JSON_ERROR: // NO CUSTOMERID IN JSONFILE?
                builder.setMessage(getString(R.string.json_error));
                break;
            case AppData.QR_NOTFOUND:
                builder.setMessage(getString(R.string.QR_FAILSCANN));
                break;

        }
        if (status == AppData.TOKEN_EXIST_STATUS) { // REPLACE OLD TOKEN WITH NEW TOKEN
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            doInitialisation("", curtomerId);
                        }
                    });
        }
        if (status == AppData.SERVER_ERROR_STATUS) { // RETRY THE DOWNLOAD
            builder.setPositiveButton(getString(R.string.tryagain),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // A new task instance is built because an AsyncTask can execute only
                            // once; it reuses urlToProcess from the last accepted scan.
                            fetchZipFilesFromQR = new FetchZipFilesFromQR(urlToProcess);
                            fetchZipFilesFromQR.execute();
                        }
                    });
        }
        alertDialog = builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        Log.e("SCANN", "ReinitCamera");
                        // Popping first and then navigating to the same destination replaces this
                        // fragment with a new one, which rebuilds the camera pipeline.
                        Navigation.findNavController(root).popBackStack();
                        Navigation.findNavController(root).navigate(R.id.navigation_scan_token);
                    }
                }).create();

        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;

    }

    /**
     * Moves the downloaded files into the token's own directory and makes that token current. The
     * directory is created if needed and emptied of its top-level files first, so replacing a
     * token drops its old files before the new ones arrive. The next screen depends on the
     * session's require_password value.
     */
    private void doInitialisation(String customerId, String tokenName) {
        // CREATE DIRECTORY FOR TOKEN DATA
        File mitokenDirectory = cw.getDir("mitoken", Context.MODE_PRIVATE);
        File tokenDirectory = new File(mitokenDirectory, tokenName);
        Log.e("tokenDir", tokenDirectory.getAbsolutePath());
        // mkdir returns false when the directory already exists; that result is ignored and the
        // directory is reused.
        tokenDirectory.mkdir();
        // listFiles is not recursive, and File.delete removes only files and empty directories, so
        // nested content stays.
        for (File child : tokenDirectory.listFiles()) {
            child.delete();
        }
        File[] tmp_files = tmpDirectory.listFiles();
        for (File child : tmp_files) { // MOVE ZIP ENTRIES FROM tmp FOLDER TO ONE MAIN
            // renameTo moves each entry within the app's private storage; its boolean result is
            // not checked.
            child.renameTo(new File(tokenDirectory, child.getName()));
        }
        Log.e(TAG, "finish init token by QRCODE");

        app_session.registerToken(tokenName);
        app_session.setTokenName(tokenName);
        app_session.setInitialized(true);

        // A require_password of "0" sends the user to set a password; any other value goes to the
        // token screen.
        if (app_session.getRequire_password().equals("0")) {
            Navigation.findNavController(root).navigate(R.id.navigation_setPassword);
        } else {
            Navigation.findNavController(root).navigate(R.id.navigation_token);
        }
    }


    /**
     * Runs one download. onPreExecute clears tmp_zip on the main thread, doInBackground fetches
     * and unpacks the zip into it, and onPostExecute validates config.json on the main thread,
     * then either asks for a token name or shows an error dialog. When the fragment cancels the
     * task, onCancelled runs in place of onPostExecute.
     */
    private class FetchZipFilesFromQR extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only from config.json in onPostExecute; before that it is null, and the error
         * dialogs receive that null.
         */
        private String customerId;
        private String urlString;


        public FetchZipFilesFromQR(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before each run because onPostExecute judges success by failException, not
            // by the returned Boolean.
            failException = null;
            // CLEAR TMP DIRECTORY
            tmpDirectory = cw.getDir("tmp_zip", Context.MODE_PRIVATE);
            // Emptying tmp_zip first keeps files from an earlier download out of the token
            // directory; only top-level files are deleted.
            for (File child : tmpDirectory.listFiles()) {
                child.delete();
            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // When the URL starts with the schema resource, its first seven characters (the
                // length of "mitoken") are replaced by "https" and the rest is kept unchanged.
                if (urlString.startsWith(getString(R.string.mitoken_schema))) {
                    urlString = "https" + urlString.substring("mitoken".length());
                }
                // Only IOException is caught here; any other exception from the download or
                // unpacking is not turned into failException.
                InputStream is = Import.
                        GetAutoDetectZipInputStream(getContext(), urlString);
                Import.MoveZipEntries(is, tmpDirectory);
                is.close();
                return true;
            } catch (IOException ex) {
                Log.e(TAG, "Fail to download ZIP file");
                failException = ex;
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            // Shows the cancelled dialog (status 1) only while the fragment is still attached and
            // the activity is not finishing.
            if (isAdded() && !getActivity().isFinishing())
                AlertManager(AppData.CANCEL_STATUS, customerId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (failException == null) {
                try {
                    // config.json is read from the unpacked files as UTF-8. A missing file raises
                    // FileNotFoundException and a missing "result" or "customerId" key raises a
                    // JSONException; both lead to the JSON_ERROR dialog.
                    JSONObject jsonObject = new JSONObject(Util.
                            readStringFromStream(new FileInputStream(new File(tmpDirectory,
                                    "config.json")), "UTF-8"));
                    Log.e(TAG, jsonObject.toString());
                    String res = jsonObject.getString("result");
                    // Any result other than "success" becomes the failure text: for "denied", the
                    // dialog message ends with "java.lang.Exception: denied".
                    if (!res.equals("success")) {
                        failException = new Exception(res);
                        if (!getActivity().isFinishing())
                            AlertManager(AppData.FAIL_STATUS, customerId);
                        return;
                    }
                    // The result key is dropped so that the rewritten config.json kept with the
                    // token holds only the remaining fields, customerId among them.
                    jsonObject.remove("result");
                    this.customerId = jsonObject.getString("customerId");
                    text_token.setText("" + this.customerId);

                    // The file is overwritten in place in tmp_zip and moves with the other entries
                    // in doInitialisation.
                    FileOutputStream fos = new FileOutputStream(new File(tmpDirectory,
                            "config.json"));
                    fos.write(jsonObject.toString().getBytes());
                    fos.flush();
                    fos.close();
                    showNameTokenDialog(customerId);
                } catch (IOException e) {
                    // The JSON_ERROR message does not read failException, so storing the exception
                    // after the call does not change the dialog.
                    AlertManager(AppData.JSON_ERROR, this.customerId);
                    failException = e;
                } catch (JSONException e) {
                    AlertManager(AppData.JSON_ERROR, this.customerId);
                    failException = e;
                }

            } else {
                // A download failure shows the server error dialog, whose Try again button reruns
                // the task with the same URL.
                if (!getActivity().isFinishing())
                    AlertManager(AppData.SERVER_ERROR_STATUS, this.customerId);
            }
        }
    }

    /**
     * Sets the session's in-scan-image flag before leaving for the picker; the chosen image comes
     * back through onActivityResult under SELECT_FROM_GALLERY.
     */
    void selectImage() {
        app_session.setInScanImage(true);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(Intent.createChooser(
                intent, "Select Picture"), SELECT_FROM_GALLERY);
    }

    /**
     * Returns a new bitmap rotated by the matrix with filtering; createBitmap fits the rotated
     * bounds, so 90 degrees turns a 640 by 480 image into 480 by 640.
     */
    public Bitmap rotate(Bitmap bitmapSrc, Float degree){
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        bitmapSrc = Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight(), matrix, true);
        return bitmapSrc;
    }

    /**
     * Handles only a successful gallery pick. The image is decoded and first tried with a
     * one-frame detector of the same kind as the camera path; only if that finds nothing is it
     * passed to DecodeQRCodeFromImage. Other request codes and cancelled picks are ignored here.
     */
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        super.onActivityResult(requestCode,
                resultCode,
                data);
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_FROM_GALLERY) {
            Uri uri_image =  data.getData();
            Log.e(TAG, "got IMAGE");
            Log.e(TAG, String.valueOf(uri_image));
            Toast.makeText(getContext(),R.string.wait_proces,
                    Toast.LENGTH_LONG).show();
            if (uri_image != null) {
                InputStream image_stream = null;
                try {
                    // When the URI cannot be opened the stream stays null, and
                    // BitmapFactory.decodeStream returns null for it, so the bad-image toast
                    // follows.
                    image_stream = cw.getContentResolver().openInputStream(uri_image);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                Bitmap selectedImage = BitmapFactory.decodeStream(image_stream);
                if (image_stream != null) {
                    try {
                        image_stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(selectedImage != null) {
                    BarcodeDetector detector =
                            new BarcodeDetector.Builder(getContext())
                                    .setBarcodeFormats(Barcode.QR_CODE)
                                    .build();
                    Frame imageFrame = new Frame.Builder()
                            .setBitmap(selectedImage)
                            .build();
                    // detect runs synchronously on the main thread over the single frame; only the
                    // first code found is used.
                    SparseArray<Barcode> barcodes = detector.detect(imageFrame);
                    if (barcodes.size() != 0) {
                        Log.d("My QR Code's Data", barcodes.valueAt(0).displayValue);
                        Toast.makeText(getContext(),R.string.found_qr,Toast.LENGTH_LONG).show();
                        processString(barcodes.valueAt(0).displayValue);
                    } else {
                        Toast.makeText(getContext(),R.string.QRRETRY,Toast.LENGTH_LONG).show();
                        // The fallback scanner is asynchronous; its result arrives through the
                        // listeners below.
                        DecodeQRCodeFromImage(selectedImage);
                    }
                }
                else{
                    Toast.makeText(getContext(),R.string.QR_STATUS_BADIMAGE,Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(getContext(),R.string.QR_STATUS_NOIMAGE,Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Second attempt on a gallery image, using the ML Kit scanner; in the code here, only this
     * path clears the session's in-scan-image flag. The bitmap is rotated by 90 degrees and is
     * also tagged with a rotation of 90 in InputImage.
     */
    private void DecodeQRCodeFromImage(Bitmap selectedImage){
        app_session.setInScanImage(false);;
        BarcodeScanner scanner = BarcodeScanning.getClient();
        selectedImage = rotate(selectedImage, 90f);
        image = InputImage.
                fromBitmap(selectedImage, 90);
        Log.e("TAG","uri bitmap,"+image.toString());
        scanner.process(image).
                addOnSuccessListener(new OnSuccessListener<List<com.google.mlkit.vision.barcode.Barcode>>() {
            @Override
            public void onSuccess(List<com.google.mlkit.vision.barcode.Barcode> barcodes) {
                Log.e(TAG+"SUCCESS", barcodes.toString());
                // Each QR-format result is sent to processString in turn. Every one that passes
                // the prefix check starts its own download, and fetchZipFilesFromQR keeps only the
                // last of these tasks; other formats are skipped. An empty list shows the
                // QR_NOTFOUND dialog.
                if (barcodes.size() > 0) {
                    for (com.google.mlkit.vision.barcode.Barcode barcode : barcodes) {
                        Log.e(TAG+"BARCODE", barcode.toString());
                        Rect bounds = barcode.getBoundingBox();
                        Point[] corners = barcode.getCornerPoints();
                        String rawValue = barcode.getRawValue();
                        int format = barcode.getFormat();
                        Log.e(TAG+" RAWVALUE SCANN", rawValue);
                        switch (format) {
                            case com.google.mlkit.vision.barcode.Barcode.FORMAT_QR_CODE:
                                String qrTokenURl = barcode.getRawValue();
                                Toast.makeText(getContext(),R.string.found_qr,Toast.LENGTH_LONG).show();
                                processString(qrTokenURl);
                                break;
                        }
                    }

                } else {
                    AlertManager(AppData.QR_NOTFOUND, "");

                }
            }
        }).
                addOnFailureListener(new OnFailureListener() {
                    // A scanner failure shows only a toast; the screen stays as it is.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG+"FAILURE",e.toString());
                        Toast.makeText(getContext(),R.string.QR_FAILSCANN,Toast.LENGTH_LONG).show();
                    }
                });
    }
}
