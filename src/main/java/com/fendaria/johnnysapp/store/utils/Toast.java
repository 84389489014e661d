package com.fendaria.johnnysapp.store.utils;

import android.content.Context;

/**
 * The app's toasts: makeText gives the platform Toast for a text or a string resource.
 */
public class Toast {

    public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
        return android.widget.Toast.makeText(context, text, duration);
    }

    public static android.widget.Toast makeText(Context context, int resId, int duration) {
        return android.widget.Toast.makeText(context, resId, duration);
    }
}
