/*
 * Robolectric tests of the update check that Main runs against the test server. They cover the
 * offer dialog, the download into the cache behind a progress dialog, the install intent, the "no
 * updates" toast and the important-update text. Dismissing an offer records the day so the next
 * offer waits.
 */
package com.fendaria.johnnysapp.store.utils.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.ui.Main;
import com.fendaria.johnnysapp.store.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdaterTest extends ServerTest {

    /** Waits for a new update dialog (not a progress one) and returns it. */
    private AlertDialog offer(AlertDialog previous) throws Exception {
        waitFor(() -> {
            android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded by type; comparing with
            // previous skips the dialog already seen.
            return d != previous && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private Intent installIntent(Main main) throws Exception {
        // Peeking leaves the intent queued for the get below.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under the app's provider authority.
        assertEquals("com.fendaria.johnnysapp.store.provider", install.getData().getAuthority());
        return install;
    }

    @Test
    public void newerVersionDownloadsThenInstallsAndAKeptApkInstalls() throws Exception {
        signIn();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog offer = offer(null);
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("New Update Available. Download now"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click show the progress dialog before it is fetched.
        shadowOf(getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        installIntent(main);
        // By the time the install starts, progress is at 100 and app.apk in the cache holds
        // exactly the server's bytes.
        assertEquals(100, progress.getProgress());
        File apk = new File(main.getCacheDir(), "app.apk");
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));

        // With the APK already downloaded, a check from the menu offers to install it at once.
        shadowOf(main).clickMenuItem(R.id.action_update);
        offer = offer(offer);
        assertEquals("New Update Available. Install now?", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installIntent(main);
    }

    @Test
    public void oldFeedSaysNoUpdatesImportantOneIsMarkedAndOfferWaitsADay() throws Exception {
        signIn();
        synchronized (server) {
            // A feed version of 89 brings no update, so the check reports none.
            server.updateVersionCode = 89;
        }
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_update);
        waitFor(() -> "No new updates. You are using the latest version!".equals(ShadowToast.getTextOfLatestToast()));

        synchronized (server) {
            server.updateVersionCode = 90;
            server.updateImportant = 90;
        }
        // Pausing and resuming Main runs the check again, now finding version 90 marked important.
        controller.pause().resume();
        AlertDialog offer = offer(null);
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Important Update Available."));
        // Dismissing with back stores today as a yyyyMMdd number under UPDATE_CHECK_LAST_DAY.
        offer.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())), Pref.init(app).getInt("UPDATE_CHECK_LAST_DAY", 0));
    }

}
