/*
 * Collects a shop's full name, mobile, email and password and sends them to the server through
 * Customer.register. onClick routes the two buttons: cancel goes straight back to Login, and
 * sign-up runs register(). The request's callback hides the spinner, then either stores the phone
 * number the server returns and opens Login, or shows the server's msg text or a connection error.
 * While a request is out, showLoadingSignUp hides both buttons, so a second tap cannot start
 * another request.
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

/**
 * Creates the shop's account. On success the new login id is kept in Pref and Login opens with it.
 */
public class Register extends ActivityEx implements View.OnClickListener {
    /**
     * The four inputs, read by register() in this order both for the empty checks and for the
     * request.
     */
    TextInputEditText edFullName, edMobile, edEmail, edPassword;
    Button btnCancel, btnSignUp;
    TextView tvSignupError;
    ProgressBar pbSignUpClick;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        edFullName = findViewById(R.id.edFullName);
        edMobile = findViewById(R.id.edMobile);
        edEmail = findViewById(R.id.edEmail);
        edPassword = findViewById(R.id.edPassword);
        btnCancel = findViewById(R.id.btnCancel);
        btnSignUp = findViewById(R.id.btnSignUp);
        tvSignupError = findViewById(R.id.tvSignupError);
        pbSignUpClick = findViewById(R.id.pbSignUpClick);

        btnCancel.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        // The spinner starts hidden; only showLoadingSignUp(true) shows it.
        pbSignUpClick.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        // Any exception from a button handler is printed and swallowed, so the screen stays open.
        try {
            switch (v.getId()) {
                case R.id.btnCancel:
                    openLogin();
                    break;
                case R.id.btnSignUp:
                    register();
                    break;
                default:
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Only the first empty field gets its error and focus, and nothing is sent. For example, a
     * filled name with an empty mobile shows error_please_enter_phone and never checks email. A
     * single space counts as filled, since isEmpty sees no trim.
     */
    private void register() {
        try {
            if (edFullName.getText().toString().isEmpty()) {
                showError(R.string.error_please_enter_full_name);
                edFullName.requestFocus();
            } else if (edMobile.getText().toString().isEmpty()) {
                showError(R.string.error_please_enter_phone);
                edMobile.requestFocus();
            } else if (edEmail.getText().toString().isEmpty()) {
                showError(R.string.error_please_enter_email);
                edEmail.requestFocus();
            } else if (edPassword.getText().toString().isEmpty()) {
                showError(R.string.error_please_enter_password);
                edPassword.requestFocus();
            } else {
                // An empty string hides the error line, so a message from an earlier failed
                // attempt does not stay on screen during the new request.
                showError("");
                showLoadingSignUp(true);
                Customer.register(this,
                        edFullName.getText().toString(),
                        edMobile.getText().toString(),
                        edEmail.getText().toString(),
                        edPassword.getText().toString(),
                        response -> {
                            try {
                                // This runs first, so the buttons come back on every answer,
                                // including failures and unreadable replies.
                                showLoadingSignUp(false);
                                // A null response is treated as a failed connection, not as a
                                // server refusal.
                                if (response != null) {
                                    // Any result other than "success", in any letter case, shows
                                    // the server's msg text instead.
                                    if (response.getString("result").equalsIgnoreCase("success")) {
                                        // Stores the phone number from the reply's data object,
                                        // not the text typed into edMobile.
                                        Pref.setMobile(mContext, response.getJSONObject("data").getString("phone_number"));
                                        openLogin();
                                    } else {
                                        showError(response.getString("msg"));
                                    }
                                } else {
                                    showError(R.string.error_connection_error);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        });
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            // Covers a throw before the callback exists; the spinner was already shown, and
            // without this the buttons would stay hidden.
            showLoadingSignUp(false);
        }
    }

    private void openLogin() {
        // finish() removes Register, so Back from Login does not return here.
        startActivity(new Intent(this, Login.class));
        finish();
    }

    private void showLoadingSignUp(final boolean loading) {
        pbSignUpClick.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnCancel.setVisibility(loading ? View.GONE : View.VISIBLE);
        btnSignUp.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void showError(int stringID) {
        showError(getString(stringID));
    }

    private void showError(String error) {
        // An empty text hides the view instead of leaving a blank line; the text is set either
        // way.
        tvSignupError.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        tvSignupError.setText(error);
    }
}
