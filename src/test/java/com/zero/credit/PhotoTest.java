/*
 * Runs the photo flows through WebActivity's bridge, with the tests playing the outside apps: they
 * read each started intent, write images to the Uris it carries or build result intents, and feed
 * them back with receiveResult. Each flow ends in one onPhotoSelected script whose arguments are
 * quoted base64 JPEG data URLs. sentImages decodes them so sizes can be checked: camera rotation,
 * crop output, the picked image and the grid selection. Other cases cover the permission request
 * and an image that cannot be decoded.
 */
package com.zero.credit;

import static com.zero.credit.Page.awaitJs;
import static com.zero.credit.Page.bridge;
import static com.zero.credit.Page.lastJs;
import static com.zero.credit.Page.launch;
import static com.zero.credit.Page.setGps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Button;
import android.widget.GridView;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private static final String CROP = "com.android.camera.action.CROP";
    private static final String SENT = "javascript:window.onPhotoSelected(";

    /* FileProvider keeps each authority's folders for the process; every test here has new ones. */
    @After
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        // Reads FileProvider's private static sCache by reflection; if the support library renames
        // it, getDeclaredField throws and every test fails here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Undoes the error handler and io scheduler hook that the undecodable-image test sets.
        RxJavaPlugins.reset();
    }

    private static WebActivity launchWith(String... permissions) {
        // Granted before launch so WebActivity starts with the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return launch().get();
    }

    private static File writeImage(File file, int width, int height, int orientation) throws IOException {
        // Creates the folder first; the shared Pictures folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap gives a JPEG of exactly the requested size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation is written into the JPEG afterwards, in place, so decoding sees the raw
        // size and only the EXIF tag says how to turn it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /* What the camera or crop app does: writes an image to the Uri it was handed. */
    private static void writeImage(Activity activity, Uri uri, int width, int height, int orientation) throws IOException {
        // ExifInterface edits a file by path, so the image is built in the cache and its bytes are
        // then copied to the Uri.
        File image = writeImage(new File(activity.getCacheDir(), "app-made.jpg"), width, height, orientation);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(Files.readAllBytes(image.toPath()));
        }
    }

    /* The images in the page's onPhotoSelected call, which must stand on one line. */
    private static Bitmap[] sentImages(WebActivity activity) throws InterruptedException {
        String js = awaitJs(activity, SENT);
        // (?s) lets . match newlines, so any line break, such as those Base64.DEFAULT inserts,
        // fails the test.
        assertFalse(js.matches("(?s).*\\s.*"));
        // Strips the prefix and closing parenthesis, then splits at each quote with an optional
        // comma before it: 'A','B' gives "", A, "", B, so the data URLs sit at odd indexes and the
        // image count is half the parts.
        String[] parts = js.substring(SENT.length(), js.length() - 1).split(",?'");
        Bitmap[] images = new Bitmap[parts.length / 2];
        for (int i = 0; i < images.length; i++) {
            String data = parts[2 * i + 1];
            assertTrue(data.startsWith("data:image/*;base64,"));
            // Decodes the base64 after the data URL prefix back to a bitmap; the result is null if
            // the bytes are not an image.
            byte[] bytes = Base64.decode(data.substring("data:image/*;base64,".length()), Base64.DEFAULT);
            images[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return images;
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing WxH strings shows both sides on a failure.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void takePhotoSendsThePhotoUpright() throws Exception {
        WebActivity activity = launchWith(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge(activity).takePhoto();
        // Idles the main looper so the camera start has run before it is read.
        lastJs(activity);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // 1 is the CaptureHelper base code; the crop and gallery codes checked below are 2, 3 and
        // 4.
        assertEquals(1, camera.requestCode);
        // Writes 40x20 tagged with a 90 degree turn to the camera's output Uri; the result intent
        // is null, as a camera given EXTRA_OUTPUT may return no data.
        writeImage(activity, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The page gets 20x40 because the photo is rotated by its EXIF angle.
        assertSize(20, 40, sentImages(activity)[0]);
    }

    @Test
    public void takePhotoWithCropSendsTheCroppedPhoto() throws Exception {
        WebActivity activity = launchWith(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.isCrop = true;
        bridge(activity).takePhoto();
        lastJs(activity);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(activity, photo, 40, 20, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CROP, crop.intent.getAction());
        // With cropping on, the crop app is started on that same photo Uri with code 2 once the
        // photo arrives.
        assertEquals(2, crop.requestCode);
        assertEquals(photo, crop.intent.getData());
        // The crop writes 30x30 to its own output Uri, and that file, not the 40x20 photo, is what
        // the page gets.
        writeImage(activity, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 30, 30, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("crop", true));
        assertSize(30, 30, sentImages(activity)[0]);
    }

    @Test
    public void pickPhotoSavesAndSendsThePickedImage() throws Exception {
        WebActivity activity = launchWith(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge(activity).pickPhoto();
        lastJs(activity);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Gallery code 4; the file Uri lets the path be used directly, with no cache copy.
        assertEquals(4, gallery.requestCode);
        File picked = writeImage(new File(activity.getCacheDir(), "picked.jpg"), 40, 20, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertSize(40, 20, sentImages(activity)[0]);
        // The picked image is also saved as photo.jpg in the app's external Pictures folder.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg").isFile());
    }

    @Test
    public void pickPhotoWithCropSendsTheReturnedBitmap() throws Exception {
        WebActivity activity = launchWith(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.isCrop = true;
        bridge(activity).pickPhoto();
        lastJs(activity);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.fromFile(writeImage(new File(activity.getCacheDir(), "picked.jpg"), 40, 20, ExifInterface.ORIENTATION_NORMAL));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CROP, crop.intent.getAction());
        assertEquals(3, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        // Gallery crops ask for output 200 wide and return the bitmap in the data extra instead of
        // a file.
        assertEquals(200, crop.intent.getIntExtra("outputX", 0));
        // Stands in for the bitmap a return-data crop sends back.
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertSize(200, 200, sentImages(activity)[0]);
    }

    @Test
    public void photoWithoutPermissionIsRequestedAndNothingSent() {
        WebActivity activity = launch().get();
        bridge(activity).takePhoto();
        assertNull(lastJs(activity));
        // Code 2 here is the permission request, separate from the activity request codes.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();
        // new int[3] is all zeros, and 0 is PERMISSION_GRANTED, so this grants every requested
        // permission; the camera then starts.
        activity.onRequestPermissionsResult(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[3]);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void takePhotosSendsTheImagesChosenInTheGrid() throws Exception {
        setGps(true);
        WebActivity activity = launch().get();
        bridge(activity).takePhotos(2);
        lastJs(activity);
        ShadowActivity.IntentForResult grid = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), grid.intent.getComponent().getClassName());
        assertEquals(22, grid.requestCode);
        // A null result comes first: the page gets the no-data toast and, with GPS on, the
        // location script.
        shadowOf(activity).receiveResult(grid.intent, Activity.RESULT_OK, null);
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.onLocAccess()", lastJs(activity));

        setGps(false);
        // Three JPEGs go into the shared Pictures folder before the grid activity is built, for it
        // to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            writeImage(new File(pictures, name), 40, 20, ExifInterface.ORIENTATION_NORMAL);
        }
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, grid.intent).setup().get();
        GridView images = Page.find(picker.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < 3; i++) {
            // Clicks all three although takePhotos was given 2; only two images reach the page.
            images.performItemClick(null, i, i);
        }
        // The first Button in the picker's view tree, clicked to finish the selection.
        Page.find(picker.getWindow().getDecorView(), Button.class).performClick();
        // The picker's own result is fed to WebActivity as if the grid had returned.
        shadowOf(activity).receiveResult(grid.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // With GPS now off, a dialog is showing when the images are sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Bitmap[] sent = sentImages(activity);
        assertEquals(2, sent.length);
        assertSize(40, 20, sent[1]);
    }

    @Test
    public void takePhotosWithAnUndecodableImageDoesNotCrash() throws Exception {
        /* an Rx error that no onError takes ends up here; on a phone it kills the app */
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        // Trampoline runs io work at once on the calling thread, so any error is recorded before
        // the assertion.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        WebActivity activity = launch().get();
        bridge(activity).takePhotos(1);
        lastJs(activity);
        File photo = writeImage(new File(activity.getCacheDir(), "cut.jpg"), 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        /* the copy stops after the EXIF header, before any image data */
        Files.write(photo.toPath(), Arrays.copyOf(bytes, 4 + ((bytes[4] & 0xff) << 8 | bytes[5] & 0xff)));
        // Builds the picker's result item directly, skipping the grid, and puts it under
        // extra_result_items.
        ImageItem item = new ImageItem();
        item.path = photo.getPath();
        ArrayList<ImageItem> items = new ArrayList<>(Arrays.asList(item));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_result_items", items));
        lastJs(activity);
        // Compared against an empty list so a failure prints any collected errors.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
