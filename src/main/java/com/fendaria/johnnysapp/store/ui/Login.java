/*
 * Signs a customer in, either automatically from the flag and credentials saved in Pref or by
 * sending the typed login id and password through Customer.login. onCreate fills both fields from
 * Pref. It then calls login at once when IS_LOGGED_IN is set, or clears the password and waits for
 * the user. A successful server reply stores the password and the returned customer profile in
 * Pref, sets IS_LOGGED_IN and opens Main with this activity's extras. Separately from the login
 * path, onCreate registers for push messages by fetching the FCM token, sending it to the server
 * and subscribing to two topics.
 */
package com.fendaria.johnnysapp.store.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.online.Customer;
import com.fendaria.johnnysapp.store.receivers_services.Firebase_InstanceIDService;
import com.fendaria.johnnysapp.store.receivers_services.Firebase_MessagingService;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.utils.Pref;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class Login extends ActivityEx implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = Login.class.getSimpleName();

    TextInputEditText edUserName, edPassword;
    Button btnCancel, btnSignIn, btnForgot, btnSignUp;
    TextView tvLoginError;

    ProgressBar pbSignInClick;

    /**
     * Set once in onCreate from the stored login flag; while true, login opens Main without
     * contacting the server.
     */
    boolean autoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        this.edUserName = this.findViewById(R.id.edUserName);
        this.edPassword = this.findViewById(R.id.edPassword);

        this.btnCancel = this.findViewById(R.id.btnCancel);
        this.btnSignIn = this.findViewById(R.id.btnSignIn);
        this.tvLoginError = this.findViewById(R.id.tvLoginError);
        this.pbSignInClick = this.findViewById(R.id.pbSignInClick);
        this.btnForgot = this.findViewById(R.id.btnForgot);
        this.btnSignUp = this.findViewById(R.id.btnSignUp);

        this.btnCancel.setOnClickListener(this);
        this.btnSignIn.setOnClickListener(this);
        this.btnForgot.setOnClickListener(this);
        this.btnSignUp.setOnClickListener(this);

        // default initializations
        this.edUserName.setText(Pref.getMobile(mContext));
        this.edPassword.setText(Pref.getPassword(mContext));
        this.pbSignInClick.setVisibility(View.GONE);

        // The flag reads as false when it was never stored, so a first run takes the manual
        // branch.
        if (Pref.init(mContext).getBoolean(Pref.IS_LOGGED_IN, false)) {
            this.autoLogin = true;
            this.login();
        } else {
            this.autoLogin = false;
            // The saved password is cleared here, so a user who is not logged in must type it
            // again.
            this.edPassword.setText("");
            this.edUserName.requestFocus();
        }
        // setup FCM
        Firebase_MessagingService.getUniqueID(this);
        // The callback sends the current FirebaseInstanceId token to the server and subscribes to
        // the "app_updates" and "app_alerts" topics. This runs on every creation, even after an
        // automatic login has called finish, because finish does not end onCreate.
        Firebase_InstanceIDService.getFCMToken(mContext, ()-> {
            Firebase_MessagingService.sendFCMToServer(mContext, FirebaseInstanceId.getInstance().getToken());
            Firebase_InstanceIDService.subscribeToTopic("app_updates");
            Firebase_InstanceIDService.subscribeToTopic("app_alerts");
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnCancel :
                    this.finish();
                    break;
                case R.id.btnSignIn :
                    this.login();
                    break;
                case R.id.btnForgot :
                    // Hands the reset page to whatever app handles ACTION_VIEW; if none does,
                    // startActivity throws, and the exception is caught below and logged.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://vendor.example/shop/reset-password.html"));
                    this.startActivity(i);
                    break;
                case R.id.btnSignUp:
                    // Register replaces this screen instead of stacking on top of it.
                    startActivity(new Intent(this, Register.class));
                    finish();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void login() {
        try {
            // validations
            if (this.edUserName.getText().toString().isEmpty()) {
                this.showError(R.string.error_please_enter_login_id);
                this.edUserName.requestFocus();
            } else if (this.edPassword.getText().toString().isEmpty()) {
                this.showError(R.string.error_please_enter_password);
                this.edPassword.requestFocus();
            } else if (this.autoLogin) {
                    // open main page
                    Intent intent = new Intent(mContext, Main.class);
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent);
                    finish();
            } else {
                // Clears any earlier error and hides the buttons until the reply arrives.
                this.showError("");
                this.showLoadingSignIn(true);
                // sign-in
                Customer.login(this,
                        this.edUserName.getText().toString(),
                        this.edPassword.getText().toString(),
                        response -> {
                            try {
                                this.showLoadingSignIn(false);
                                if (response != null) {
                                    if (response.getString("result").equalsIgnoreCase("success")) {
                                        // clear any error messages, if shown
                                        this.showError("");
                                        // Each profile key is read in turn; a missing key throws
                                        // JSONException, which is caught below. The values saved
                                        // before that key stay in Pref, and IS_LOGGED_IN stays
                                        // unset.
                                        JSONObject jCustomer = response.getJSONObject("data");
                                        // save user details to Pref
                                        Pref.setPassword(mContext, this.edPassword.getText().toString());
                                        Pref.setUID(mContext, jCustomer.getInt("id"));
                                        Pref.setFullName(mContext, jCustomer.getString("fullname"));
                                        Pref.setEmail(mContext, jCustomer.getString("email_id"));
                                        Pref.setMobile(mContext, jCustomer.getString("phone_number"));
                                        Pref.setUPI(mContext, jCustomer.getString("upi_id"));
                                        Pref.setUPIText(mContext, jCustomer.getString("upi_text"));
                                        // set login flag
                                        Pref.init(mContext).setBoolean(Pref.IS_LOGGED_IN, true);
                                        // open main page
                                        if (!this.autoLogin) {
                                            Intent intent = new Intent(mContext, Main.class);
                                            if (getIntent().getExtras() != null) {
                                                intent.putExtras(getIntent().getExtras());
                                            }
                                            startActivity(intent);
                                        }
                                        this.finish();
                                    } else {
                                        // On a failed result, the server's "msg" text is shown as
                                        // is.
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
            this.showLoadingSignIn(false);
        }
    }

    private void showLoadingSignIn(boolean loading) {
        try {
            this.pbSignInClick.setVisibility(loading ? View.VISIBLE : View.GONE);
            this.btnCancel.setVisibility(loading ? View.GONE : View.VISIBLE);
            this.btnSignIn.setVisibility(loading ? View.GONE : View.VISIBLE);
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
        if ((error != null) && (!error.isEmpty())) {
            this.tvLoginError.setVisibility(View.VISIBLE);
            this.tvLoginError.setText(error);
        } else {
            this.tvLoginError.setVisibility(View.GONE);
            this.tvLoginError.setText("");
        }
    }
}
