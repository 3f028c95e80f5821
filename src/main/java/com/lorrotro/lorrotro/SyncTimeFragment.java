/*
 * Syncs app time against a time server for the current token, whose name and logo are shown.
 * Pressing sync collects server URLs from the token's config JSON, or a default URL when the token
 * name is empty or the config has no "timeServers", then starts TimeSyncTask on the thread pool.
 * The task picks one URL at random, reads a number from the response as epoch milliseconds, and
 * pairs it with elapsedRealtime at the moment of reading. Back on the UI thread the pair becomes
 * an offset from the device wall clock, stored on the shared session through setTimeOffset, while
 * the status text reports progress and outcome.
 */
package com.lorrotro.lorrotro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrotro.lorrotro.Controller.Utilities;
import com.lorrotro.lorrotro.data.InitializedModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTimeFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    View root;
    String TAG = "SyncTime";
    Button btnSync;
    TextView timeSourceText;
    TextView tokenName;
    ImageView tokenImageView;

    Application application = (Application) InitializedModel.getContext();
    InitializedModel app_session = ((InitializedModel) application);
    /**
     * Wraps the session's base context so private directories can be opened through getDir.
     */
    ContextWrapper cw = new ContextWrapper(app_session.getBaseContext());
    /**
     * Private "mitoken" directory whose subfolders are named after tokens.
     */
    File tokenFilesPath;
    /**
     * Filled on the UI thread by the click handler and read by the background task.
     */
    private List<String> timeServerURL = new ArrayList<String>();

    BroadcastReceiver timeChangeReceiver;

    /**
     * Stays null until a sync succeeds.
     */
    private Long TIME_OFFSET = null;
    private Long timeServer = null;

    /**
     * Starts true and is cleared by the first result; while it is true a failed result returns
     * without setting the error text.
     */
    private boolean onTimeCheck = true;




    public SyncTimeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SyncTimeFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static SyncTimeFragment newInstance(String param1, String param2) {
        SyncTimeFragment fragment = new SyncTimeFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_sync_time, container, false);
        // getDir creates the directory if it does not exist yet.
        tokenFilesPath = cw.getDir("mitoken", Context.MODE_PRIVATE);
        this.tokenName = root.findViewById(R.id.textActivate);
        this.btnSync = root.findViewById(R.id.btnSync);
        this.timeSourceText = root.findViewById(R.id.timeSyncText);
        this.tokenImageView = root.findViewById(R.id.imageLogo);
        this.tokenName.setText(app_session.getTokenName());
        setImage();

        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty token name means no config can be looked up, so only the default server
                // is added.
                if(!"".equals(app_session.getTokenName())){
                    JSONObject config_json = Utilities.getConfigJSON(app_session.getTokenName(), tokenFilesPath, cw );
                if(!config_json.has("timeServers")){
                    timeServerURL.add("https://mobile.authvendor.example/4/time");
                }else{
                    JSONArray aTimeServerURL = null;
                    try {
                        aTimeServerURL = config_json.getJSONArray("timeServers");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for(int i = 0; i < aTimeServerURL.length(); i++){
                        try {
                            // An entry that fails getString is skipped and the remaining entries
                            // are still added.
                            timeServerURL.add(aTimeServerURL.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                }else{
                    timeServerURL.add("https://mobile.authvendor.example/4/time");
                }


                TimeSyncTask timeSyncTask = new TimeSyncTask();
                // The thread-pool executor runs the task in parallel instead of queuing it on the
                // serial default executor.
                timeSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });



        return root;
    }

    public void setImage(){
        tokenFilesPath = cw.getDir("mitoken", Context.MODE_PRIVATE);
        // For a token named "abc" this resolves to mitoken/abc/logo.png; without that file the
        // layout's own image stays.
        File imgFile = new File(tokenFilesPath, app_session.getTokenName()+"/logo.png");
        if(imgFile.exists()){
            tokenImageView.setImageURI(Uri.fromFile(imgFile));
        }
    }


    private class TimeSyncTask extends AsyncTask<Void, Void, Pair<Long, Long>> {
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Preparing for timesync");
            timeSourceText.setText(R.string.sync_time);
        }

        @Override
        protected Pair<Long, Long> doInBackground(Void... voids) {
            Log.i(TAG, "Checking time");
            InputStream inputStream = null;
            try {
                String timeServerURLstr;
                Random rand = new Random();
                // nextInt(size) gives an index from 0 to size-1, spreading requests over the
                // listed servers.
                timeServerURLstr = timeServerURL.get(rand.nextInt(timeServerURL.size()));
                Log.e("synctyme-urlstr", timeServerURLstr);
                URL timeSource = new URL(timeServerURLstr);

                inputStream = timeSource.openStream();
                // The value is parsed as a double and truncated, so a body of "12345.9" becomes
                // 12345.
                long timeServer = (long) new Scanner(inputStream).nextDouble();
                Log.i(TAG, "Retrieved time " + DateFormat.getLongDateFormat(getContext()).format(new Date(timeServer)));
                // elapsedRealtime is monotonic, so onPostExecute can add the delay since the read
                // even if the wall clock changes meanwhile.
                return new Pair<>(timeServer, SystemClock.elapsedRealtime());
            } catch (Exception e) {
                // Any failure lands here, whether a malformed URL, a network error or a body
                // without a number.
                final String message = String.format("Failed retrieving time from server:\n%s", e.toString());
                // views may only be touched on the UI thread
                timeSourceText.post(new Runnable() {
                    @Override
                    public void run() {
                        timeSourceText.setText(message);
                    }
                });
                Log.e(TAG, "Failed retrieving time from server:\n" + e.toString());
                // null tells onPostExecute that the check failed.
                return null;
            } finally {
                // Closing in finally runs on both the success and the failure path.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to close stream", e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Pair<Long, Long> result) {
            Log.i(TAG, "Process result");
            if (result == null) {
                Log.i("app", "Time check failed");
                if (onTimeCheck) {
                    Log.i(TAG, "Not alerting the user because this time check happens automatically");
                    onTimeCheck = false;
                    return;
                }
                timeSourceText.setText(R.string.synctimeerrormsg);
                return;
            }
            // Example: server time 1000000 read at elapsed 5000, now elapsed 5200 gives 1000200;
            // with a wall clock of 999000 the offset is 1200.
            timeServer = result.first;
            // The server's time plus the time elapsed since it was retrieved.
            TIME_OFFSET = timeServer + (SystemClock.elapsedRealtime() - result.second)
                    - System.currentTimeMillis();
            app_session.setTimeOffset(TIME_OFFSET);
            Log.i(TAG, "Using time offset " + String.valueOf(TIME_OFFSET));
            // The first completed result only clears the flag here.
            if (onTimeCheck) {
                onTimeCheck = false;
            } else {
                timeSourceText.setText(R.string.synctimeokmsg);
            }
            timeSourceText.setText(R.string.synctimeokmsg);
        }
    }
}
