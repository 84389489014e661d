/*
 * Wraps an indeterminate ProgressDialog that the user cannot cancel, behind chainable calls. Each
 * get() creates a new dialog, so hide() must go to the same instance that called show(). Title,
 * show and dismiss errors are printed and swallowed, and every method returns this for chaining.
 */
package com.fendaria.johnnysapp.store.online;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {

    private final ProgressDialog progressDialog;

    public static ProgressHelper get(Context context) {
        return new ProgressHelper(context);
    }

    private ProgressHelper(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

    }

    /**
     * Accepts a string resource id.
     */
    public ProgressHelper title(int res) {
        try {
            progressDialog.setTitle(res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ProgressHelper title(String title) {
        try {
            progressDialog.setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Sets the title and then shows the dialog, returning this.
     */
    public ProgressHelper show(int res) {
        title(res);
        return show();
    }

    public ProgressHelper show(String title) {
        title(title);
        return show();
    }

    public ProgressHelper show() {
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ProgressHelper hide() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }


}
