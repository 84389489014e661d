/*
 * Shared base for the app's screens. onCreate sets mContext, opens a DatabaseHandler that
 * onDestroy closes, and initialises DateUtils with the application context. The first onCreate in
 * a process also installs an uncaught-exception handler. Permission answers are passed on to
 * PermissionManager, which matches them to its pending request. The static focus helpers work with
 * any context and print any failure instead of throwing.
 */
package com.fendaria.johnnysapp.store.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.ui.error_and_feedback.ActivitySendError;
import com.fendaria.johnnysapp.store.utils.DateUtils;
import com.fendaria.johnnysapp.store.utils.PermissionManager;

/**
 * Base of the app's screens: the database, the context, keyboard focus helpers and the answer to
 * permission requests. The first screen also sets the handler that reports uncaught errors.
 */
public class ActivityEx extends AppCompatActivity {

    /**
     * Static, so it holds for the whole process. Without it, each new screen would wrap the
     * handler again, and one crash would start the error screen once per layer.
     */
    private static boolean mErrorHandlerSet = false;

    /**
     * One handler per activity. Subclasses may use it, and mContext, only after calling
     * super.onCreate; UpiInfo, for example, reads mContext right after it.
     */
    public DatabaseHandler DB;
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        DB = new DatabaseHandler(this);
        DateUtils.init(getApplicationContext());
        if (!mErrorHandlerSet) {
            mErrorHandlerSet = true;
            // The application context lets the handler outlive this activity without keeping it
            // alive.
            setErrorHandler(getApplicationContext());
        }
    }

    /**
     * Opens ActivitySendError, in its own process, with the stack trace of any uncaught exception,
     * then lets the previous handler end this process.
     */
    private static void setErrorHandler(final Context context) {
        // Captured before replacing it, so the chain continues to the earlier handler after the
        // report.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                Intent intent = new Intent(context, ActivitySendError.class);
                intent.putExtra(Intent.EXTRA_TEXT, Log.getStackTraceString(throwable));
                // NEW_TASK is needed to start an activity from a context that is not an activity.
                // CLEAR_TASK clears the existing task of that activity first.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // If the report cannot be started, the previous handler still runs below.
                e.printStackTrace();
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy, while the activity is still valid.
        DB.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager ignores request codes other than its own, so the superclass handling above
        // is left unaffected.
        PermissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    public void hideFocus(View view) {
        hideFocus(this, view);
    }

    public static void hideFocus(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden for the window that the given view belongs to, so the view
            // must be attached to that window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showFocus(Context context, View view) {
        try {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
