/*
 * Opens screens offline under plain Robolectric, with no stub server. The tests cover every
 * activity in the manifest, the validation messages of the login and change-password forms, the
 * preferences screen and the copy-to-clipboard dialog of the touchable text views. Each test
 * builds its activity with setup(), drives views by clicking them, and reads the outcome from an
 * error TextView, the latest toast or the clipboard.
 */
package com.fendaria.johnnysapp.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.utils.Pref;
import com.fendaria.johnnysapp.store.utils.TouchableEditText;
import com.fendaria.johnnysapp.store.utils.TouchableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void everyActivityInTheManifestOpens() throws Exception {
        // GET_ACTIVITIES fills the activities array with the manifest's entries, and the floor of
        // 11 fails if that list comes back short.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue(activities.length >= 11);
        for (ActivityInfo info : activities) {
            // asSubclass throws ClassCastException for any entry that is not an Activity. setup()
            // runs create, start and resume, so a screen that throws while opening fails the test,
            // and the class name is the assertion's message.
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
    }

    @Test
    public void loginShowsEmptyFieldErrors() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextView error = login.findViewById(R.id.tvLoginError);
        // The checks run in order: with an empty login id the password check is never reached, and
        // the password error appears only once an id is entered.
        login.edUserName.setText("");
        login.btnSignIn.performClick();
        assertEquals(login.getString(R.string.error_please_enter_login_id), error.getText().toString());
        login.edUserName.setText("9876543210");
        login.btnSignIn.performClick();
        assertEquals(login.getString(R.string.error_please_enter_password), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void changePasswordShowsEachFieldError() {
        // The screen compares the old-password field against this stored password, so "wrong"
        // fails and "old-pass" passes.
        Pref.setPassword(app, "old-pass");
        ChangePWD screen = Robolectric.buildActivity(ChangePWD.class).setup().get();
        TextView error = screen.findViewById(R.id.tvSignupError);
        TextView old = screen.findViewById(R.id.edPasswordO);
        TextView pwd = screen.findViewById(R.id.edPassword);
        TextView confirm = screen.findViewById(R.id.edPasswordC);
        View change = screen.findViewById(R.id.btnChangePwd);

        // Each click reports only the first failing check, so the fields are filled one at a time:
        // empty old password, wrong old password, empty new password, then a confirmation that
        // differs.
        change.performClick();
        assertEquals(screen.getString(R.string.error_please_enter_opassword), error.getText().toString());
        old.setText("wrong");
        change.performClick();
        assertEquals(screen.getString(R.string.error_invalid_opassword), error.getText().toString());
        old.setText("old-pass");
        change.performClick();
        assertEquals(screen.getString(R.string.error_please_enter_password), error.getText().toString());
        pwd.setText("new-pass");
        confirm.setText("other");
        change.performClick();
        assertEquals(screen.getString(R.string.error_confirm_password_is_not_matching), error.getText().toString());
    }

    @Test
    public void preferencesOpenFromTheirXml() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        assertNotNull(screen.getPreferenceScreen());
    }

    @Test
    public void touchableTextCopiesToTheClipboard() {
        Activity activity = Robolectric.buildActivity(Login.class).setup().get();
        // The text view and the edit text go through the same steps. Putting the class name in the
        // text keeps each clipboard value distinct, so a clip left from the first pass cannot
        // satisfy the second.
        TextView[] views = {new TouchableTextView(activity), new TouchableEditText(activity)};
        for (TextView view : views) {
            String text = "Order #" + view.getClass().getSimpleName();
            view.setText(text);
            view.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The neutral button does the copy. Idling the main looper lets posted work such as
            // the toast run before the clipboard and the toast are read.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        }
    }
}
