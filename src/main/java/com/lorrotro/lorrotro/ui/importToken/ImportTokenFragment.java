/*
 * Runs a token import as a chain of background tasks, each started from the previous one's
 * onPostExecute on the main thread: a key pair is generated and turned into a loading code shown
 * on screen, and that code is then used to poll for the token seed and to fetch token info. The
 * info opens a name dialog and, when the chosen name is already registered, a replace-or-rename
 * dialog. A new token gets its own directory under the private mitoken directory, into which the
 * app's internal files are moved and the theme archive is unpacked. The final step rewrites
 * config.json with the seed and user name, writes passwordSettings.json, registers the token in
 * the session and navigates on. Each started task is stored in asyncTasks, so a retained instance
 * does not restart a running chain and onDestroy can cancel it.
 */
package com.lorrotro.lorrotro.ui.importToken;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.Controller.Import;
import com.lorrotro.lorrotro.Controller.Util;
import com.lorrotro.lorrotro.MainActivity;
import com.lorrotro.lorrotro.R;
import com.lorrotro.lorrotro.data.InitializedModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each task holds the fragment only through a WeakReference and checks it for null before touching
 * views or starting the next step, so a fragment that is gone just ends the chain.
 */
public class ImportTokenFragment extends Fragment {
    // Main views/variables
    private static String TAG = "ImportTokenFragment";
    private ImportTokenViewModel importTokenViewModel;
    private WeakReference<GetKeys> asyncTasWeakRef;
    View root;
    ProgressDialog progressDialog;
    /**
     * Tasks by step name (GETKEYS, LOADINGCODE, TOKENSEED, GETSEED, GETTOKENINFO); putting under
     * an existing key replaces the earlier entry. It is null after onDestroy until
     * onActivityCreated creates it again.
     */
    private Map<String, AsyncTask> asyncTasks;
    /**
     * Set by GetTokenSeed before token info is fetched, so the chain has it in place by the time
     * finalizeActivity_Step2 writes it into config.json.
     */
    private byte[] tokenSeed;
    //Input data
    public Context context;
    /**
     * Built when the fragment is constructed, from the application-wide InitializedModel;
     * app_session is the same object used as the session, and cw wraps its base context for the
     * mitoken directory and for the internal file list that moveFiles empties.
     */
    Application application = (Application) InitializedModel.getContext();
    InitializedModel app_session = (InitializedModel) application;
    ContextWrapper cw = new ContextWrapper(this.app_session.getBaseContext());
    ImageView tokenImageView;
    File tokenFilesPath;




    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        importTokenViewModel = new ViewModelProvider(this).get(ImportTokenViewModel.class);
        root = inflater.inflate(R.layout.fragment_import_token, container, false);
        final TextView textView = root.findViewById(R.id.text_import_token);
        tokenImageView = root.findViewById(R.id.imageLogo);

        // The ViewModel's text starts as null; the tasks below also write status text and the
        // loading code straight into this TextView, so the label shows whichever was set last.
        importTokenViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

