/*
 * Bitmap helpers for paths, sampled decoding and JPEG output. A content Uri is copied into the
 * cache to get a path, a path is decoded at a power-of-two sample size, and bitmaps are written as
 * JPEG to a file or a Base64 string.
 */
package com.zero.credit;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapTool {

    private static final int MAX_SIDE = 800;

    /*
     * Uri对应的文件路径；content Uri的内容先复制到缓存文件
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The copy is named after the Uri's last segment, so two Uris ending alike overwrite each
        // other's copy.
        File file = new File(context.getCacheDir(), uri.getLastPathSegment());
        // Any IO or runtime failure during the copy makes the method return null.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    /*
     * 按比例缩小解码，长边不超过两倍MAX_SIDE
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles inSampleSize while halving once more still leaves the long side at least
        // MAX_SIDE: a 4000x3000 image stops at 4 and decodes to 1000x750, while a 40x20 one stays
        // at 1.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Base64.DEFAULT wraps lines, so the result contains line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static File Bitmap2File(Context context, Bitmap bitmap) {
        return saveJpeg(bitmap, new File(context.getCacheDir(), "upload.jpg"));
    }

    static File saveJpeg(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
