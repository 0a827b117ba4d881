/*
 * Decodes a photo at reduced sample size, then rotates it by its EXIF angle; returns null when
 * decoding fails.
 */
package com.zero.credit;

import android.graphics.Bitmap;

public class RotatePhotoUtils {

    /*
     * 按EXIF方向转正的照片
     */
    public static Bitmap getOriginPhoto(String path) {
        Bitmap bitmap = BitmapTool.getSmallBitmap(path);
        return bitmap == null ? null : CaptureHelper.rotateBitmapByDegree(bitmap, CaptureHelper.getBitmapDegree(path));
    }
}
