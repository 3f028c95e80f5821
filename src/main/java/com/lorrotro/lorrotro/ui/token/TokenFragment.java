/*
 * Shows the one-time code for the selected token, with a wave and a seconds counter that count
 * down to the next code. On view creation it checks the session: an uninitialized app gets the
 * setup view and a hidden menu. An initialized app goes to URL import, password setup or password
 * entry depending on session values, or else calls initializedAPP. initializedAPP picks the token
 * and reads its config.json from the private "mitoken" directory, which gives the gradient
 * colours, the logo and a hex seed for a TOTPAlgorithm. It then runs a 31-second countdown that
 * restarts itself and makes a new code each round. The code and the remaining counter are kept in
 * the LifecycleStateSaver singleton, so a recreated view can resume instead of making a new code.
 */
package com.lorrotro.lorrotro.ui.token;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.Controller.TOTPAlgorithm;
import com.lorrotro.lorrotro.Controller.Util;
import com.lorrotro.lorrotro.Controller.WaveHelper;
import com.lorrotro.lorrotro.Controller.WaveView;
import com.lorrotro.lorrotro.MainActivity;
import com.lorrotro.lorrotro.R;
import com.lorrotro.lorrotro.data.AppData;
import com.lorrotro.lorrotro.data.InitializedModel;
import com.lorrotro.lorrotro.lib.LifecycleStateSaver;
import com.lorrotro.lorrotro.lib.MyCountDownTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenFragment extends Fragment {

    /**
     * Scoped to this fragment; its LiveData text is observed into text_token.
     */
    private TokenViewModel tokenViewModel;

    // Program Instance Status
    private static String TAG = "TokenTOTP";


    // To Manage View
    View root;
    TextView totp_tv ;
    ConstraintLayout initView ;
    ImageView tokenImageView;

    // To Store Context of activity
    public Context context;

    // Timer and token state kept across the fragment lifecycle
    private LifecycleStateSaver saver = LifecycleStateSaver.getInstance();

    // Hold Application Preferences
    Application application;
    /**
     * Runs when the fragment is constructed, so the session context must already exist; cw below
     * calls getBaseContext on this same object.
     */
    InitializedModel app_session = (InitializedModel) (application = (Application) InitializedModel.getContext());

    // App Session
    String iniciado;

    // TOTP object
    private TOTPAlgorithm totp;

    // Reads File
    ContextWrapper cw = new ContextWrapper(app_session.getBaseContext());
    /**
     * Set in setTokenConfig and read by setImage, so setImage must run after it.
     */
    File tokenFilesPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown belongs to this view; a new view starts its own in initializedAPP.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back into iniciado by onCreateView when the fragment is recreated.
        outState.putString("iniciado", "true");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The bundle is null on first creation, so iniciado stays null then.
        if (savedInstanceState != null) {
            iniciado = savedInstanceState.getString("iniciado");
        }


        root = inflater.inflate(R.layout.fragment_token, container, false);
        tokenViewModel = new ViewModelProvider(this).get(TokenViewModel.class);


        // Selects to Show and Set Token
        View view_Initizalized = root.findViewById(R.id.view_initialized);
        View view_noInitizalized = root.findViewById(R.id.view_no_initialized);

        Log.e(TAG, String.valueOf(app_session.getInitialized()));
        // Initialized App
        if (app_session.getInitialized()) {
            Log.e(TAG, "Initialized View");
            view_Initizalized.setVisibility(View.VISIBLE);
            view_noInitizalized.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showMenuOptions();

            // Sets wave progress
            mWaveView = root.findViewById(R.id.wave);
            mTvProgressPoint = root.findViewById(R.id.tv_progress_point);
            tokenImageView = root.findViewById(R.id.image_token);
            totp_tv = root.findViewById(R.id.box_code);
            initView = root.findViewById(R.id.view_initialized);

            // A pending URL import, where the token name is the "import_url" marker and a URL is
            // set, is checked before any password state.
            if (app_session.getTokenName() == "import_url" && app_session.getToken_URL() != "") {
                Navigation.findNavController(
                        getActivity(), R.id.nav_host_fragment).navigate(R.id.navigation_token_url);
            }

            else if (app_session.getInitialized() && app_session.getRequire_password().equals("")) {
                    // An empty require_password goes to the set-password destination, "1" goes to
                    // the password destination, and "3" or any other value starts the token view
                    // directly.
                    Navigation.findNavController(
                            getActivity(), R.id.nav_host_fragment).navigate(R.id.navigation_setPassword);

            }
            else if (app_session.getInitialized() && app_session.getRequire_password().equals("1")) {
                Navigation.findNavController(
                        getActivity(), R.id.nav_host_fragment).navigate(R.id.navigation_password);
            }
            else if (app_session.getInitialized() && app_session.getRequire_password().equals("3")){
                initializedAPP();
            }
            else {
                initializedAPP();
            }

        } else {

            Log.e(TAG, "Not Initialized View");
            view_Initizalized.setVisibility(View.GONE);
            view_noInitizalized.setVisibility(View.VISIBLE);

            ((MainActivity) getActivity()).hideMenuOptions();
            // A link opened on a fresh app goes to the URL import too.
            if (app_session.getTokenName() == "import_url" && app_session.getToken_URL() != "") {
                Navigation.findNavController(
                        getActivity(), R.id.nav_host_fragment).navigate(R.id.navigation_token_url);
            }
        }


        TextView textView = root.findViewById(R.id.text_token);
        TextView name_token = root.findViewById(R.id.name_token);
        // Bound to the view lifecycle owner, so updates stop when this view is destroyed.
        tokenViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                textView.setText(s);
            }
        });


        Log.e(TAG, String.valueOf(app_session.getTokenName()));
        name_token.setText(app_session.getTokenName());
        app_session.setInScanImage(false);


        return root;
    }

    /**
     * When no token is named, more than one stored token opens a dialog leading to the token list;
     * otherwise the only list entry, if any, is selected. Then loads its config, prepares the wave
     * and starts the 31-second countdown.
     */
    public void initializedAPP() {

        Log.e(TAG + " initializedAPP", String.valueOf(app_session.getTokenName()));
        // Copies the session list, so later reads here use a fixed snapshot.
        List TokenList = new ArrayList(app_session.getTokenList());
        Log.e(TAG + "TKNLST", String.valueOf(TokenList));
        if (app_session.getTokenName() == null) {

            // With no token named, two or more tokens make the user choose one from the token
            // list; exactly one is selected automatically. With none, no config loads, totp stays
            // null and setTOTP shows blanks.
            if (app_session.getTokenList().size() > 1) {
                AlertManager("Exist more than one token", "Please select a token from token list", "OK", "", AppData.TOKEN_MORE);
            } else if (!TokenList.isEmpty()) {
                app_session.setTokenName((String) TokenList.get(0));
                setTokenConfig();
            }

        } else if (!app_session.getTokenName().equals("")) {
            // An empty name skips config loading but still sets up the wave and timer below.
            setTokenConfig();
        }


        // Policy Wave
        mWaveView.setShapeType(WaveView.ShapeType.CIRCLE);
        mWaveView.setBorder((int) getResources().getDimension(R.dimen.wave_border), Color.parseColor("#333C44"));
        mWaveView.setShowBehindLine(true);
        mWaveView.setWaveColor(Color.parseColor("#90caf9"), Color.parseColor("#64b5f6"));
        mWaveHelper = new WaveHelper(mWaveView);
        // The wave starts empty and the first tick sets its real level.
        mWaveView.setWaterLevelRatio(0.f);


        // Set TOTP to clock
        final int max_progress = 100;

        // Sets TOTP in saver
        if (saver.getCounter() == 31000 || saver.getTokenName() != app_session.getTokenName()) {
            // A new code is made only on a fresh countdown or when the saver holds a different
            // token name; otherwise the saved code and remaining counter are reused.
            saver.setCounter(31000);
            setTOTP();
        }

        // Reset TOTP value View
        totp_tv.setText(saver.getToken());

        // Replaces saver with the instance returned for the current counter, code and token name,
        // so the next view can compare names.
        saver = LifecycleStateSaver.setThisInstance(saver.getCounter(), saver.getToken(), app_session.getTokenName());

        // Timer Generate TOTP code
        (countDownTimer = new MyCountDownTimer(saver.getCounter(), 1000) {
            @Override
            public void onFinish() {
                // Cancels, rearms for a full 31000 ms and restarts before making the next code,
                // which keeps the cycle going.
                this.cancel();
                saver.setCounter(31000);
                this.setMillisInFuture(31000);
                this.start();
                setTOTP();
            }

            @Override
            public void onTick(long l) {

                // Keeps the saver's counter in step with the timer, so a recreated view resumes
                // mid-cycle.
                saver.decrementCounter();

                // Integer division happens before the float conversion. For l = 20000: progress =
                // 18, which is 25 or less, so it becomes 19.8. waterLevel = (100/30)*19.8 = 66, so
                // the ratio is 0.66. For l = 30000: progress = 27, with no boost, giving a ratio
                // of 0.9.
                float progress = l / 1100;
                long sec = l / 1000;
                // In the last second the wave is emptied no matter what the division gives.
                if (sec == 0) {
                    progress = 0;
                } else if (progress <= 25) {
                    progress += 1.8f;
                }

                float waterLevel = (max_progress / 30f) * progress;
                mWaveView.setWaterLevelRatio(waterLevel / 100f);
                mWaveHelper.start();

                // Shows whole seconds left, truncated, so 20999 ms shows as 20.
                mTvProgressPoint.setText(String.valueOf(sec));
            }
        }).start();

    }


    private float progress_point = 85;
    private WaveHelper mWaveHelper;
    private WaveView mWaveView;
    MyCountDownTimer countDownTimer;
    String TEXT_VIEW_KEY = "counter";
    private TextView mTvProgressPoint;


    // Program Data
    public byte[] seed;

    private String key;

    /**
     * On a null config a failure dialog is shown. On a JSONException the steps after the failing
     * one are skipped, so totp may stay unset.
     */
    public void setTokenConfig() {

        // Reads Configuration files


        tokenFilesPath = cw.getDir("mitoken", Context.MODE_PRIVATE);



        JSONObject jsonObject = getConfigJSON( app_session.getTokenName(), tokenFilesPath, cw);
        if ( jsonObject != null) {
            int[] colors;

            try {
                JSONArray json = jsonObject.getJSONArray("gradient");
                colors = new int[json.length()];

                for (int i = 0; i < json.length(); i++) {
                    // Fills colors in reverse order. With three entries, colors[0] is entry 2 and
                    // colors[2] is entry 0, so with BOTTOM_TOP the first JSON colour ends up at
                    // the top.
                    colors[i] = Color.parseColor(json.getString(json.length()-i-1));
                }
                setGradient( colors);
                setImage();


                // Set Token seed
                seed = Util.hexStringToByteArray(jsonObject.getString("key"));
                Log.e(TAG + "TKNSEED", String.valueOf(seed));


                // Initializes totp object to generate
                totp = new TOTPAlgorithm(seed, 32);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        else {
            AlertManager("Mi Token", "Failed to read configuration file", "OK", "",AppData.FAIL_STATUS);
        }
    }


    private void setTOTP() {
        // Get time in milliseconds + offset
        Long time = System.currentTimeMillis();
        // A missing offset counts as zero; the offset corrects the device clock before the code is
        // computed.
        Long offset = app_session.getTimeOffset() == null ? 0 : app_session.getTimeOffset();
        time += offset;

        Log.e("TOTP time", String.valueOf(time));

        String currentVal = totp_tv.getText().toString();
        // Without a TOTPAlgorithm, blank spaces are shown in place of a code.
        String newVal = totp != null ? totp.getOTP(time) : "        ";

        // Reset TOTP value View
        Log.i("app", "OTP set");
        totp_tv.setText(newVal);
        // Stored so a recreated view shows the same code until the countdown ends.
        saver.setToken(newVal);

    }


    /**
     * Looks for <mitoken dir>/<token name>/logo.png; if it is missing, the image view keeps its
     * current image.
     */
    public void setImage() {

        // Load existing file
        File logoFile = new File(tokenFilesPath, app_session.getTokenName() + "/logo.png");
        if(logoFile.exists()) {
            tokenImageView.setImageURI(Uri.fromFile(logoFile));
        }

    }

    /**
     * The colours run bottom to top across the initialized view's background.
     */
    public void setGradient(int[] linear) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, linear);
        initView.setBackground(gd);
    }


    /**
     * Returns null when the file is missing or unreadable (FileNotFoundException is an
     * IOException) or when it is not valid JSON, and setTokenConfig then shows the failure dialog.
     */
    public JSONObject getConfigJSON(String currentToken, File tokenFilesPath, ContextWrapper c) {
        JSONObject jsonObject = null;
        try {
            // Load existing file

            File configFile = new File(tokenFilesPath, currentToken + "/config.json"); //command to read JSON file
            FileInputStream is = new FileInputStream(new File(String.valueOf(configFile)));
            jsonObject = new JSONObject(Util.readStringFromStream(is, "UTF-8"));


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }



    /**
     * id picks the positive button's action: FAIL_STATUS only dismisses, TOKEN_MORE dismisses and
     * opens the token list, and any other id does nothing beyond the default close.
     */
    public void AlertManager(String title, String message, String value, String negative, int id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder.setMessage(message).setPositiveButton(value,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (id) {
                            case AppData.FAIL_STATUS:
                                dialog.dismiss();
                                break;
                            case AppData.TOKEN_MORE:
                                dialog.dismiss();
                                // Navigates from root's controller, so it needs this fragment's
                                // view to still be attached.
                                Navigation.findNavController(root).navigate(R.id.navigation_token_list);

                                break;
                            default:
                                break;
                        }


                    }
                });
        // The negative button's handler is empty; pressing it only closes the dialog.
        if (negative != "") {
            alertDialogBuilder.setNegativeButton(negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.setCancelable(false);
        // Together with setCancelable(false), neither the back key nor an outside touch closes the
        // dialog, so the user must press a button.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


}
