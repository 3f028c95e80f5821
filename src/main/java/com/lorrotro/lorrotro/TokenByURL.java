/*
 * Imports a token from a URL held in the session. The Import button rewrites the URL's scheme,
 * checks its prefix and starts a background task that downloads a ZIP and unpacks it into a
 * private tmp_zip folder. When the task ends, config.json there must report result success; its
 * customerId is shown and the user names the token in a dialog that validates the name. If the
 * name is already registered, a confirm dialog asks to replace it. doInitialisation then moves the
 * unpacked files into a per-token folder, registers the token in the session model and navigates
 * on. The task and the fragment share tmpDirectory and failException, so doInitialisation works
 * only after a download has filled tmpDirectory.
 */
package com.lorrotro.lorrotro;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.Controller.Import;
import com.lorrotro.lorrotro.Controller.Util;
import com.lorrotro.lorrotro.data.AppData;
import com.lorrotro.lorrotro.data.InitializedModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenByURL extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = "IbyURLTokenFragment";
    /**
     * Last URL accepted by processString; the server-error Try again button restarts the download
     * from it.
     */
    private String urlToProcess="";
    private String mParam1;
    private String mParam2;
    TextView textMessage;
    Button btnCancel;
    Button btnImport;
    public Context context;
    Application application;
    /**
     * Resolved when the fragment is constructed: the application-wide context from
     * InitializedModel is stored in application and cast to InitializedModel, which holds the
     * token URL, token name and registered tokens shared with other screens.
     */
    InitializedModel app_session = (InitializedModel)(application=(Application) InitializedModel.getContext());
    /**
     * Wraps the application's base context so getDir can create the private app folders mitoken
     * and tmp_zip without depending on the fragment's attachment.
     */
    ContextWrapper cw = new ContextWrapper(app_session.getBaseContext());
    /**
     * The download in progress, if any; kept so onDestroyView can cancel it, and replaced on each
     * start or retry.
     */
    FetchZipFilesFromQR fetchZipFilesFromQR;
    /**
     * Set by the task's onPreExecute to the emptied tmp_zip folder; it is null before the first
     * download, so doInitialisation must not run before one.
     */
    private File tmpDirectory = null;
    /**
     * Carries the outcome from the task to the dialogs: cleared before each download, set on a
     * download, JSON or result failure, and read by onPostExecute and AlertManager to choose and
     * word the error.
     */
    Exception failException = null ;
    View root;
    /**
     * Holds the URL after the scheme rewrite; processString clears it again at its end.
     */
    String WebURL = "";
    public TokenByURL() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TokenByURL.
     */
    public static TokenByURL newInstance(String param1, String param2) {
        TokenByURL fragment = new TokenByURL();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_token_by_u_r_l, container, false);
        textMessage = root.findViewById(R.id.tvMessage);
        btnCancel = root.findViewById(R.id.btnCancel);
        btnImport = root.findViewById(R.id.btnImportURL);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the session URL and name leaves no pending import; navigating away
                // destroys this view, which also cancels a running download.
                app_session.setToken_URL("");
                app_session.setTokenName(null);
                Navigation.findNavController(root).navigate(R.id.navigation_token);
            }
        });
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no URL in the session, the click does nothing.
                if(!app_session.getToken_URL().equals("")) {
                    WebURL = app_session.getToken_URL();
                    WebURL = WebURL.replace("mitoken", "https");
                    Log.e(TAG, WebURL);
                    textMessage.setText("Please wait, importing token...");
                    processString(WebURL);
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        // Leaving this screen (Cancel, another tab) stops a download still running for it.
        if (fetchZipFilesFromQR != null) {
            fetchZipFilesFromQR.cancel(true);
        }
        super.onDestroyView();
    }

    public void processString(String urlToProcess)  {
        Log.e(TAG, "startURLProcess");
        // Only URLs starting with the expected https host prefix start a download; anything else
        // shows the urlError toast and leaves any earlier task untouched.
        if(urlToProcess.startsWith("https://mobile.authvendor.example/")) {
            this.urlToProcess = urlToProcess;
            // Stored so that onDestroyView can cancel it.
            fetchZipFilesFromQR = new FetchZipFilesFromQR(urlToProcess);
            fetchZipFilesFromQR.execute();
        }else{
            Toast.makeText(getContext(), getString(R.string.urlError),Toast.LENGTH_LONG).show();
            Log.e(TAG, getString(R.string.urlError));
        }
        WebURL = "";
    }

    /**
     * Shows a non-cancelable dialog asking for the token name; customerId is passed through
     * unchanged to asignTokenConfiguration.
     */
    private void showNameTokenDialog(final String customerId) {

        final EditText taskEditText = new EditText(getContext());
        taskEditText.setFocusable(true);
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        taskEditText.setBackgroundTintList(ColorStateList.valueOf((Color.BLACK)));
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Token Name")
                .setMessage("Enter a token name:")
                .setView(taskEditText)
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handled by the button listener below so the dialog stays open on invalid input
                    }
                })
                .create();

        // getButton returns the button only after show, so the listener is replaced here; unlike
        // the builder's, this listener does not dismiss the dialog by itself, so invalid input
        // keeps it open with an error on the field.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean valid = false;
                String tokenName = String.valueOf(taskEditText.getText());

                // The checks use the trimmed text: not empty, at most 30 characters, only ASCII
                // letters, digits and spaces. The trimmed text is what gets passed on.
                if(!tokenName.trim().equals("") ){
                    // For example, "  My Token 1 " trims to "My Token 1", 10 characters, and
                    // passes; a 31-character name fails here, and "Token-1" fails the pattern
                    // below because of the hyphen.
                    if(tokenName.trim().length()>30){
                        taskEditText.setError("Token name can only contain 30 digits");
                    }else{
                        if(!tokenName.trim().matches("[a-zA-Z0-9 ]+")){
                            taskEditText.setError("Token name can only contain letters and numbers");
                        }else{
                            valid = true ;
                        }

                    }

                }else{
                    taskEditText.setError("Token name  required");

                }
                if(valid) {
                    dialog.dismiss();
                    asignTokenConfiguration(customerId, tokenName.trim());
                }
            }
        });

    }

    /**
     * Routes a validated name: an already registered name asks for confirmation to replace it, and
     * a new one is set up at once.
     */
    private void asignTokenConfiguration(String customerId, String tokenName) {

        if (app_session.existToken(tokenName)) {
            AlertManagerDelete(AppData.TOKEN_EXIST_STATUS,customerId,tokenName);
        } else {
            // set up the token configuration
            doInitialisation(customerId,tokenName);
        }
    }

    /**
     * Builds and shows an error or confirm dialog for a status code from AppData. The FAIL_STATUS
     * and SERVER_ERROR_STATUS messages read failException, so callers set it before calling; a
     * code not in the switch gets no message. Only TOKEN_EXIST_STATUS and SERVER_ERROR_STATUS get
     * a positive button.
     */
    public Dialog AlertManager(int requestCode, final String curtomerId) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
        switch (requestCode) {
            case AppData.FAIL_STATUS : builder.setMessage(getString(R.string.fail_loading_zip) + " " + failException.toString()); break;
            case AppData.JSON_ERROR : builder.setMessage(getString(R.string.json_error)); break;
            case AppData.SERVER_ERROR_STATUS : builder.setMessage( getString(R.string.server_error)+" " + failException.getMessage());break;
            case AppData.QR_NOTFOUND : builder.setMessage(getString(R.string.QR_FAILSCANN));break;
            case AppData.CANCEL_STATUS : builder.setMessage(getString(R.string.loadingZip_cancelled));break;
            case AppData.TOKEN_EXIST_STATUS : builder.setMessage(String.format(getString(R.string.replaceToken),curtomerId));break;

        }

        if (requestCode == AppData.TOKEN_EXIST_STATUS) {
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doInitialisation("",curtomerId);
                        }
                    }
            );
        } else if (requestCode == AppData.SERVER_ERROR_STATUS) {
            // Try again starts a new task on the stored urlToProcess; its onPreExecute clears
            // tmp_zip and failException first.
            builder.setPositiveButton(getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fetchZipFilesFromQR = new FetchZipFilesFromQR(urlToProcess);
                    fetchZipFilesFromQR.execute();
                }
            });
        }
        // Cancel on any of these dialogs abandons the import: the session URL and name are cleared
        // and the token screen is shown.
        android.app.AlertDialog alert = builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                        app_session.setToken_URL("");
                        app_session.setTokenName(null);
                        Navigation.findNavController(root).navigate(R.id.navigation_token);
                    }
                }).create();
        alert.show();
        return alert;
    }

    /**
     * Confirm dialog used when the chosen name already exists: Yes overwrites that token's folder
     * through doInitialisation, and Cancel reopens the name dialog so another name can be entered.
     */
    public Dialog AlertManagerDelete(int requestCode, final String curtomerId, final String tokenName) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
        if(requestCode == AppData.TOKEN_EXIST_STATUS ) {
            builder.setMessage(String.format(getString(R.string.replaceToken), tokenName));
        }
        if (requestCode == AppData.TOKEN_EXIST_STATUS) {
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doInitialisation(curtomerId,tokenName);
                        }
                    }
            );
        }

        android.app.AlertDialog alert = builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        Log.e("app", "CANCEL DIALOG ...");
                        dialog.cancel();
                        showNameTokenDialog(tokenName);
                    }
                }).create();
        alert.show();
        return alert;

    }

    /**
     * Moves the unpacked download into mainDir/tokenName and registers it. Existing files in that
     * folder are deleted first, so a replaced token keeps none of its old files; renameTo moves
     * each file out of tmp_zip. Afterwards the session marks the token as current and initialised.
     * Navigation goes to password setup when getRequire_password is "0", and to the token screen
     * otherwise.
     */
    private void doInitialisation(String customerId,String tokenName){
        File mainDir = cw.getDir("mitoken", Context.MODE_PRIVATE);
        File tokenDir = new File(mainDir, tokenName);
        Log.e("tokenDir",tokenDir.getAbsolutePath());
        // mkdir does nothing if the folder already exists, which is the replace case.
        tokenDir.mkdir();
        File[] lt = tokenDir.listFiles();
        for(File f : lt){
            f.delete();
        }
        File[] lt1 = tmpDirectory.listFiles();
        for(File f : lt1){
            f.renameTo(new File(tokenDir,f.getName()));
        }

        Log.e(TAG, "finish init token by URL ");
        app_session.registerToken(tokenName);
        app_session.setTokenName(tokenName);
        app_session.setInitialized(true);

        if(app_session.getRequire_password().equals("0")){
        // Navigate to setPassword to create a new password.
        Navigation.findNavController(root).navigate(R.id.navigation_setPassword);
        }else {
            // go to token registered
            Navigation.findNavController(root).navigate(R.id.navigation_token);
        }

    }


    /**
     * Runs one download. onPreExecute runs on the main thread and empties tmp_zip. doInBackground
     * downloads and unpacks off the main thread. onPostExecute or onCancelled then reports the
     * result back on the main thread. Success is judged by failException being null, not by the
     * returned Boolean.
     */
    private class FetchZipFilesFromQR extends AsyncTask<Void, Void, Boolean> {
        private String urlString;
        /**
         * Null until onPostExecute reads it from config.json; error dialogs receive it as it
         * stands.
         */
        private String customerId;
        public FetchZipFilesFromQR(String string){
            this.urlString = string;
        }
        @Override
        protected void onPreExecute() {
            failException = null ;
            tmpDirectory = cw.getDir("tmp_zip", Context.MODE_PRIVATE);
            // Clearing leftovers means config.json and the files later moved come only from this
            // download.
            File[] lt1 = tmpDirectory.listFiles();
            for(File f : lt1){
                f.delete();
            }
        }

        @Override
        protected Boolean doInBackground(Void... empty) {
            try {
                // Import chooses how to open the stream for the URL, and MoveZipEntries writes the
                // archive's entries into tmpDirectory. Only IOException is caught; it is recorded
                // in failException and the result is false.
                InputStream is = Import.GetAutoDetectZipInputStream(getContext(), urlString);
                Import.MoveZipEntries(is,tmpDirectory);
                is.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Fail to download ZIP file");
                failException = e;
                return false;}

        }

        @Override
        protected void onCancelled() {
            // The cancelled alert (1) shows only on this screen, and not for an activity that is
            // finishing.
            if(isResumed() && !getActivity().isFinishing())
                AlertManager(AppData.CANCEL_STATUS,customerId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Here config.json must exist with a result field equal to success; otherwise the
            // result text becomes failException and FAIL_STATUS is shown. A missing file or
            // malformed JSON lands in the catch blocks with JSON_ERROR, which offers no retry.
            if(failException== null){
                // Read the downloaded JSON configuration
                try {

                    JSONObject jObj = new JSONObject(Util.readStringFromStream(
                            new FileInputStream(new File(tmpDirectory,"config.json")),"UTF-8"));
                    Log.e(TAG, "config.json loaded");
                    String res = jObj.getString("result");
                    if(!res.equals("success")) {
                        failException = new Exception(res);
                        if(!getActivity().isFinishing())
                            AlertManager(AppData.FAIL_STATUS,customerId);
                        return;
                    }
                    // The result field is removed and config.json is rewritten without it, so the
                    // file moved into the token folder holds only the configuration, such as
                    // customerId.
                    jObj.remove("result");
                     customerId = jObj.getString("customerId");
                    // Shows the customerId from config.json in the message area while the name
                    // dialog is open.
                    textMessage.setText((""+customerId) );

                    FileOutputStream out = new FileOutputStream(new File(tmpDirectory,"config.json"));
                    out.write(jObj.toString().getBytes());
                    out.flush();
                    out.close();
                    showNameTokenDialog(customerId);

                } catch (IOException e) {
                    AlertManager(AppData.JSON_ERROR,customerId);
                    failException = e ;
                } catch (JSONException e) {
                    AlertManager(AppData.JSON_ERROR,customerId);
                    failException = e ;
                }


            }else{
                // A download failure offers Try again through SERVER_ERROR_STATUS, unless the
                // activity is finishing.
                if(!getActivity().isFinishing())
                    AlertManager(AppData.SERVER_ERROR_STATUS,customerId);
            }

        }

    }

}
