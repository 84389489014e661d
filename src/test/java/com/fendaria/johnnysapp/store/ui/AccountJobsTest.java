package com.fendaria.johnnysapp.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StoreServer;

public class AccountJobsTest extends ServerTest {

    @Test
    public void signInStoresTheProfileAndOpensMain() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.edUserName.setText(StoreServer.SEED_PHONE);
        login.edPassword.setText(StoreServer.SEED_PASSWORD);
        login.btnSignIn.performClick();
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals("Corner Stores", Pref.getFullName(app));
        assertTrue(Pref.init(app).getBoolean(Pref.IS_LOGGED_IN, false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.edUserName.setText(StoreServer.SEED_PHONE);
        login.edPassword.setText("wrong");
        login.btnSignIn.performClick();
        waitFor(() -> login.tvLoginError.getVisibility() == View.VISIBLE);
        assertEquals("Invalid mobile number or password", login.tvLoginError.getText().toString());
    }
}
