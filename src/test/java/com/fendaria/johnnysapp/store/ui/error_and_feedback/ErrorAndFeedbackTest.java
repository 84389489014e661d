/*
 * Covers the two screens that send data to the stub server: feedback with optional image
 * attachments, opened from Main's menu, and the error report started by the uncaught-exception
 * handler set up when an activity opens. Attachments reach the feedback screen through its picker
 * request, which the tests answer with a temporary PNG. Sending is asynchronous, so each test
 * waits for the screen to finish or for a toast, then reads what the server recorded under its
 * lock. The last test checks that both screens stay open and report failure when a send does not
 * succeed.
 */
package com.fendaria.johnnysapp.store.ui.error_and_feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ServerTest;
import com.fendaria.johnnysapp.store.ui.Login;
import com.fendaria.johnnysapp.store.ui.Main;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import stubserver.StoreServer;

public class ErrorAndFeedbackTest extends ServerTest {

    /** Picks a small real PNG as the user would in the picker (smaller than the 576x768 box). */
    private void pick(ActivitySendFeedback screen) throws Exception {
        // Each pick starts from a fresh attach click. The picker must come back with request code
        // 150, the code the result is delivered under.
        screen.findViewById(R.id.btnAttach).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(150, picker.requestCode);
        // A 120x90 RGB image written to the app's cache directory gives the screen a real file URI
        // to read.
        File png = File.createTempFile("pick", ".png", app.getCacheDir());
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private ActivitySendFeedback openFeedbackFromMain() {
        signIn();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The feedback menu item on Main must start ActivitySendFeedback. Its intent is reused to
        // build the screen, so any extras it carries arrive too.
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySendFeedback.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySendFeedback.class, next).setup().get();
    }

    @Test
    public void feedbackWithImagesReachesTheServer() throws Exception {
        ActivitySendFeedback screen = openFeedbackFromMain();
        ((EditText) screen.findViewById(R.id.edFeedback)).setText("Great app");
        // The first attach click asks for storage permission instead of opening the picker, so the
        // grant is passed to onRequestPermissionsResult by hand.
        screen.findViewById(R.id.btnAttach).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Draining the picker that the grant launched makes each pick() read the intent its own
        // click started.
        shadowOf(screen).getNextStartedActivityForResult();
        pick(screen);
        pick(screen);
        RecyclerView list = screen.findViewById(R.id.rvAttachments);
        waitFor(() -> list.getChildCount() == 2);

        // Tapping an attachment opens it with ACTION_VIEW through the app's file provider
        // authority rather than a raw file URI.
        list.getChildAt(1).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.fendaria.johnnysapp.store.provider", view.getData().getAuthority());

        // Removing the first attachment leaves one, so exactly one file must reach the server.
        list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        waitFor(() -> list.getChildCount() == 1);
        screen.findViewById(R.id.btnSendFeedback).performClick();
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.send_feedback_success), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals(1, server.feedback.size());
            assertEquals("Great app", server.feedback.get(0).text);
            assertEquals(StoreServer.SEED_PHONE, server.feedback.get(0).username);
            assertEquals(1, server.feedback.get(0).files.size());
            assertTrue(server.feedback.get(0).files.get(0).bytes.length > 0);
        }
    }

    @Test
    public void uncaughtErrorOpensTheReportWhichSendIsPosted() throws Exception {
        // The default handler and ActivityEx's private static mErrorHandlerSet are saved, then
        // reset so that building Login installs a fresh handler. The finally block restores both,
        // so later tests keep the original handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Field once = ActivityEx.class.getDeclaredField("mErrorHandlerSet");
        once.setAccessible(true);
        Object wasSet = once.get(null);
        once.set(null, false);
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Robolectric.buildActivity(Login.class).setup();
            // Calls the installed handler directly instead of throwing, so the test thread
            // survives and the report intent can be inspected.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            once.set(null, wasSet);
        }
        // The report is started from the application context and carries the stack trace text in
        // EXTRA_TEXT.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySendError.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));

        ActivitySendError screen = Robolectric.buildActivity(ActivitySendError.class, report).setup().get();
        screen.findViewById(R.id.btnSendReport).performClick();
        // Back is ignored while the report is being sent, and the screen finishes only after the
        // post completes.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.send_error_success), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals(1, server.errorReports.size());
            assertTrue(server.errorReports.get(0).contains("boom"));
        }
    }

    @Test
    public void failedSendsToastAndStayOpen() throws Exception {
        ActivitySendFeedback feedback = openFeedbackFromMain();
        // Sending with no text typed ends in the error toast, and the screen stays open with the
        // send button enabled again.
        feedback.findViewById(R.id.btnSendFeedback).performClick();
        waitFor(() -> feedback.getString(R.string.send_feedback_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
        assertTrue(feedback.findViewById(R.id.btnSendFeedback).isEnabled());

        // Pointing store.server at port 1 on the loopback address sends the report where no server
        // is expected to answer, so the post fails.
        System.setProperty("store.server", "http://127.0.0.1:1/");
        ActivitySendError error = Robolectric.buildActivity(ActivitySendError.class,
                new Intent(app, ActivitySendError.class).putExtra(Intent.EXTRA_TEXT, "trace")).setup().get();
        error.findViewById(R.id.btnSendReport).performClick();
        waitFor(() -> error.getString(R.string.send_error_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(error.isFinishing());
        // After a failed send, Close still finishes the screen.
        error.findViewById(R.id.btnClose).performClick();
        assertTrue(error.isFinishing());
    }
}
