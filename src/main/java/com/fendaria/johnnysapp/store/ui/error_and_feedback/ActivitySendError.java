/*
 * Shows an error report in a dialog-sized window and lets the user either send it or close it.
 * onCreate reads the error text from the launching intent, prefixes it with a heading and
 * collapses it to one expandable line. The send button passes that same text to
 * RetrofitApiClass.errorReport. Its listener callbacks disable the controls and show the rlSender
 * overlay while the request runs. Back is ignored while the overlay is visible, and a successful
 * send closes the screen.
 */
package com.fendaria.johnnysapp.store.ui.error_and_feedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.utils.Toast;

public class ActivitySendError extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Holds both the text shown and the text sent; it is empty when the intent carries no
	 * EXTRA_TEXT.
	 */
	private String mErrorString = "";

	private TextView tvErrorDetails;

	private ScrollView svErrorDetails;

	private Button btnClose;

	private Button btnSendReport;

	private RelativeLayout rlSender;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A touch outside the reduced window does not finish the activity.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_send_error_report);

		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Sizes the window to 96% of screen width and 80% of height; for example, a 1080x1920
		// screen gives 1036x1536 after truncation.
		getWindow().setLayout((int) (metrics.widthPixels * 0.96), (int) (metrics.heightPixels * 0.8));

		tvErrorDetails = findViewById(R.id.tvErrorDetails);

		svErrorDetails = findViewById(R.id.svErrorDetails);

		btnClose = findViewById(R.id.btnClose);
		btnSendReport = findViewById(R.id.btnSendReport);

		rlSender = findViewById(R.id.rlSender);


		Intent intent = getIntent();

		mErrorString = intent.getStringExtra(Intent.EXTRA_TEXT);

		// An empty or missing extra leaves the text empty, and setupTextView then hides the scroll
		// view. Otherwise the localized heading goes on its own line above the details.
		mErrorString = TextUtils.isEmpty(mErrorString) ? "" : (getResources().getString(R.string.error_details)+ "\n" + mErrorString);

		tvErrorDetails.setText(mErrorString);

		// The sending overlay starts hidden, and only the listener's onStart shows it.
		rlSender.setVisibility(View.GONE);

		setupTextView();

		setupButtons();
	}

	private void setupTextView() {
		try {
			setupTextView(tvErrorDetails, svErrorDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void setupButtons() {
		try {
			btnClose.setOnClickListener(this);

			btnSendReport.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.btnClose:
					finish();

					break;
				case R.id.btnSendReport:
					sendErrorReport();

					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		// While the overlay is visible, which is between onStart and onFinish, the back key is
		// swallowed.
		if (rlSender.getVisibility() == View.VISIBLE)
			return;

		super.onBackPressed();
	}


	private void sendErrorReport() {
		try {
			RetrofitApiClass.errorReport(this, mErrorString, new RetrofitApiClass.AsyncListener() {
				@Override
				public void onStart() {
					btnClose.setEnabled(false);
					btnSendReport.setEnabled(false);
					tvErrorDetails.setEnabled(false);

					rlSender.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFinish() {
					btnClose.setEnabled(true);
					btnSendReport.setEnabled(true);
					tvErrorDetails.setEnabled(true);

					rlSender.setVisibility(View.GONE);
				}

				@Override
				public void onResult(boolean result) {
					if (result) {
						Toast.makeText(ActivitySendError.this, R.string.send_error_success, android.widget.Toast.LENGTH_LONG).show();

						finish();
					} else {
						Toast.makeText(ActivitySendError.this, R.string.send_error_error, android.widget.Toast.LENGTH_LONG).show();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For non-blank text, collapses the view to one line, then checks after layout whether the
	 * text needs more. Only in that case does it add an expand arrow and a click toggle between 1
	 * and 100 lines. Blank text hides the container instead.
	 */
	private static void setupTextView(final TextView tv, final View container) {
		try {
			if (!TextUtils.isEmpty(tv.getText().toString().trim())) {
				container.setVisibility(View.VISIBLE);

				tv.setMaxLines(1);

				// Runs after layout so that the line count reflects the measured text.
				tv.post(() -> {
					if (tv.getLineCount() > 1) {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);

						tv.setOnClickListener(v -> {

							if (tv.getMaxLines() == 1) {
								tv.setMaxLines(100);

								tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_up, 0);
							} else {
								tv.setMaxLines(1);

								tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);
							}
						});
					} else {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				});
			} else {
				container.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
