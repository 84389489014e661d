/*
 * Requests one runtime permission at a time for an activity. getInstance makes a new manager, set
 * attaches a listener, and request either answers true at once or stores the manager in the static
 * mPending slot and asks the system. The static onRequestPermissionsResult, called from
 * ActivityEx, takes that listener, clears the slot and reports whether the first grant result is
 * PERMISSION_GRANTED. The slot holds one manager, so a second request made before the first is
 * answered replaces it, and the first listener is never called.
 */
package com.fendaria.johnnysapp.store.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for one runtime permission at a time. The answer comes back through
 * ActivityEx.onRequestPermissionsResult, which hands it to the listener of the pending request.
 */
public class PermissionManager {

    public static final String PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_RECORD = Manifest.permission.RECORD_AUDIO;

    /**
     * Only answers that carry this code reach a listener.
     */
    private static final int REQUEST_CODE = 480;

    private static PermissionManager mPending;

    private final Activity mActivity;
    private PermissionListener mListener;

    public interface PermissionListener {
        void onResult(boolean isGranted);
    }

    private PermissionManager(Activity activity) {
        mActivity = activity;
    }

    public static PermissionManager getInstance(Activity activity) {
        return new PermissionManager(activity);
    }

    /**
     * Returns this for chaining, as in getInstance(activity).set(listener).request(permission); it
     * must be called before request, or the answer is dropped.
     */
    public PermissionManager set(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * A permission already held is answered at once; otherwise the system asks the user.
     */
    public void request(String permission) {
        if (hasSelfPermission(mActivity, permission)) {
            if (mListener != null) {
                mListener.onResult(true);
            }
            return;
        }
        // Stored before asking, so the static callback can find the listener.
        mPending = this;
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mPending == null) {
            return;
        }
        PermissionListener listener = mPending.mListener;
        // Cleared before the listener runs, so a listener that starts a new request keeps its new
        // pending slot.
        mPending = null;
        if (listener != null) {
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            listener.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public static boolean hasSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * is21 and is26 compare the device SDK level with API 21 (LOLLIPOP) and API 26 (O).
     */
    public static boolean is21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean is26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
