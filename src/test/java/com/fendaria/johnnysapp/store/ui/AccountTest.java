/*
 * Drives the account screens (Login, Register, Main, Profile, ChangePWD and UpiInfo) through
 * Robolectric against the stub server. Each test checks the results in Pref, on the server and in
 * the next started activity. next builds whatever activity the last one started, from its saved
 * intent. signInWith fills Login and waits for it to finish, main opens Main with today's update
 * check marked as done, and clickOK presses a dialog's positive button and drains the main looper.
 * Reads of the stub's accounts and referrals are made inside synchronized (server).
 */
package com.fendaria.johnnysapp.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.receivers_services.Firebase_InstanceIDService;
import com.fendaria.johnnysapp.store.utils.Pref;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StoreServer;

public class AccountTest extends ServerTest {

    /** Main as the user sees it; today's update offer is taken as already seen, so no dialog of its own. */
    private Main main() {
        // The day is stored as an eight-digit int in yyyyMMdd form, the same form under which Main
        // records its last update check.
        Pref.init(app).setInt("UPDATE_CHECK_LAST_DAY", Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Builds the activity that `from` started last and checks its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent itself is passed on, so extras such as the number Register hands to Login
        // reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in on the Login screen and checks that Main opens. */
    private void signInWith(Login login, String phone, String password) throws Exception {
        login.edUserName.setText(phone);
        login.edPassword.setText(password);
        login.btnSignIn.performClick();
        // Login finishes only when the sign-in succeeds, so this wait fails with "timed out" on a
        // rejected login.
        waitFor(login::isFinishing);
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private static void clickOK(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInStoresTheProfileAndOpensMain() throws Exception {
        signInWith(Robolectric.buildActivity(Login.class).setup().get(), StoreServer.SEED_PHONE, StoreServer.SEED_PASSWORD);
        assertEquals("Corner Stores", Pref.getFullName(app));
        // The UPI id comes from the sign-in reply; Pref was not written before this test.
        assertEquals("cornerstores@upi", Pref.getUPI(app));
        assertTrue(Pref.init(app).getBoolean(Pref.IS_LOGGED_IN, false));
    }

    @Test
    public void wrongPasswordOrNoServerShowTheirErrors() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.edUserName.setText(StoreServer.SEED_PHONE);
        login.edPassword.setText("wrong");
        login.btnSignIn.performClick();
        waitFor(() -> login.tvLoginError.getVisibility() == View.VISIBLE);
        // The exact text comes from the server's refusal.
        assertEquals("Invalid mobile number or password", login.tvLoginError.getText().toString());

        login.edPassword.setText(StoreServer.SEED_PASSWORD);
        // Two failures in turn: a 404 without a body from a wrong path, then port 1, where nothing
        // listens. Both must show the generic connection error.
        for (String notTheApi : new String[]{server.url() + "gone/", "http://127.0.0.1:1/"}) {
            // a reply with an error status (404, no body), then no server at all
            System.setProperty("store.server", notTheApi);
            login.btnSignIn.performClick();
            // The error line is already visible from the first attempt, so the returning sign-in
            // button marks the end of each request.
            waitFor(() -> login.btnSignIn.getVisibility() == View.VISIBLE);
            assertEquals(login.getString(R.string.error_connection_error), login.tvLoginError.getText().toString());
        }
        assertFalse(login.isFinishing());
        // No failed attempt may leave the shop marked as signed in.
        assertFalse(Pref.init(app).getBoolean(Pref.IS_LOGGED_IN, false));
    }

    @Test
    public void signedInUserGoesToMainAndHandsOnTheTokenAtStart() throws Exception {
        // A token exists and both topics are dropped before Login starts, so the checks below can
        // only pass if the start-up path sends the token and subscribes again.
        Robolectric.buildService(Firebase_InstanceIDService.class).create();
        String made = FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("app_updates");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("app_alerts");
        signIn();

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With the flag set, Login finishes during setup without any input and opens Main.
        assertTrue(login.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> {
            synchronized (server) {
                return made.equals(server.account(StoreServer.SEED_PHONE).get("token").getAsString());
            }
        });
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(java.util.Arrays.asList("app_updates", "app_alerts")));
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The reset page opens as an ACTION_VIEW intent in another app, not as a screen of this
        // app.
        login.btnForgot.performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/shop/reset-password.html", intent.getDataString());
    }

    @Test
    public void signUpCreatesTheAccountThatThenSignsIn() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.btnSignUp.performClick();
        // Login's sign-up button starts Register.
        Register register = next(login, Register.class);
        register.edFullName.setText("Lane Mart");
        register.edMobile.setText("9123456780");
        register.edEmail.setText("lane@mart.example");
        register.edPassword.setText("lane-pass");
        register.btnSignUp.performClick();
        // Register finishes only after the server accepts the account.
        waitFor(register::isFinishing);
        synchronized (server) {
            assertEquals("Lane Mart", server.account("9123456780").get("fullname").getAsString());
        }
        Login again = next(register, Login.class);
        // The new Login shows the mobile that Register stored from the server's reply.
        assertEquals("9123456780", again.edUserName.getText().toString());
        signInWith(again, "9123456780", "lane-pass");
        assertEquals("Lane Mart", Pref.getFullName(app));

        Register twice = Robolectric.buildActivity(Register.class).setup().get();
        twice.edFullName.setText("Copy");
        // The seed shop's phone is already registered, so the server refuses it. Register stays
        // open and shows the server's msg text.
        twice.edMobile.setText(StoreServer.SEED_PHONE);
        twice.edEmail.setText("copy@example.com");
        twice.edPassword.setText("x");
        twice.btnSignUp.performClick();
        waitFor(() -> twice.tvSignupError.getVisibility() == View.VISIBLE);
        assertEquals("This mobile number is already registered", twice.tvSignupError.getText().toString());
        assertFalse(twice.isFinishing());
    }

    @Test
    public void referSendsTheCleanedNumberAndReopensOnFailure() throws Exception {
        signIn();
        Main main = main();
        main.btnReferNumber.performClick();
        // The refer button opens a dialog with a number field and a nickname field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edNumber)).setText("९८७६५ ०१२३४");
        ((EditText) dialog.findViewById(R.id.edNickName)).setText("Asha");
        clickOK(dialog);
        // Writer.IS_WRITING drops back to false when the request ends; ServerTest resets it before
        // each test.
        waitFor(() -> !Writer.IS_WRITING);
        assertEquals(main.getString(R.string.invitation_sent_to_customer), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals(1, server.referrals.size());
            // The number, typed with another script's digits and a space, arrives as ten ASCII
            // digits.
            assertEquals("9876501234", server.referrals.get(0).get("number").getAsString());
            assertEquals("Asha", server.referrals.get(0).get("name").getAsString());
        }

        main.btnReferNumber.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edNumber)).setText("123-45");
        ((EditText) dialog.findViewById(R.id.edNickName)).setText("Ravi");
        clickOK(dialog);
        waitFor(() -> !Writer.IS_WRITING);
        // The stub refuses the short number. The app shows the toast with the server's reason and
        // opens a new dialog for another try.
        assertEquals("Invitation failed, try again. invalid", ShadowToast.getTextOfLatestToast());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry != dialog && retry.isShowing());
        // The retry dialog keeps the cleaned number, "12345" from "123-45", and the nickname; the
        // server still holds only the first referral.
        assertEquals("12345", ((EditText) retry.findViewById(R.id.edNumber)).getText().toString());
        assertEquals("Ravi", ((EditText) retry.findViewById(R.id.edNickName)).getText().toString());
        synchronized (server) {
            assertEquals(1, server.referrals.size());
        }
    }

    @Test
    public void referThroughWhatsAppOnlyWhenInstalled() {
        signIn();
        // Without the messaging app installed, the button stays hidden.
        assertEquals(View.GONE, main().btnReferNumberWA.getVisibility());

        ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Adding a launcher activity for that package makes the app count it as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wa);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wa, launcher);
        Main main = main();
        assertEquals(View.VISIBLE, main.btnReferNumberWA.getVisibility());

        main.btnReferNumberWA.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.input);
        // The dialog starts with the full name that signIn stored.
        assertEquals("Corner Stores", name.getText().toString());
        name.setText("Ravi");
        clickOK(dialog);
        // The entered name is kept under local_user_name.
        assertEquals("Ravi", Pref.init(app).getString("local_user_name", ""));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri link = intent.getData();
        // Only scheme, host and path are compared; the message travels in the text query
        // parameter.
        assertEquals("https://api.whatsapp.com/send", link.getScheme() + "://" + link.getHost() + link.getPath());
        assertTrue(link.getQueryParameter("text").startsWith("I am Ravi from your neighborhood shop Corner Stores. "));
    }

    @Test
    public void profileUpdatesTheNameEverywhere() throws Exception {
        signIn();
        Main main = main();
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        profile.edFullName.setText("");
        profile.btnUpdate.performClick();
        // An empty name is refused on the screen, without any request, so the error is already
        // shown when the click returns.
        assertEquals(profile.getString(R.string.error_please_enter_full_name), profile.tvSignupError.getText().toString());

        profile.edFullName.setText("Corner Mart");
        profile.btnUpdate.performClick();
        waitFor(profile::isFinishing);
        synchronized (server) {
            assertEquals("Corner Mart", server.account(StoreServer.SEED_PHONE).get("fullname").getAsString());
        }
        assertEquals("Corner Mart", Pref.getFullName(app));
        // Main was open before the change, and its shop name is updated too.
        assertEquals("Corner Mart", main.tvShopName.getText().toString());
    }

    @Test
    public void changedPasswordIsKeptAndSignsIn() throws Exception {
        signIn();
        ChangePWD screen = Robolectric.buildActivity(ChangePWD.class).setup().get();
        screen.edPasswordO.setText(StoreServer.SEED_PASSWORD);
        screen.edPassword.setText("fresh-pass");
        screen.edPasswordC.setText("fresh-pass");
        screen.btnChangePwd.performClick();
        waitFor(screen::isFinishing);
        // ChangePWD opens Main when done, and the new password is kept in Pref.
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("fresh-pass", Pref.getPassword(app));

        // The flag is cleared so that Login shows its form instead of skipping to Main.
        Pref.init(app).setBoolean(Pref.IS_LOGGED_IN, false);
        signInWith(Robolectric.buildActivity(Login.class).setup().get(), StoreServer.SEED_PHONE, "fresh-pass");
    }

    @Test
    public void paymentInfoIsSavedOnTheServerAndInPref() throws Exception {
        signIn();
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        profile.btnPaymentInfo.performClick();
        // Profile's payment button opens UpiInfo.
        assertEquals(UpiInfo.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        Main main = main();
        main.imgPayment.performClick();
        UpiInfo upi = next(main, UpiInfo.class);
        upi.edUpiId.setText("lane@upi");
        upi.edUpiText.setText("upi://pay?pa=lane@upi");
        upi.btnUpdate.performClick();
        waitFor(upi::isFinishing);
        synchronized (server) {
            assertEquals("lane@upi", server.account(StoreServer.SEED_PHONE).get("upi_id").getAsString());
            assertEquals("upi://pay?pa=lane@upi", server.account(StoreServer.SEED_PHONE).get("upi_text").getAsString());
        }
        assertEquals("lane@upi", Pref.getUPI(app));
        assertEquals("upi://pay?pa=lane@upi", Pref.getUPIText(app));
    }

    @Test
    public void logOutClearsTheFlagAndOpensLogin() {
        signIn();
        Main main = main();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // The default is true, so this passes only if false was actually stored.
        assertFalse(Pref.init(app).getBoolean(Pref.IS_LOGGED_IN, true));
        assertTrue(main.isFinishing());
        Login login = next(main, Login.class);
        // With the flag cleared, Login stays open instead of forwarding to Main.
        assertFalse(login.isFinishing());
    }
}
