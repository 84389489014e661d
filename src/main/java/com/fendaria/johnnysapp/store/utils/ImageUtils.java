/*
 * Saves, resizes and displays images. resizeBitmap fits a bitmap inside a box while keeping its
 * aspect ratio and writes it through saveBmpToFile, which compresses to a file and can recycle the
 * bitmap. The bitmap passed to resizeBitmap is recycled there, so callers must not use it
 * afterwards. applyAvatar shows a bundled image or loads an avatar through Picasso from the base
 * address in Http.
 */
package com.fendaria.johnnysapp.store.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fendaria.johnnysapp.store.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    public static boolean saveBmpToFile(Bitmap bmp, File fSave, boolean bRecycle) {
        return saveBmpToFile(bmp, fSave, Bitmap.CompressFormat.JPEG, 90, bRecycle);
    }

    /**
     * Returns false for a null bitmap or a write error. The bitmap is recycled only when the write
     * succeeded and bRecycle is set.
     */
    public static boolean saveBmpToFile(Bitmap bmp, File fSave, Bitmap.CompressFormat format, int quality, boolean bRecycle) {
        if (bmp != null) {
            try (OutputStream oS = new FileOutputStream(fSave)) {
                bmp.compress(format, quality, oS);
                oS.flush();
                oS.close();
                if (bRecycle)
                    bmp.recycle();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }

    public static boolean resizeBitmap(Bitmap bmp, File fSave, int mW, int mH) {
        try {
            int bW = bmp.getWidth();
            int bH = bmp.getHeight();

            float ratio1 = (float) bW / mW;
            float ratio2 = (float) bH / mH;
            // The larger ratio decides the scale, and the other side is reduced to keep
            // proportions. Example: 4000x3000 into 1000x1000 gives ratios 4 and 3, so the height
            // becomes 3000/4 = 750 and the output is 1000x750. Smaller images are scaled up the
            // same way.
            if (ratio1 < ratio2) {
                mW = (int) (bW / ratio2);
            } else {
                mH = (int) (bH / ratio1);
            }

            float scaleWidth = ((float) mW) / bW;
            float scaleHeight = ((float) mH) / bH;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap bmNew = Bitmap.createBitmap(bmp, 0, 0, bW, bH, matrix, false);
            boolean bOK = saveBmpToFile(bmNew, fSave, true);

            // When no scaling is needed, createBitmap may return the source itself, which
            // saveBmpToFile has already recycled; this check prevents a second recycle.
            if (!bmp.isRecycled())
                bmp.recycle();

            return bOK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean resizeBitmap(File fFrom, File fSave, int mW, int mH) {

        // decodeFile gives null for an unreadable file, and the resulting exception is caught in
        // resizeBitmap, which returns false.
        return ImageUtils.resizeBitmap(BitmapFactory.decodeFile(fFrom.getAbsolutePath()), fSave, mW, mH);
    }

    /**
     * Applies the same rule and provider authority as FileUtils.getUriForFile.
     */
    public static Uri getUriForFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(context, "com.fendaria.johnnysapp.store.provider", file);
        else
            uri = Uri.fromFile(file);

        return uri;
    }

    public static void applyAvatar(Activity context, ImageView avatar, String sName) {
        try {
            // An empty name or default.png uses the bundled drawable. Any other name is appended
            // to the avatar base after Http.url may have redirected its host.
            if (TextUtils.isEmpty(sName) || TextUtils.equals(sName, "default.png"))
                avatar.setImageResource(R.drawable.wmv);
            else {
                Picasso.with(context).load(Http.url(Http.HTTP_AVATAR) + sName).into(avatar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes JPEG at quality 90. A null bitmap is ignored, the bitmap is never recycled,
     * and errors are only logged.
     */
    public static void saveBitmap(Bitmap bitmap, File filePath) {

        if (bitmap == null)
            return;

        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            Log.e("saveBitmap", e.toString());
        }
    }
}
