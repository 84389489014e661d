/*
 * Lets the shop view and edit its profile, and links to the change-password and payment-info
 * screens. onCreate prefills the fields from Pref. updateProfile checks the name, sends only the
 * full name through Customer.update, and on a success response stores the name returned by the
 * server. The Main header is also updated when that screen is alive, and then this screen closes.
 * showLoading and showError drive the progress and error widgets while the request runs.
 */
package com.fendaria.johnnysapp.store.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.online.Customer;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.utils.Pref;

import org.json.JSONObject;

public class Profile extends ActivityEx implements View.OnClickListener {
    TextView tvSignupError;
    Button btnCancel, btnUpdate, btnPaymentInfo, btnChangePassword;
    TextInputEditText edFullName, edMobile, edEmail;
    ProgressBar pbSignUpClick;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        edFullName = findViewById(R.id.edFullName);
        edMobile = findViewById(R.id.edMobile);
        edEmail = findViewById(R.id.edEmail);

        btnCancel = findViewById(R.id.btnCancel);
        btnUpdate = findViewById(R.id.btnUpdate);
        tvSignupError = findViewById(R.id.tvSignupError);
        pbSignUpClick = findViewById(R.id.pbSignUpClick);
        btnPaymentInfo = findViewById(R.id.btnPaymentInfo);
        btnChangePassword = findViewById(R.id.btnChangePassword);

        btnCancel.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnPaymentInfo.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);

        pbSignUpClick.setVisibility(View.GONE);

        edFullName.setText(Pref.getFullName(mContext));
        edMobile.setText(Pref.getMobile(mContext));
        edEmail.setText(Pref.getEmail(mContext));

        // Posting defers the focus call until after onCreate returns and the field is attached, so
        // focus lands on the name field.
        edFullName.post(() -> showFocus(Profile.this, edFullName));

    }

    @Override
    public void onClick(final View v) {
        try {
            switch (v.getId()) {
                case R.id.btnCancel:
                    finish();
                    break;
                case R.id.btnChangePassword:
                    startActivity(new Intent(Profile.this, ChangePWD.class));
                    break;
                case R.id.btnPaymentInfo:
                    startActivity(new Intent(Profile.this, UpiInfo.class));
                    break;
                case R.id.btnUpdate:
                    updateProfile();
                    break;
                default:
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void updateProfile() {
        try {
            // An empty full name stops the update here and moves focus to the name field; mobile
            // and email are not checked because they are not sent.
            if (edFullName.getText().toString().isEmpty()) {
                showError(R.string.error_please_enter_full_name);
                edFullName.requestFocus();
                return;
            }
            showError("");
            // Hides the buttons while the request runs, so a second tap cannot start another
            // update.
            showLoading(true);
            Customer.update(Profile.this,
                    edFullName.getText().toString(),
                    new Customer.OnJSONResult() {
                        @Override
                        public void onResult(final JSONObject jsonResponse) {
                            try {
                                // The spinner is hidden first, so the buttons come back on every
                                // result: success, server error or no response.
                                showLoading(false);
                                // A null response means no usable reply and is shown as a
                                // connection error.
                                if (jsonResponse != null) {
                                    if (jsonResponse.getString("result").equalsIgnoreCase("success")) {
                                        showError("");
                                        final JSONObject jsonInfo = jsonResponse.getJSONObject("data");
                                        // The stored name comes from the server's data.fullname
                                        // rather than from the text field, so Pref keeps the value
                                        // the server actually saved.
                                        Pref.setFullName(mContext, jsonInfo.getString("fullname"));
                                        try {
                                            // Main.mInstance is non-null only while the orders
                                            // screen exists, so the header is updated only when
                                            // there is one to update.
                                            if (Main.mInstance != null) {
                                                Main.mInstance.tvShopName.setText(Pref.getFullName(mContext));
                                            }
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                        finish();
                                    } else {
                                        // For any result other than success, the server's msg text
                                        // is shown.
                                        showError(jsonResponse.getString("msg"));
                                    }
                                } else {
                                    showError(R.string.error_connection_error);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    });

        } catch (Exception ee) {
            ee.printStackTrace();
            // If building the request throws, the buttons are restored so the user can try again.
            showLoading(false);
        }
    }

    private void showLoading(final boolean loading) {
        // The progress bar and the four buttons always take opposite visibilities.
        int pb = loading ? View.VISIBLE : View.GONE;
        int btn = loading ? View.GONE : View.VISIBLE;
        try {

            pbSignUpClick.setVisibility(pb);
            btnCancel.setVisibility(btn);
            btnUpdate.setVisibility(btn);
            btnPaymentInfo.setVisibility(btn);
            btnChangePassword.setVisibility(btn);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void showError(int stringID) {
        // An id of 0 or less clears the error instead of looking up a string.
        showError(stringID > 0 ? getString(stringID) : "");
    }

    private void showError(String error) {
        // Null or empty text both hide the error line and clear its text.
        if (error == null || error.isEmpty()) {
            tvSignupError.setVisibility(View.GONE);
            tvSignupError.setText("");
        } else {
            tvSignupError.setVisibility(View.VISIBLE);
            tvSignupError.setText(error);
        }
    }
}
