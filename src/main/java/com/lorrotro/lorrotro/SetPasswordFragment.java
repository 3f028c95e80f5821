/*
 * Shows a screen where the user either skips or sets a four-character app password, then navigates
 * to the token destination. The bottom navigation is hidden as soon as the view is built. Skipping
 * writes "2" to the require-password flag on the shared application session. Setting a password
 * first runs ValidPasswords, which also puts error messages on the fields; on success the trimmed
 * password goes into the "lorrotro" private preferences under the app_password string key, the
 * flag is written as "1" then "3", and navigation follows.
 */
package com.lorrotro.lorrotro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.data.InitializedModel;

public class SetPasswordFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    Button btnSetPassword;
    Button btnNoPassword;
    EditText password;
    EditText cpassword;
    View root;
    /**
     * Field initializers run at construction, so each fragment instance casts the application
     * returned by InitializedModel.getContext and keeps it as the session whose flag other code
     * can read.
     */
    Application application = (Application) InitializedModel.getContext();
    InitializedModel app_session = ((InitializedModel) application);

    public SetPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SetPasswordFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static SetPasswordFragment newInstance(String param1, String param2) {
        // Both strings go into the arguments bundle, which Android keeps across fragment
        // re-creation; onCreate reads them back.
        SetPasswordFragment fragment = new SetPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the empty constructor is used directly, and the fields then
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_set_password, container, false);
        password = root.findViewById(R.id.etPassword);
        cpassword = root.findViewById(R.id.etConfirmPassword);
        btnSetPassword = root.findViewById(R.id.btnSetPassword);
        btnNoPassword = root.findViewById(R.id.btnNoPassword);

        ((MainActivity)getActivity()).hideBottomNav();

        btnNoPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app_session.setRequire_password("2");
                Navigation.findNavController(root).navigate(R.id.navigation_token);

            }
        });

        btnSetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String new_password = password.getText().toString();
                String new_cpassword = cpassword.getText().toString();

                // Only a valid pair stores anything; otherwise the errors set during validation
                // stay visible and the screen does not change.
                if(true == ValidPasswords(new_password, new_cpassword  )){
                    app_session.setRequire_password("1");

                    SharedPreferences sharedPreferences =  getContext().getSharedPreferences("lorrotro", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(getString(R.string.app_password), new_password.trim());
                    // commit writes synchronously, so the password is saved before navigation
                    // starts.
                    editor.commit();


                    app_session.setRequire_password("3");
                    Log.e("SETPASSWORD", "passwordsetted");
                    Navigation.findNavController(root).navigate(R.id.navigation_token);

                }

            }
        });



        return root;
    }

    /**
     * Checks both fields before comparing, so both length errors can show at once. Example: "1234
     * " and "1234" are both length 4 after trimming and equal, so true; "12" and "1234" flag only
     * the first field and return false without comparing.
     */
    public Boolean ValidPasswords(String password, String cpassword){

        Boolean noError = true;

        if(password.trim().length() != 4){
            this.password.setError("Passwords must be 4 digits.");
            noError = false;
        }


        if(cpassword.trim().length() != 4){
            this.cpassword.setError("Passwords must be 4 digits.");
            noError = false;
        }


        if(noError ==  true){
            if(password.trim().equals(cpassword.trim())){
                return true;
            }
            // A mismatch is reported on the confirm field only.
            this.cpassword.setError("Please verify:  passwords do not match");
            return false;
        }


        return false;


    }
}
