/*
 * Checks typed text against the password stored in SharedPreferences and, on a match, marks the
 * session with "3" and moves to the token tab; otherwise it stays on screen with an error on the
 * field.
 */
package com.lorrotro.lorrotro;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.data.InitializedModel;

/**
 * Asks for the password saved by SetPasswordFragment before the token's code is shown.
 */
public class PasswordFragment extends Fragment {
    View root;
    EditText password;
    Button btnLogin;
    /**
     * Taken from the static context when the fragment object is built, before any view exists.
     */
    Application application = (Application) InitializedModel.getContext();
    InitializedModel app_session = ((InitializedModel) application);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_password, container, false);
        password = root.findViewById(R.id.etLoginPassword);
        btnLogin = root.findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every click, so a password changed since the screen opened is the one
                // checked; null when none is saved.
                String saved = getContext().getSharedPreferences("lorrotro", Context.MODE_PRIVATE)
                        .getString(getString(R.string.app_password), null);
                // Trimmed input is compared exactly and case-sensitively; with nothing saved,
                // equals(null) is false and every entry is refused.
                if (password.getText().toString().trim().equals(saved)) {
                    // MainActivity turns "3" back into "1" on the next fresh start, so the unlock
                    // lasts for this run of the app.
                    app_session.setRequire_password("3");
                    Navigation.findNavController(root).navigate(R.id.navigation_token);
                } else {
                    password.setError(getString(R.string.wrong_password));
                }
            }
        });

        return root;
    }
}
