/*
 * Runs the camera, gallery and system crop flows for one activity and returns results as files or
 * bitmaps. capture() stores the photo Uri that startCaptureZoom later crops, and getCompressBitmap
 * stores the name that saveBitmap(Bitmap) later uses, so each pair must run in that order on the
 * same instance. Camera and crop outputs are FileProvider Uris for .jpg files in the app's
 * external Pictures folder.
 */
package com.zero.credit;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/*
 * 拍照、相册选图和裁剪。requestCode是拍照的请求码，裁剪拍照、裁剪相册图片、相册选图依次为requestCode+1、+2、+3。
 */
public class CaptureHelper {

    private static final String AUTHORITY = "com.zero.credit.fileprovider";
    private static final String CAPTURE_NAME = "capture";
    private final Activity activity;
    private final int requestCode;
    /**
     * Set by capture(); the camera writes here and startCaptureZoom crops from it.
     */
    private Uri mPhotoUri;
    private Uri imageCropUri;
    private String bitmapName;

    public CaptureHelper(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void capture() {
        mPhotoUri = fileUri(CAPTURE_NAME);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        // The camera app needs write access to the content Uri to store the photo there.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public void photo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode + 3);
    }

    /*
     * 裁剪拍到的照片，结果写到name命名的文件
     */
    public void startCaptureZoom(String name) {
        imageCropUri = fileUri(name);
        Intent intent = cropIntent(mPhotoUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Grant flags cover the intent's data and ClipData Uris but not extras, so the output Uri
        // is also put in ClipData for the write grant to reach the crop app.
        intent.setClipData(ClipData.newRawUri(name, imageCropUri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode + 1);
    }

    /*
     * 裁剪相册选的图片，裁剪程序返回width x height的Bitmap
     */
    public void startPhotoZoom(Intent data, String name, int width, int height) {
        Intent intent = cropIntent(data.getData());
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        // With return-data, the crop app sends the cropped Bitmap back in the result's data extra
        // instead of writing a file; imageCropUri is left unchanged.
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode + 2);
    }

    private Intent cropIntent(Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private Uri fileUri(String name) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the folders
        // configured for this authority's provider.
        return FileProvider.getUriForFile(activity, AUTHORITY, imageFile(getSkRoot(), name));
    }

    private static File imageFile(File dir, String name) {
        // Names are given without an extension; "photo" becomes photo.jpg.
        return new File(dir, name + ".jpg");
    }

    public Uri getmPhotoUri() {
        return mPhotoUri;
    }

    public Uri getImageCropUri() {
        return imageCropUri;
    }

    /*
     * 相册选的图片压缩后的Bitmap，之后saveBitmap(bitmap)以name保存
     */
    public Bitmap getCompressBitmap(Context context, Intent data, String name) {
        // Kept for saveBitmap(Bitmap), which saves under the most recent name given here.
        bitmapName = name;
        String path = BitmapTool.getPathFromUri(context, data.getData());
        // Null when the Uri can't be turned into a path; getSmallBitmap also returns null for a
        // file that is not an image.
        return path == null ? null : BitmapTool.getSmallBitmap(path);
    }

    public File getSkRoot() {
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public void saveBitmap(Bitmap bitmap, String name) {
        BitmapTool.saveJpeg(bitmap, imageFile(getSkRoot(), name));
    }

    public void saveBitmap(Bitmap bitmap) {
        saveBitmap(bitmap, bitmapName);
    }

    public Bitmap getBitmap(File dir, String name) {
        return BitmapFactory.decodeFile(imageFile(dir, name).getPath());
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        // Zero returns the same instance; any other angle returns a new bitmap, so 90 turns 40x20
        // into 20x40.
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /*
     * 照片EXIF里的旋转角度
     */
    public static int getBitmapDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also fall here and count as 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
