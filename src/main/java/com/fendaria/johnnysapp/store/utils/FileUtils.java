/*
 * Hands files to other apps and moves or clears local files. The open and share entry points all
 * go through openOrShareFile. It builds a URI (a FileProvider content URI on Android N and later,
 * a file URI before), picks a MIME type and starts an activity for VIEW or SEND. Failures inside
 * openOrShareFile, moveFile and clearADirectory are logged rather than thrown.
 */
package com.fendaria.johnnysapp.store.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void shareAFile(Context context, String sFile) {
        shareAFile(context, new File(sFile));
    }

    public static void shareAFile(Context context, File oFile) {

        openOrShareFile(Intent.ACTION_SEND, context, oFile);
    }

    public static void openAFile(Context context, String sFile) {

        openAFile(context, new File(sFile));
    }

    public static void openAFile(Context context, File oFile) {

        openOrShareFile(Intent.ACTION_VIEW, context, oFile);
    }

    public static void openOrShareFile(String action, Context context, File oFile) {

        try {
            Uri u;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                u = getUriForFile(context, oFile);
            else
                u = Uri.fromFile(oFile);

            Intent it = new Intent(action);

            String sMime = "*/*";
            if (oFile.isDirectory()) {
                sMime = "resource/folder";
            } else {
                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                String fixPath = oFile.getPath().replace(" ", "").replace("@", "");
                if (mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(fixPath)))
                    sMime = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fixPath));
            }
            // VIEW passes the URI as the intent data; any other action, such as SEND, passes it as
            // EXTRA_STREAM and sets the type separately.
            if (action == Intent.ACTION_VIEW)
                it.setDataAndType(u, sMime);
            else {
                it.putExtra(Intent.EXTRA_STREAM, u);
                it.setType(sMime);
            }
            // NEW_TASK lets a non-activity context start the activity. On N and later, the read
            // grant lets the receiving app open the content URI.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(it);
        } catch (Exception e) {
            Log.e("openAFile", e.toString());
        }
    }

    /**
     * The authority must match a FileProvider the app declares, and the file must lie within its
     * configured paths, or FileProvider throws IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(context, "com.fendaria.johnnysapp.store.provider", file);
        else
            uri = Uri.fromFile(file);

        return uri;
    }

    /**
     * Copies from into to, truncating any existing target. The source is deleted only when
     * bClearFrom is set and the copy finished without an exception. A missing source or a
     * directory does nothing.
     */
    public static void moveFile(File from, File to, boolean bClearFrom) {

        try {
            if (from.exists() && from.isFile()) {
                try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
                    FileChannel inChannel = in.getChannel();
                    FileChannel outChannel = out.getChannel();
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                }
                if (bClearFrom)
                    from.delete();
            }
        } catch (Exception e) {
            Log.e("moveFile", e.toString());
        }
    }

    /**
     * Deletes everything under oPath but leaves oPath itself; it recurses so each subdirectory is
     * emptied before its own delete. If oPath is not a readable directory, listFiles gives null
     * and nothing happens.
     */
    public static void clearADirectory(File oPath) {

        try {
            File[] aFiles = oPath.listFiles();
            if (aFiles != null && aFiles.length > 0) {
                for (File oFile : aFiles) {
                    if (oFile.isDirectory())
                        clearADirectory(oFile);
                    oFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