                textView.setText(s);
            }
        });
        // Shows the logo of the session's current token if that file exists on disk.
        setImage();
        return root;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation the map is empty, so the loop below finds nothing running and a fresh
        // chain starts.
        if (asyncTasks == null) {
            asyncTasks = new HashMap<>();
        }
        setRetainInstance(true);
        // A retained instance keeps its tasks across configuration changes: while one of them
        // still runs, that import goes on and no second one starts.
        for (AsyncTask task : asyncTasks.values()) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
        }
        // Reached when no stored task is still running, which includes the case where an earlier
        // chain has fully finished; the import then starts again from key generation.
        startAsyncGetKeysTask(root);
    }


    public void setImage (){

        // getDir creates the private directory if it is missing; the logo is looked up at
        // <dir>/<tokenName>/logo.png and nothing is shown when that file is absent.
        tokenFilesPath = cw.getDir("mitoken", Context.MODE_PRIVATE);
        File tokenDir = new File(tokenFilesPath, app_session.getTokenName()+ "/" + "logo" + ".png");
        if (tokenDir.exists()) {

            tokenImageView.setImageURI(Uri.fromFile(tokenDir));
        }
    }

    /**
     * Runs on the shared thread pool rather than AsyncTask's serial default executor, and is
     * stored under GETKEYS so onActivityCreated and onDestroy can see it.
     */
    public void startAsyncGetKeysTask(View view) {
        GetKeys task = new GetKeys(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        addAsyncTask("GETKEYS", task);
    }
    private void addAsyncTask(String taskId, AsyncTask task) {
        asyncTasks.put(taskId, task);
    }
    /**
     * cancel(true) also interrupts running background threads, and a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so no further step is started.
     */
    private void cancelAndCleanupAsyncTasks() {
        for(AsyncTask task : asyncTasks.values()) {
            if(task != null) {
                task.cancel(true);
            }
        }
        asyncTasks.clear();
        asyncTasks = null;
    }

    //region Get seed process
    private static class GetKeys  extends AsyncTask<Void,  Void, AsymmetricCipherKeyPair>{
        /**
         * Static nested class holding the fragment weakly, so a key generation still running does
         * not keep a destroyed fragment alive.
         */
        private WeakReference<ImportTokenFragment> mWeakFragment;

        public GetKeys(ImportTokenFragment context) {
            mWeakFragment = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            ImportTokenFragment fragment = mWeakFragment.get();
            if (fragment != null) {
                TextView txt = fragment.root.findViewById(R.id.text_import_token);
                txt.setText(R.string.s_getkeys);
            }
        }

        @Override
        protected AsymmetricCipherKeyPair doInBackground(Void... no_param) {
            Log.d(getClass().getName(), "BKS" + Thread.currentThread().getId());
            // Key generation runs off the main thread; a null pair is treated as failure in
            // onPostExecute.
            AsymmetricCipherKeyPair secKeyPair = Import.GenerateSecureKeysPair();
            Log.d(getClass().getName(), "BGE" + Thread.currentThread().getId());
            return secKeyPair;
        }

        @Override
        protected void onPostExecute(AsymmetricCipherKeyPair secKeyPair) {
            // On success the next step is started from here on the main thread; if the fragment is
            // gone, the chain stops without a message.
            if (secKeyPair != null) {
                    Log.d(TAG+ " LOADINGCODE", secKeyPair.toString());
                    ImportTokenFragment fragment = mWeakFragment.get();
                    if (fragment != null) {
                        ImportTokenFragment.GetLoadingCode task = new ImportTokenFragment.GetLoadingCode(secKeyPair, fragment);
                        fragment.addAsyncTask("LOADINGCODE", task);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                else {
                    String errorMessage;
                    errorMessage = "Internal error. Please contact your system administrator.";
                    Log.e("task", errorMessage);
                    ImportTokenFragment fragment = mWeakFragment.get();
                    if (fragment != null) {
                        Toast.makeText(fragment.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
        }
    }



    private static class GetLoadingCode extends AsyncTask<Void, Void, Boolean> {
        /**
         * Up to 5 attempts (i = 0 to 4). Any exception from ParseSecKeys counts as a failed
         * attempt, and the next one starts at once with no delay.
         */
        private static final int MAX_TRY = 5;
        private WeakReference<ImportTokenFragment> mWeakFragment;
        private AsymmetricCipherKeyPair secKeyPair;
        private String sLoadingCode;

        public GetLoadingCode(AsymmetricCipherKeyPair pSecKeyPair, ImportTokenFragment context) {
            mWeakFragment = new WeakReference<>(context);
            secKeyPair = pSecKeyPair;
        }

        @Override
        protected void onPreExecute() {
            ImportTokenFragment fragment = mWeakFragment.get();
            if (fragment != null) {
                TextView txt = fragment.root.findViewById(R.id.text_import_token);
                txt.setText(R.string.loadingCode);
            }
        }

        @Override
        protected Boolean doInBackground(Void... no_param) {
            Log.d(getClass().getName(), "BGS" + Thread.currentThread().getId());
            Boolean success = false;
            for(int i = 0; i < MAX_TRY; ++i) {
                Log.d(getClass().getName(), "BGTry" + Thread.currentThread().getId() + ". Try " + i);
                // Checked before each attempt so a cancel from onDestroy ends the loop with
                // success still false.
                if(isCancelled()) break;
                try {
                    sLoadingCode = Import.ParseSecKeys(secKeyPair);
                    success = true;
                    break;
                } catch (Exception e) {
                }
            }

            Log.d(getClass().getName(), "BGE" + Thread.currentThread().getId());
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On success the loading code is shown to the user and passed, with the same key pair,
            // to the seed step; after all 5 attempts fail, a toast is shown and the hosting
            // activity is finished.
            if(success) {
                ImportTokenFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    TextView txt = fragment.root.findViewById(R.id.text_import_token);
                    txt.setText("" + sLoadingCode);
                    ImportTokenFragment.GetTokenSeed task = new ImportTokenFragment.GetTokenSeed(secKeyPair, sLoadingCode, fragment);
                    fragment.addAsyncTask("TOKENSEED", task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                ImportTokenFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    Toast.makeText(fragment.getContext(), R.string.failLoadingCode, Toast.LENGTH_LONG).show();
                    fragment.getActivity().finish();
                }
            }
        }
    }


    private static class GetTokenSeed extends AsyncTask<Void,  Void, Boolean> {
        private WeakReference<ImportTokenFragment> mWeakFragment;
        private AsymmetricCipherKeyPair pSecKeyPair;
        private String pLoadingCode;
        private byte[] mTokenSeed;

        public GetTokenSeed( AsymmetricCipherKeyPair pSecKeyPair,String pLoadingCode,ImportTokenFragment context) {
            mWeakFragment = new WeakReference<>(context);
            this.pSecKeyPair = pSecKeyPair;
            this.pLoadingCode = pLoadingCode;
        }

        @Override
        protected Boolean doInBackground(Void... no_param) {
            Log.d(getClass().getName(), "BGS" + Thread.currentThread().getId());
            mTokenSeed = null;
            // Calls GetTokenSeed again with no delay until it returns a non-null seed or the task
            // is cancelled; there is no attempt limit, so only one of those two ends the loop.
            while(mTokenSeed == null) {
                //Wait until success or cancel.
                Log.d(getClass().getName(), "BGW" + Thread.currentThread().getId());
                if(isCancelled())
                    break;
                mTokenSeed = Import.GetTokenSeed(pSecKeyPair, pLoadingCode);
            }
            boolean result;
            // A cancelled loop leaves the seed null and returns false.
            if (mTokenSeed!= null) {
                Log.e(TAG+ "SUCESS", mTokenSeed.toString());
                result = true;
            }
            else
                result = false;
            Log.d(getClass().getName(), "BGE" + Thread.currentThread().getId());
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.d(getClass().getName(), "onPostExecute");
            // Only a true result has a branch: the seed is stored on the fragment, then token info
            // is fetched with the same loading code.
            if(success) {
                ImportTokenFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    fragment.setTokenSeed(mTokenSeed);
                    ImportTokenFragment.GetTokenInfoTask task = new GetTokenInfoTask(pLoadingCode, fragment);
                    fragment.addAsyncTask("GETSEED", task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    private static class GetTokenInfoTask extends AsyncTask<Void, Void, JSONObject> {
        private String pLoadingCode;
        private Exception exception = null;
        private WeakReference<ImportTokenFragment> mWeakFragment;

        public GetTokenInfoTask(String pLoadingCode, ImportTokenFragment context) {
            mWeakFragment = new WeakReference<>(context);
            this.pLoadingCode = pLoadingCode;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            Log.d(getClass().getName(), "doInBackground - ThreadId=" + Thread.currentThread().getId());
            // Only a JSONException is recorded. exception is reset first, and onPostExecute
            // branches on it rather than on the returned object.
            exception = null;
            JSONObject tokenInfo = null;
            try {
                tokenInfo = Import.GetTokenInfo(pLoadingCode);
                } catch (JSONException ex) {
                exception = ex;
                }
            Log.d(getClass().getName(), "doInBackground ends - ThreadId=" + Thread.currentThread().getId());
            return tokenInfo;
        }

        @Override
        protected void onPostExecute(JSONObject tokenInfo) {
            Log.d(getClass().getName(), "onPostExecute");
            if(exception == null) {
                ImportTokenFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    // Opens the name dialog; the remaining steps continue from that dialog's
                    // buttons.
                    fragment.setTokenName(tokenInfo);
                }
            }
            else {
                //Error
                String errorMessage = "Failed getting token info";
                Log.e("task", errorMessage);
                ImportTokenFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    Toast.makeText(fragment.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    private void setTokenSeed(byte[] mTokenSeed) {
        this.tokenSeed = mTokenSeed;
    }
    /**
     * Only opens the name dialog with the fetched info; the name itself comes from the user.
     */
    private void setTokenName(JSONObject tokenInfo){
        showNameTokenDialog(getContext(), tokenInfo);
    }
    //endregion





    //region asignTokenComponent
    private void asignTokenConfiguration(JSONObject tokenInfo, String tokenName){
        // Reads five fields from the token info, picks the directory name, and then either asks to
        // replace an existing token or creates the directory, moves internal files into it and
        // starts the theme download. A missing field, or a passwordSettings value that is not a
        // JSON object string, shows an error and stops the import.
        Log.d(getClass().getName(), "AsignTKNCONF");
        Log.e("finalizeTA-tokeninfo", tokenInfo.toString());
        String customerId;
        String tokenSerial;
        String themeVersion;
        JSONObject passwordSettings;
        String userName;
        File path = cw.getDir("mitoken", Context.MODE_PRIVATE);
        // The screen size is read here on the main thread; GetThemeTask asks for the theme at half
        // of each side, e.g. a 1080x2280 display gives width 540 and height 1140.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        try {
            customerId = tokenInfo.getString("customerId");
            tokenSerial = tokenInfo.getString("tokenSerial");
            themeVersion = tokenInfo.getString("themeVersion");
            userName = tokenInfo.getString("userName");
            // passwordSettings arrives as a string holding JSON and is parsed into an object,
            // which is later written out as passwordSettings.json.
            passwordSettings = new JSONObject(tokenInfo.getString("passwordSettings"));
        } catch (JSONException e) {
            String errorMessage = "Received invalid token info data";
            logAndShowError(errorMessage);
            return;
        }
        //If the token already exists
        String initialisingCustomer;
        // An empty name falls back to customerId.userName, e.g. customer 42 and user bob give
        // 42.bob. The name dialog never passes an empty name, because it requires non-blank text.
        if(tokenName.equals(""))
            initialisingCustomer = customerId+"."+userName;
        else
            initialisingCustomer = tokenName;
        // An existing name goes to the replace dialog, which either deletes the token and calls
        // back into this method or returns to the name dialog.
        if(app_session.existToken(initialisingCustomer)){
            Log.e("Import EXISTS", initialisingCustomer);
            //Confirm reinitialisation
            showDeleteTokenDialog(getContext(), tokenInfo, initialisingCustomer, path);
            } else {
                 //make dir to move files later
                File tokenDir = new File(path, initialisingCustomer);
                Log.e("tokenDir", tokenDir.getAbsolutePath());
                tokenDir.mkdir();
                try {
                    // Moves the files from the app's internal files directory into the new token
                    // directory before the theme is unpacked there; an IOException stops the
                    // import with a message.
                    moveFiles(tokenDir);
                } catch (IOException e) {
                    String errorMessage = "Failed preparation step before getting theme data:\n" + e.toString();
                    logAndShowError(errorMessage);
                    return;
                }
                //Theme manager
                GetThemeTaskParam getThemeTaskParam = new GetThemeTaskParam(customerId, tokenSerial, themeVersion, userName, passwordSettings, width, height, tokenDir, initialisingCustomer);
                GetThemeTask getThemeTask = new GetThemeTask(this);
                // Stored under GETTOKENINFO so onDestroy can cancel the theme download.
                addAsyncTask("GETTOKENINFO", getThemeTask);
                getThemeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getThemeTaskParam);
                Log.d(getClass().getName(), "finalizeActivity_Step1 ends.");
                }
    }


    /**
     * Asks whether to replace the token stored under tokenName. Yes removes it from the session
     * and then its files under path; when both succeed, it calls asignTokenConfiguration again
     * with the same name, and a failure in either step shows a short toast and ends there. Cancel
     * reopens the name dialog so another name can be picked.
     */
    private void showDeleteTokenDialog(Context context, JSONObject tokenInfo, String tokenName, File path){
        EditText taskEditText = new EditText(context);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Delete Token")
                .setMessage("Mi-Token for customer " + tokenName + " is already initialised do you wish to replace the initialization data on the device?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String tokenName_del = tokenName;
                        // With an empty name, Yes does nothing beyond closing the dialog.
                        if(!tokenName_del.equals(""))
                        {
                            if(app_session.deleteToken(tokenName_del)){
                                if (Import.DeleteToken(getContext(), tokenName_del, path)){
                                    Log.e(" DELETE TOKEN", tokenName_del);
                                    asignTokenConfiguration(tokenInfo, tokenName_del);

                                }else{
                                    Toast.makeText(getContext(), "Failed to delete token data.", Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getContext(), "Failed to delete token.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showNameTokenDialog(context, tokenInfo);

                    }
                })
                .create();
        dialog.show();
        // The dialog cannot be dismissed by back or by an outside touch, so one of the two buttons
        // must be chosen.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Collects a token name and, once it passes the checks below, closes itself and calls
     * asignTokenConfiguration with the trimmed name.
     */
    private void showNameTokenDialog(Context context, JSONObject tokenInfo){
        EditText taskEditText = new EditText (context);
        taskEditText.setFocusable(true);
        taskEditText.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        taskEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Token Name")
                .setMessage("Enter a token name:")
                .setView(taskEditText)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })

                .create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //I needed to override the onclick to avoid the dialog be closed.
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns the button only after show(), which is why the listener is replaced
        // here; with no automatic dismiss, an invalid name leaves the dialog open with an error on
        // the field.
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean wantToCloseDialog = false;
                String tokenName = String.valueOf(taskEditText.getText());
                // Checks run on the trimmed text: non-empty, at most 30 characters, and only
                // letters, digits and spaces. The trimmed text is the name passed on.
                if (!tokenName.trim().equals("")) {
                    // For example, "Main Token 01" passes, while 31 characters, or a name
                    // containing "-" or "_", sets an error and keeps the dialog open.
                    if(tokenName.trim().length() > 30){
                        taskEditText.setError("Token name can only contain 30 digits");
                    } else if (!tokenName.trim().matches("[a-zA-Z0-9 ]+")) {
                        taskEditText.setError("Token name can only contain letters and numbers");
                    }
                    else
                        wantToCloseDialog = true;
                } else {
                    taskEditText.setError("Token name  required");
                }
                if (wantToCloseDialog) {
                    dialog.dismiss();

                    asignTokenConfiguration(tokenInfo, tokenName.trim());
                }
            }
        });
    }



    /**
     * Copies each file listed in the internal files directory into tokenDir under the same name
     * and then deletes the original, so the moved files exist only inside the token directory. A
     * read or write failure is thrown to the caller after the open output is closed; a failure
     * while closing returns early, leaving later files unmoved.
     */
    private void moveFiles (File tokenDir) throws IOException {
        String files[] = cw.fileList();
        for(String fileName : files) {
            OutputStream out = null;
            try {
                //Read file
                byte[] buffer = Util.readBytesFromStream(cw.openFileInput(fileName));
                //Write file
                out = new FileOutputStream(new File(tokenDir, fileName));
                out.write(buffer);
                //Delete old file
                cw.deleteFile(fileName);
            }  finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        }
        Log.i("task", "Fixed files");
    }
    //endregion

    //region Theme
    private static class GetThemeTask extends AsyncTask<GetThemeTaskParam, Void, Void> {
        /**
         * Downloads the theme archive and unpacks it into the token directory; themeTaskParam is
         * kept so onPostExecute can hand the same values to finalizeActivity_Step2.
         */
        private WeakReference<ImportTokenFragment> mWeakFragment;
        private GetThemeTaskParam themeTaskParam;
        private Exception exception = null;

        public GetThemeTask(ImportTokenFragment context) {
            mWeakFragment = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground( GetThemeTaskParam... pThemeTaskParams) {
            Log.d(getClass().getName(), "doInBackground - ThreadId=" + Thread.currentThread().getId());
            exception = null;
            themeTaskParam = pThemeTaskParams[0];
            try {
                // Height is passed before width, both halved. Only an IOException is caught, and
                // it is reported in onPostExecute instead of continuing.
                Import.MoveZipEntries(Import.GetThemeZipInputStream(themeTaskParam.initialisingCustomer,themeTaskParam.height/2 , themeTaskParam.width/2,  themeTaskParam.tokenSerial, themeTaskParam.themeVersion), themeTaskParam.tokenDir);
            } catch (IOException ex) {
                exception = ex;
            }
            Log.d(getClass().getName(), "doInBackground ends - ThreadId=" + Thread.currentThread().getId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(getClass().getName(), "onPostExecute");
            if(exception == null) {
                ImportTokenFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                        // Continues on the main thread, where finalizeActivity_Step2 works with
                        // files, the session and navigation.
                        fragment.finalizeActivity_Step2(themeTaskParam);
                }
            }
            else {
                //Error
                String errorMessage = "Failed getting theme data";
                        Log.e("task", errorMessage);
                 ImportTokenFragment fragment = mWeakFragment.get();
                                if (fragment != null) {
                                    Toast.makeText(fragment.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
        }
    }
    /**
     * Immutable bundle of values carried from asignTokenConfiguration through GetThemeTask to
     * finalizeActivity_Step2.
     */
    private static class GetThemeTaskParam {
        final String initialisingCustomer;
        final String tokenSerial;
        final String themeVersion;
        final String userName;
        final File tokenDir;
        final JSONObject passwordSettings;
        final int width;
        final int height;
        final String tokenName;

        GetThemeTaskParam(String initialisingCustomer, String tokenSerial, String themeVersion, String userName, JSONObject passwordSettings, int width, int height, File tokenDir, String tokenName) {
            this.initialisingCustomer = initialisingCustomer;
            this.tokenSerial = tokenSerial;
            this.themeVersion = themeVersion;
            this.userName = userName;
            this.passwordSettings = passwordSettings;
            this.width = width;
            this.height = height;
            this.tokenDir = tokenDir;
            this.tokenName = tokenName;
        }
    }
    /**
     * config.json from the theme archive must exist and hold result equal to success; otherwise an
     * error is shown and nothing is registered. The file is then rewritten without result but with
     * key and userName, and passwordSettings.json is written beside it.
     */
    private void finalizeActivity_Step2(GetThemeTaskParam themeTaskParam) {
        Log.d(getClass().getName(), "finalizeActivity_Step2");
        //Check results (config file exists)
        JSONObject configJSON;
        try {
            FileInputStream cis = new FileInputStream(
                    new File(themeTaskParam.tokenDir, "config.json"));
            String configFileContents = Util.readStringFromStream(cis, "UTF-8");
            configJSON = new JSONObject(configFileContents);
            Log.e("JSONTOKENINF", configJSON.toString());
            String result = configJSON.getString("result");
            if (!result.equals("success")) {
                    String errorMessage = "Failure result in getting theme process";
                    logAndShowError(errorMessage);
                    return;
                }
            } catch (JSONException ex) {
                    String errorMessage = "Failed parsing config file";
                    logAndShowError(errorMessage);
                    return;
                }catch (IOException ex) {
                    String errorMessage = "Failed reading config file";
                    logAndShowError(errorMessage);
                    return;
                }
            try {
                //Write changes into config JSON object
                Log.e("FinActStp2-cnfgJSON", configJSON.toString());
                configJSON.remove("result");
                // The seed stored by GetTokenSeed earlier in the chain is saved as a hex string.
                configJSON.put("key", Util.byteArrayToHexString(tokenSeed));
                configJSON.put("userName", themeTaskParam.userName);
                FileOutputStream outStream = new FileOutputStream(new File(themeTaskParam.tokenDir, "config.json"));
                outStream.write(configJSON.toString().getBytes());
                outStream.flush();
                outStream.close();
                Log.e("FinActStp2-OUTSTR-cj", configJSON.toString().getBytes().toString());
                //Write file
                FileOutputStream outStream2 = new FileOutputStream(new File(themeTaskParam.tokenDir, "passwordSettings.json"));
                outStream2.write(themeTaskParam.passwordSettings.toString().getBytes());
                outStream2.flush();
                outStream2.close();
                Log.e("FinActStp2-OUTSTR-cj", themeTaskParam.passwordSettings.toString().getBytes().toString());
            } catch(JSONException e){
                String errorMessage = "Failed writing data into config object";
                logAndShowError(errorMessage);
                return;
            } catch(IOException ex) {
                String errorMessage = "Failed writing data to files";
                logAndShowError(errorMessage);
                return;
            }

        // Registration happens only after both files are written, since every earlier failure
        // returns before this point.
        Import.RegisterToken(getContext(), themeTaskParam.tokenName);

        Log.d(getClass().getName(), "started TokenFragmen");
        app_session.registerToken(themeTaskParam.tokenName);
        app_session.setTokenName(themeTaskParam.tokenName);
        app_session.setInitialized(true);
        // A require_password of "0" sends the user to set a password first; any other value goes
        // straight to the token screen.
        if(app_session.getRequire_password().equals("0")){
            Navigation.findNavController(this.root).navigate(R.id.navigation_setPassword);
        }
        else{
            Navigation.findNavController(this.root).navigate(R.id.navigation_token);
        }
        // MainActivity is started as well, after the navigation call.
        startActivity(new Intent(getContext(), MainActivity.class));
        Log.d(getClass().getName(), "finalizeActivity_Step2 ends.");
    }
    //endregion

    private void logAndShowError(String errorMessage) {
        // Used by the steps that run on the main thread; the toast uses the hosting activity as
        // its context.
        Log.e("app", errorMessage);
        Toast.makeText(this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancelling here means no later step's onPostExecute runs. With a retained instance, this is
     * not called on configuration changes, so the chain survives rotation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAndCleanupAsyncTasks();
    }
}
