/*
 * Lets a signed-in customer change their password. The old password typed must equal the one
 * stored in Pref, and the new one must be non-empty and match its confirmation; only then is
 * Customer.changePassword called with the new value. The server's JSON reply decides what follows:
 * a "success" result replaces the stored password and opens Main with this activity's extras,
 * while any other result shows the reply's "msg". showLoading swaps both buttons for a progress
 * bar while the request runs, and both showError overloads write to one label that hides itself
 * when given empty text.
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

public class ChangePWD extends ActivityEx implements View.OnClickListener{

    private static final String TAG = ChangePWD.class.getSimpleName();

    /**
     * Old, new and confirmation password inputs, read only when the change button is pressed.
     */
    TextInputEditText edPasswordO, edPassword, edPasswordC;
    Button btnCancel, btnChangePwd;
    TextView tvSignupError;
    /**
     * Hidden at start and shown only between sending the request and handling its reply.
     */
    ProgressBar pbSignUpClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        // View(s)
        this.edPasswordO = findViewById(R.id.edPasswordO);
        this.edPassword = findViewById(R.id.edPassword);
        this.edPasswordC = findViewById(R.id.edPasswordC);
        this.btnCancel = findViewById(R.id.btnCancel);
        this.btnChangePwd = findViewById(R.id.btnChangePwd);
        this.tvSignupError = findViewById(R.id.tvSignupError);
        this.pbSignUpClick = findViewById(R.id.pbSignUpClick);
        // Setup listeners
        this.btnCancel.setOnClickListener(this);
        this.btnChangePwd.setOnClickListener(this);
        // default initializations
        this.pbSignUpClick.setVisibility(View.GONE);
        // Posting defers the focus request to the view's message queue, so it runs after onCreate
        // returns.
        this.edPasswordO.post(() -> edPasswordO.requestFocus());
    }

    @Override
    public void onClick(View view) {
        try {
            // Clicks from any other view id do nothing, and exceptions from either action are only
            // logged.
            switch (view.getId()) {
                case R.id.btnCancel :
                    this.finish();
                    break;
                case R.id.btnChangePwd :
                    this.changePassword();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changePassword() {
        try {
            // validations
            if (this.edPasswordO.getText().toString().isEmpty()) {
                this.showError(R.string.error_please_enter_opassword);
                this.edPasswordO.requestFocus();
            } else if (!this.edPasswordO.getText().toString().equals(Pref.getPassword(mContext))) {
                this.showError(R.string.error_invalid_opassword);
                this.edPasswordO.requestFocus();
            } else if (this.edPassword.getText().toString().isEmpty()) {
                this.showError(R.string.error_please_enter_password);
                this.edPassword.requestFocus();
            } else if (!this.edPasswordC.getText().toString().equals(this.edPassword.getText().toString())) {
                this.showError(R.string.error_confirm_password_is_not_matching);
                this.edPassword.requestFocus();
            } else {
                // Clears any earlier error before the request starts.
                this.showError("");
                // change password
                this.showLoading(true);
                Customer.changePassword(this,
                        this.edPassword.getText().toString(),
                        response -> {
                            try {
                                this.showLoading(false);
                                // A null response is treated as a connection failure.
                                if (response != null) {
                                    // The result is compared ignoring case; a missing "result" or
                                    // "msg" key throws JSONException, which is only logged after
                                    // the loading state has already been cleared.
                                    if (response.getString("result").equalsIgnoreCase("success")) {
                                        // clear any error messages, if shown
                                        this.showError("");
                                        // save new password to Pref
                                        Pref.setPassword(mContext,this.edPassword.getText().toString());
                                        // open main page
                                        Intent intent = new Intent(mContext, Main.class);
                                        // Forwards whatever extras started this screen, so Main
                                        // receives the same ones.
                                        if (getIntent().getExtras() != null) {
                                            intent.putExtras(getIntent().getExtras());
                                        }
                                        startActivity(intent);
                                        this.finish();
                                    } else {
                                        this.showError(response.getString("msg"));
                                    }
                                } else {
                                    this.showError(R.string.error_connection_error);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Restores the buttons if setting up the request throws before any reply arrives.
            this.showLoading(false);
        }
    }

    private void showLoading(boolean loading) {
        try {
            this.pbSignUpClick.setVisibility(loading ? View.VISIBLE : View.GONE);
            this.btnCancel.setVisibility(loading ? View.GONE : View.VISIBLE);
            this.btnChangePwd.setVisibility(loading ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showError(int res) {
        // Resource ids are positive, so 0 or a negative value gives empty text, which hides the
        // label.
        this.showError((res > 0) ? this.getString(res) : "");
    }

    private void showError(String error) {
        // Null or empty text both hide the label and clear it.
        if ((error != null) && (!error.isEmpty())) {
            this.tvSignupError.setVisibility(View.VISIBLE);
            this.tvSignupError.setText(error);
        } else {
            this.tvSignupError.setVisibility(View.GONE);
            this.tvSignupError.setText("");
        }
    }
}
