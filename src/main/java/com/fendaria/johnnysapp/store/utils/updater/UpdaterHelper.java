/*
 * Checks a JSON update descriptor at most once per recorded day, then offers to download and
 * install a newer APK. The class is also an AsyncTask that streams a URL into a file on its own
 * single-thread executor and reports through UpdaterListener. The listener's onStart and its
 * onFinish or onError run on the UI thread, while onProgress runs on the background thread for
 * each chunk. CheckForUpdatesIfRequired leads to CheckForUpdates, which saves updater.json to the
 * cache. readFileAndUpdate then compares its versionCode with 89 and either reuses a matching
 * cached app.apk or downloads it with a second task, after which installUpdate launches the
 * installer.
 */
package com.fendaria.johnnysapp.store.utils.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.ImageUtils;
import com.fendaria.johnnysapp.store.utils.Pref;
import com.fendaria.johnnysapp.store.utils.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Void params and progress because progress goes through the listener; the Boolean result picks
 * onFinish or onError.
 */
public class UpdaterHelper extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = UpdaterHelper.class.getSimpleName();
    /**
     * Holds the yyyyMMdd day an update prompt was last dismissed; 0 or absent means a check must
     * run.
     */
    private static final String UPDATE_CHECK_LAST_DAY = "UPDATE_CHECK_LAST_DAY";
    private static final String UPDATE_JSON_URL = "https://updates.example/downloads/updater_store.json";

    /**
     * Set by abort and polled in the download loop and in onPostExecute.
     */
    private boolean aborted;
    private final String urlString;
    private final File saveToFile;
    private final UpdaterListener mListener;
    /**
     * Set from the last caught exception in doInBackground, read by onPostExecute, and cleared in
     * onPreExecute.
     */
    private String mErrors = "";

    /**
     * Private, so tasks are only created by the static flows in this class.
     */
    private UpdaterHelper(String urlString, final File saveToFile, final UpdaterListener updaterListener) {
        this.urlString = urlString;
        this.saveToFile = saveToFile;
        this.mListener = updaterListener;
        this.aborted = false;
    }

    /**
     * Returns false when there is no manager or no connected network, but returns true if the
     * query itself throws, so a failed check does not block updating.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Today's local date as yyyyMMdd, the form kept in UPDATE_CHECK_LAST_DAY. */
    private static int today() {
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based, hence the +1; for year Y, month index 2 and day 5 this gives
        // Y*10000 + 300 + 5, which compares equal only on the same calendar day.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static void CheckForUpdatesIfRequired(Activity context, boolean showProgress) {
        try {
            // The 0 default means no day is stored, which never matches today, so the check runs.
            int lastDay = Pref.init(context).getInt(UPDATE_CHECK_LAST_DAY, 0);
            if (lastDay != 0 && lastDay == today()) {
                return;
            }
            // Exceptions from reading the preference are swallowed, and in that case no check is
            // made.
            CheckForUpdates(context, showProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void CheckForUpdates(final Activity context, boolean showProgress) {
        // When offline, only a user-visible check (showProgress) gets a toast; background checks
        // stay silent.
        if (!isOnline(context)) {
            if (showProgress) {
                Toast.makeText(context, "No internet connection", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The dialog is always created but only configured and shown when showProgress is set.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (showProgress) {
            progressDialog.setTitle("Checking for updates");
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
        }

        // The descriptor is written to a fixed cache file, which is overwritten on each check.
        final File file = new File(context.getCacheDir(), "updater.json");

        final UpdaterHelper updaterHelper = new UpdaterHelper(Http.url(UPDATE_JSON_URL), file, new UpdaterListener() {
            @Override
            public void onStart() {
                try {
                    if (showProgress)
                        progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                try {
                    if (showProgress)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on the UI thread because onFinish is invoked from onPostExecute, so it can
                // build dialogs directly.
                readFileAndUpdate(context, file, showProgress);
            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {

            }

            @Override
            public void onError(String errors) {
                try {
                    if (showProgress)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Download errors reach the user only on a visible check.
                if (showProgress)
                    Toast.makeText(context, errors, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        updaterHelper.start();
    }

    public static void readFileAndUpdate(final Activity context, final File file, boolean showFeedback) {
        try {
            if (!file.exists()) {
                if (showFeedback) Toast.makeText(context, "Invalid response from server[NO_FILE]", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // readFile yields an empty string for a missing or unreadable file, so the JSONObject
            // constructor throws, and that is caught and printed at the outer catch without
            // feedback.
            final JSONObject json = new JSONObject(readFile(file));
            // Throws if versionCode is missing or not numeric; a value of 89 or lower ends with
            // the no-update message, while 90 continues.
            int newVersion = json.getInt("versionCode");

            // 89 is the installed versionCode
            if (newVersion <= 89) {
                if (showFeedback) Toast.makeText(context, "No new updates. You are using the latest version!", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            final long expectedSize = json.getInt("size");
            final String url = json.getString("url");
            // Important only when the field exists and exceeds 89: important=90 gives true and 80
            // gives false; it changes the dialog wording and makes Later exit the process.
            final boolean important = json.has("important") && json.getInt("important") > 89;
            // Same fixed path that installUpdate reads, so a download here is what gets installed.
            final File apk = new File(context.getCacheDir(), "app.apk");

            boolean isFileValidAlready = false;
            try {
                // getPackageArchiveInfo returns null for a missing or unparsable file, and the
                // resulting exception is caught, so the flag stays false.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                // Reuse requires both the archive's versionCode to equal newVersion and the file
                // length to equal the advertised size.
                if (info.versionCode == newVersion && expectedSize == apk.length())
                    isFileValidAlready = true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isFileValidAlready) {
                // Dismissing this dialog by any button records today, so CheckForUpdatesIfRequired
                // stays quiet for the rest of the day.
                new AlertDialog.Builder(context)
                        .setTitle("Update")
                        .setMessage((important ? "Important" : "New") + " Update Available. Install now?")
                        .setPositiveButton("Install", (dialog, which) -> {
                            installUpdate(context);
                        })
                        .setNegativeButton("Later", (dialog, which) -> {
                            if (important) {
                                // System.exit(0) ends the whole process when an important update
                                // is declined.
                                System.exit(0);
                            }
                        })
                        .setOnDismissListener(dialog -> Pref.init(context).setInt(UPDATE_CHECK_LAST_DAY, today())).show();
            } else {
                // No usable cached APK, so the prompt shows the advertised size through
                // fileSizeStr before downloading.
                new AlertDialog.Builder(context)
                        .setTitle("Update")
                        .setMessage((important ? "Important" : "New") + " Update Available. Download now (" + fileSizeStr(expectedSize) + ")?")
                        .setPositiveButton("Download", (dialog, which) -> {
                            // Determinate progress on a 0–100 scale, matching the percentage
                            // computed in onProgress.
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setTitle("Downloading");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setProgressNumberFormat(null);
                            progressDialog.setCancelable(false);
                            progressDialog.setMax(100);

                            // A second task downloads the APK URL into app.apk, reusing the same
                            // task class as the descriptor fetch.
                            final UpdaterHelper updaterHelper = new UpdaterHelper(url, apk, new UpdaterListener() {
                                @Override
                                public void onStart() {
                                    try {
                                        progressDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Resets the day to 0 after the dismiss listener has
                                        // already stored today, so the next
                                        // CheckForUpdatesIfRequired checks again even on the same
                                        // day.
                                        Pref.init(context).setInt(UPDATE_CHECK_LAST_DAY, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    installUpdate(context);
                                }

                                @Override
                                public void onProgress(final long currentBytes, final long totalBytes) {
                                    try {
                                        // onProgress is called from the download thread, so the
                                        // dialog updates are posted to the UI thread.
                                        context.runOnUiThread(() -> {
                                            try {
                                                // The percentage uses the advertised size, not
                                                // totalBytes: 524288 of 2097152 bytes gives
                                                // 52428800/2097152 = 25; a size of 0 throws here,
                                                // that exception is caught, and the bar stays
                                                // unchanged.
                                                progressDialog.setProgress((int) ((currentBytes * 100) / expectedSize));
                                                progressDialog.setTitle(Html.fromHtml("<small>Downloading " + fileSizeStr(currentBytes) + " / " + fileSizeStr(expectedSize) + "</small>"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    try {
                                        // A failed APK download only closes the progress dialog;
                                        // no message is shown.
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            updaterHelper.start();
                        })
                        .setNegativeButton("Later", (dialog, which) -> {
                            if (important) {
                                System.exit(0);
                            }
                        })
                        .setOnDismissListener(dialog -> Pref.init(context).setInt(UPDATE_CHECK_LAST_DAY, today())).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if app.apk is absent; otherwise opens it as a package archive through a content
     * Uri with read permission granted, in a new task.
     */
    public static void installUpdate(Activity context) {
        try {
            File apk = new File(context.getCacheDir(), "app.apk");
            if (!apk.exists()) {
                return;
            }
            Uri apkUri = ImageUtils.getUriForFile(context, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each task gets its own single-thread executor; shutdown still lets the submitted task finish
     * and then lets the thread end.
     */
    public void start() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executeOnExecutor(executor);
        executor.shutdown();
    }

    /**
     * Takes effect at the next checkAborted poll, which deletes the partial file and suppresses
     * all later listener callbacks.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Besides reporting the flag, it deletes the target file, so an aborted download leaves no
     * partial output.
     */
    private boolean checkAborted() {
        if (aborted) {
            if (saveToFile.exists())
                //noinspection ResultOfMethodCallIgnored
                saveToFile.delete();
            return true;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mErrors = "";
        if (mListener != null)
            mListener.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The URL string is passed through Uri.decode before the URL is built.
            URL url = new URL(Uri.decode(urlString));
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setDoInput(true);

            // A null result is returned only when aborted; onPostExecute then returns on its own
            // checkAborted before unboxing the result.
            if (checkAborted()) {
                return null;
            }

            if (checkAborted()) {
                return null;
            }

            // download the file
            InputStream input = new BufferedInputStream(client.getInputStream());
            // Opening the stream truncates any earlier file at this path, and try-with-resources
            // closes it on every exit.
            try (OutputStream output = new FileOutputStream(saveToFile)) {

                long total = 0;
                // available() counts only the bytes readable without blocking, which is why the UI
                // scales progress by the advertised size.
                long length = input.available();

                byte[] data = new byte[1024];
                int count;
                // Reads up to 1024 bytes at a time until end of stream, checking for abort before
                // each chunk is reported and written.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (checkAborted()) {
                        return null;
                    }

                    // publishing the progress....
                    if (mListener != null) {
                        // Reported before the chunk is written, from the background thread.
                        mListener.onProgress(total, length);
                    }
                    output.write(data, 0, count);
                }

                // Returning true leads onPostExecute to call onFinish.
                return true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                mErrors = e.getMessage();
            } finally {
                // The input stream is closed whether the copy succeeded or failed.
                input.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            mErrors = e.getMessage();
        }

        // Reached after any caught exception, so onError receives mErrors.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // An aborted task reports neither finish nor error.
        if (checkAborted()) {
            return;
        }

        if (mListener != null) {
            if (success) {
                mListener.onFinish();
            } else {
                mListener.onError(mErrors);
            }
        }
    }

    /**
     * Lines are joined with "\n" and the result is trimmed, so lines "{" and "}" become "{\n}"; a
     * missing file or any read failure gives an empty string.
     */
    public static String readFile(final File file) {
        try {
            if (!file.exists())
                return "";

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                return sb.toString().trim();
            } catch (Exception ex) {
                Log.e("readFile", ex.toString());
            }
        } catch (Exception ex) {
            Log.e("readFile", ex.toString());
        }

        return "";
    }

    /**
     * Divides by 1024 until the value is below 1024 and formats it with two decimals in the
     * default locale: 1536 becomes 1.5, shown as "1.50 KB".
     */
    public static String fileSizeStr(double size) {
        try {
            String[] units = new String[]{"bytes", "KB", "MB", "GB", "TB"};

            for (int i = 0; i < units.length; i++) {
                if (size < 1024) {
                    return String.format(Locale.getDefault(), "%.2f", size) + " " + units[i];
                }
                size = size / 1024;
            }
            return Math.round(size) + " bytes";
        } catch (Exception ex) {
            Log.e("fileSizeStr", ex.toString());
        }
        return "";
    }

}
