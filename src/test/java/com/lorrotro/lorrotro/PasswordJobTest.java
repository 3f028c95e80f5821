/*
 * Covers the password step that follows the first token: setting a four-digit password, choosing
 * none, and the errors for a short or mismatched entry. Each test calls start() again on the same
 * application object, so a choice made on the first activity decides where the next one opens. The
 * require-password value records the choice: it is empty while none has been made and "2" after No
 * Password. Codes are checked only for their shape, eight digits, because the clock is not fixed.
 */
package com.lorrotro.lorrotro;

import static com.lorrotro.lorrotro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrotro.lorrotro.data.InitializedModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {
    private InitializedModel app;

    @Before
    public void setUp() throws Exception {
        app = (InitializedModel) RuntimeEnvironment.getApplication();
        storeToken("Work", "{\"key\":\"3132333435363738393031323334353637383930\",\"gradient\":[\"#0d47a1\",\"#42a5f5\"]}");
    }

    private static void type(MainActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String code(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.box_code)).getText().toString();
    }

    @Test
    public void passwordSetAfterTheFirstTokenIsAskedForOnTheNextStart() {
        MainActivity activity = start();
        assertEquals(R.id.navigation_setPassword, destination(activity));
        // The bottom navigation stays hidden while the password is being set and only comes back
        // once the token tab is reached.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        type(activity, R.id.etPassword, "1234");
        type(activity, R.id.etConfirmPassword, "1234");
        activity.findViewById(R.id.btnSetPassword).performClick();
        idle();
        assertEquals(R.id.navigation_token, destination(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());

        // A second start on the same application stands for the next launch, and the saved
        // password now routes it to the login screen instead of the set-password one.
        MainActivity next = start();
        assertEquals(R.id.navigation_password, destination(next));
        EditText password = next.findViewById(R.id.etLoginPassword);
        password.setText("4321");
        next.findViewById(R.id.btnLogin).performClick();
        idle();
        // A wrong password keeps the user on the login screen with the error on the field. The
        // correct one then reaches the token tab.
        assertEquals("Wrong password", password.getError().toString());
        assertEquals(R.id.navigation_password, destination(next));

        password.setText("1234");
        next.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(R.id.navigation_token, destination(next));
        assertTrue(code(next).matches("\\d{8}"));
    }

    @Test
    public void noPasswordShowsTheCodeOnTheNextStart() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnNoPassword).performClick();
        idle();
        assertEquals("2", app.getRequire_password());

        MainActivity next = start();
        assertEquals(R.id.navigation_token, destination(next));
        assertTrue(code(next).matches("\\d{8}"));
    }

    @Test
    public void setPasswordRefusesWrongLengthAndMismatch() {
        MainActivity activity = start();
        // Three digits fail the length rule, and that error goes on the first field rather than on
        // the confirm field.
        type(activity, R.id.etPassword, "123");
        type(activity, R.id.etConfirmPassword, "123");
        activity.findViewById(R.id.btnSetPassword).performClick();
        idle();
        assertEquals("Passwords must be 4 digits.", ((EditText) activity.findViewById(R.id.etPassword)).getError().toString());

        type(activity, R.id.etPassword, "1234");
        type(activity, R.id.etConfirmPassword, "1235");
        activity.findViewById(R.id.btnSetPassword).performClick();
        idle();
        assertEquals("Please verify:  passwords do not match",
                ((EditText) activity.findViewById(R.id.etConfirmPassword)).getError().toString());
        assertEquals(R.id.navigation_setPassword, destination(activity));
        // Neither refused attempt records a choice, so the require-password value is still empty.
        assertEquals("", app.getRequire_password());
    }
}
