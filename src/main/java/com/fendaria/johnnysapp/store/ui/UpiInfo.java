/*
 * Edits the shop's UPI id and UPI text. onCreate fills both fields from Pref, and update() sends
 * them with Writer.update_upi. The AsyncListener drives the screen: onStart swaps the update
 * button for the spinner and hides any old error, and onFinish swaps them back. onResult writes
 * both values to Pref and closes the screen only when the request and the server's reply both
 * report success, so Pref changes only after the server has accepted the values.
 */
package com.fendaria.johnnysapp.store.ui;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.Pref;
import com.fendaria.johnnysapp.store.utils.Toast;

/**
 * Payment info: the shop's UPI id and UPI text, saved on the server and then in Pref.
 */
public class UpiInfo extends ActivityEx implements View.OnClickListener {
    TextInputEditText edUpiId, edUpiText;
    Button btnCancel, btnUpdate;
    /**
     * tvSignupError and pbSignUpClick serve as this screen's error line and spinner.
     */
    TextView tvSignupError;
    ProgressBar pbSignUpClick;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_info);
        edUpiId = findViewById(R.id.edUpiId);
        edUpiText = findViewById(R.id.edUpiText);
        btnCancel = findViewById(R.id.btnCancel);
        btnUpdate = findViewById(R.id.btnUpdate);
        tvSignupError = findViewById(R.id.tvSignupError);
        pbSignUpClick = findViewById(R.id.pbSignUpClick);

        btnCancel.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        pbSignUpClick.setVisibility(View.GONE);
        tvSignupError.setVisibility(View.GONE);

        // Pref returns "" for a value never saved, so a shop without UPI data sees empty fields.
        edUpiId.setText(Pref.getUPI(mContext));
        edUpiText.setText(Pref.getUPIText(mContext));
    }

    @Override
    public void onClick(final View v) {
        // Only btnCancel and btnUpdate have this listener, so the else branch is cancel.
        if (v.getId() == R.id.btnUpdate) {
            update();
        } else {
            finish();
        }
    }

    private void update() {
        // The values are captured before sending, so Pref later receives exactly what the server
        // got, even if the fields are edited during the request.
        final String upiId = edUpiId.getText().toString();
        final String upiText = edUpiText.getText().toString();
        Writer.update_upi(mContext, upiId, upiText, new AsyncListener() {
            @Override
            public void onStart() {
                pbSignUpClick.setVisibility(View.VISIBLE);
                // Only update is hidden; cancel stays usable while the request runs.
                btnUpdate.setVisibility(View.GONE);
                tvSignupError.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                pbSignUpClick.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(final Boolean success, final Http.Response result) {
                // result.success() is read only when the request itself succeeded.
                if (success && result.success()) {
                    Pref.setUPI(mContext, upiId);
                    Pref.setUPIText(mContext, upiText);
                    Toast.makeText(mContext, R.string.upi_updated, android.widget.Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    tvSignupError.setVisibility(View.VISIBLE);
                    // A null result means no reply arrived, so the generic connection error is
                    // shown; otherwise the server's own message is shown.
                    tvSignupError.setText(result == null ? getString(R.string.error_connection_error) : result.message());
                }
            }

            @Override
            public void onProgressUpdate(final Integer... progress) {
            }
        });
    }
}
