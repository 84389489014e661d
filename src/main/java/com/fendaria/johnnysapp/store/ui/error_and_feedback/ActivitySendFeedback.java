/*
 * Lets the user type feedback, attach images and send both in one request. Each picked image is
 * rescaled into a new JPEG in the external cache. A Bundle with its NAME, FILE path and SIZE is
 * then appended to alAttachments, which backs the attachment list and is handed whole to
 * RetrofitApiClass.feedback. As on the error screen, the send callbacks disable the controls and
 * show rlSender while the request runs. Back is ignored meanwhile, and a successful send closes
 * the screen.
 */
package com.fendaria.johnnysapp.store.ui.error_and_feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;
import com.fendaria.johnnysapp.store.utils.FileUtils;
import com.fendaria.johnnysapp.store.utils.ImageUtils;
import com.fendaria.johnnysapp.store.utils.PermissionManager;
import com.fendaria.johnnysapp.store.utils.Toast;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ActivitySendFeedback extends ActivityEx implements View.OnClickListener {
	private EditText edFeedback;

	private Button btnClose;

	private Button btnSendFeedback;

	private RelativeLayout rlSender;

	private ImageButton btnAttach;

	/**
	 * This list is shared by the adapter, the remove buttons, onActivityResult and sendFeedback.
	 * Each entry is a Bundle keyed NAME, FILE and SIZE.
	 */
	private ArrayList<Bundle> alAttachments;

	private RecyclerListAdapter<Bundle> raAttachments;

	private FastScrollRecyclerView rvAttachments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_send_feedback);

		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Uses the same 96% by 80% window as the error screen.
		getWindow().setLayout((int) (metrics.widthPixels * 0.96), (int) (metrics.heightPixels * 0.8));

		edFeedback = findViewById(R.id.edFeedback);

		btnClose = findViewById(R.id.btnClose);
		btnSendFeedback = findViewById(R.id.btnSendFeedback);

		rlSender = findViewById(R.id.rlSender);

		rvAttachments = findViewById(R.id.rvAttachments);

		btnAttach = findViewById(R.id.btnAttach);

		rlSender.setVisibility(View.GONE);

		setupButtons();

		// Creates the list and adapter that onActivityResult appends to.
		setupAttachments();
	}


	private void setupButtons() {
		try {
			btnAttach.setOnClickListener(this);

			btnClose.setOnClickListener(this);

			btnSendFeedback.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupAttachments() {
		try {
			alAttachments = new ArrayList<>();

			// Binds rows from alAttachments using lv_attachment_small. A row click opens the file,
			// while move, dismiss and long click are all refused by returning false.
			raAttachments = new RecyclerListAdapter<Bundle>(ActivitySendFeedback.this, rvAttachments, R.layout.lv_attachment_small, alAttachments,
					0, 2,
					null,
					new RecyclerListAdapter.Binder<Bundle>() {
						@Override
						public void onBindView(RecyclerListAdapter<Bundle> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
							try {
								TextView tvName = holder.mItemView.findViewById(R.id.tvName);
								ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);

								tvName.setText(alAttachments.get(position).getString("NAME"));

								// The row position is stored as a string tag and parsed back when
								// the remove button is pressed.
								btnRemove.setTag("" + position);

								btnRemove.setOnClickListener(v -> {
									try {
										int removedPosition = Integer.parseInt(v.getTag().toString());

										// Removes the entry at that position and rebinds the whole
										// list, which also rewrites the tags of the rows that
										// shifted up.
										alAttachments.remove(removedPosition);

										raAttachments.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public boolean onItemMove(RecyclerListAdapter<Bundle> adapter, int position, int target) {
							return false;
						}

						@Override
						public boolean onItemDismiss(RecyclerListAdapter<Bundle> adapter, int position) {
							return false;
						}

						@Override
						public void onClick(RecyclerListAdapter<Bundle> adapter, View view, int position) {
							try {
								// Opens the attachment by the absolute path stored under FILE.
								FileUtils.openAFile(ActivitySendFeedback.this, alAttachments.get(position).getString("FILE"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public boolean onLongClick(RecyclerListAdapter<Bundle> adapter, View view, int position) {
							return false;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.btnAttach:

					// The picker launches only once storage permission is held. The callback
					// checks the permission itself instead of using isGranted.
					PermissionManager.getInstance(this).set(isGranted -> {
						if (PermissionManager.hasSelfPermission(this, PermissionManager.PERMISSION_STORAGE)) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							// Request code 150 routes the picked image to the matching branch in
							// onActivityResult.
							startActivityForResult(Intent.createChooser(intent, "File Chooser"), 150);
						}
					}).request(PermissionManager.PERMISSION_STORAGE);

					break;
				case R.id.btnClose:
					finish();

					break;
				case R.id.btnSendFeedback:
					sendFeedback();

					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a completed pick is handled; a cancelled chooser or any other request code goes
		// straight to the superclass call.
		if (requestCode == 150 && resultCode == Activity.RESULT_OK) {
			try {
				if (data != null) {
					// Passing false treats the result as a content URI to resolve rather than a
					// file path. A null file means decoding or resizing failed, and nothing is
					// added.
					File file = getResizedFile(this, data.getData(), false);

					if (file != null) {
						Bundle bundle = new Bundle();

						bundle.putString("NAME", file.getName());
						bundle.putString("FILE", file.getAbsolutePath());
						bundle.putLong("SIZE", file.length());

						alAttachments.add(bundle);

						// Notifies only the new last row; for example, with two attachments
						// already listed, the new one is at position 2.
						raAttachments.notifyItemInserted(alAttachments.size() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (rlSender.getVisibility() == View.VISIBLE)
			return;

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		hideFocus(edFeedback);

		super.onPause();
	}

	private File createImageFile() throws IOException {
		return createImageFile(mContext);
	}

	/**
	 * Creates an empty .jpg in the app's external cache whose name starts with img_ and a
	 * timestamp to the second. createTempFile appends a generated part, so two picks in the same
	 * second still get different files.
	 */
	private static File createImageFile(Context context) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "img_" + timeStamp + "_";
		File storageDir = context.getExternalCacheDir();
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	/**
	 * Decodes an image from a file path or a content URI, then writes it to a fresh cache file via
	 * ImageUtils.resizeBitmap with the arguments 576 and 768. It returns that file, or null on any
	 * failure. When isPath is true and the resize succeeds, the source file is deleted.
	 */
	public static File getResizedFile(Context context, Uri uri, boolean isPath) {
		try {
			File dstFile = createImageFile(context);

			File tmpFile = null;

			Bitmap bitmap = null;

			if (isPath) {
				tmpFile = new File(uri.getPath());

				bitmap = getBitmapFromFile(context, tmpFile.getAbsolutePath());
			} else {
				bitmap = getBitmapFromUri(context, uri);

				// The MediaStore fallback loads the image without the EXIF rotation step.
				if (bitmap == null)
					bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			}

			if (ImageUtils.resizeBitmap(bitmap, dstFile, 576, 768)
			) {
				if (isPath)
					tmpFile.delete();

			} else {
				// A failed resize makes the method return null, so the caller adds no attachment.
				dstFile = null;
			}

			return dstFile;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private Bitmap getBitmapFromUri(Uri uri) {
		return getBitmapFromUri(mContext, uri);
	}

	/**
	 * Resolves a content URI to a file path through the DATA column and decodes that file. A null
	 * cursor, an empty result or any exception gives null, which triggers the caller's MediaStore
	 * fallback.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
			if (cursor == null) {
				return null;
			} else {
				cursor.moveToFirst();

				return getBitmapFromFile(context, cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private Bitmap getBitmapFromFile(String filePath) {
		return getBitmapFromFile(mContext, filePath);
	}

	/**
	 * Decodes the file and rotates it by 90, 180 or 270 degrees according to its EXIF orientation
	 * tag. For example, a 4000x3000 photo tagged ORIENTATION_ROTATE_90 comes back as 3000x4000.
	 * Any other tag value, or unreadable EXIF data, leaves the decoded bitmap unchanged. If
	 * anything else throws, the file is decoded again without rotation.
	 */
	private static Bitmap getBitmapFromFile(Context context, String filePath) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);

			ExifInterface ei = null;

			try {
				File file = new File(filePath);

				ei = new ExifInterface(file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}

			int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Bitmap rotatedBitmap = null;

			switch (orientation) {

				case ExifInterface.ORIENTATION_ROTATE_90:
					rotatedBitmap = rotateBitmap(bitmap, 90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					rotatedBitmap = rotateBitmap(bitmap, 180);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					rotatedBitmap = rotateBitmap(bitmap, 270);
					break;

				case ExifInterface.ORIENTATION_NORMAL:
				default:
					rotatedBitmap = null;
			}

			// Frees the unrotated source before it is replaced by the rotated copy. A failed
			// rotation hands back the source itself, which is kept.
			if (rotatedBitmap != null && rotatedBitmap != bitmap) {
				if (!bitmap.isRecycled())
					bitmap.recycle();

				bitmap = rotatedBitmap;
			}

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * Builds a filtered, rotated copy using a rotation matrix and returns source unchanged if that
	 * throws.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) {
		try {
			Matrix matrix = new Matrix();

			matrix.postRotate(angle);

			source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return source;
	}


	private void sendFeedback() {
		try {
			// Sends the typed text together with every Bundle currently in alAttachments.
			RetrofitApiClass.feedback(this, edFeedback.getText().toString(), alAttachments, new RetrofitApiClass.AsyncListener() {
				@Override
				public void onStart() {
					btnClose.setEnabled(false);
					btnSendFeedback.setEnabled(false);

					btnAttach.setEnabled(false);

					rlSender.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFinish() {
					btnClose.setEnabled(true);
					btnSendFeedback.setEnabled(true);

					btnAttach.setEnabled(true);

					rlSender.setVisibility(View.GONE);
				}

				@Override
				public void onResult(boolean result) {
					// On failure, the text and attachments stay in place so the feedback can be
					// sent again.
					if (result) {
						Toast.makeText(ActivitySendFeedback.this, R.string.send_feedback_success, android.widget.Toast.LENGTH_LONG).show();

						finish();
					} else {
						Toast.makeText(ActivitySendFeedback.this, R.string.send_feedback_error, android.widget.Toast.LENGTH_LONG).show();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
