/*
 * Hosts a single-page web front end in a WebView and bridges it to native features. initView
 * configures the image picker and the WebView, registering JSInterface under the interfacePhone
 * name so page scripts can call back into the activity. Results travel the other way as
 * javascript: calls evaluated in the WebView, such as window.onPhotoSelected, window.onLocAccess
 * and openApp. Camera, gallery and location requests from the page are posted to the UI thread and
 * gated by WebActivityPermissionsDispatcher; their results come back through onActivityResult or
 * the permission callbacks. A few page storage entries are copied to SharedPreferences in onStop
 * and restored after the first page load, and the back key is handed to the page's own routing.
 */
package com.zero.credit;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class WebActivity extends BaseActivity {

    /**
     * Request code for the multi-select grid; it must differ from the codes 1 to 4 and 10 that
     * onActivityResult also switches on.
     */
    private static final int IMAGE_PICKER = 22;
    /**
     * Name under which JSInterface is exposed to page scripts; the script strings in jsFinish,
     * saveFingerData, getFingerData and the toolbar menu call it as interfacePhone, so both must
     * change together.
     */
    private static final String INTERFACE_NAME = "interfacePhone";
    CaptureHelper captureHelper;
    private WebClient webClient;
    private static final String RESULT_IMAGE_NAME = "photo";
    private static final String IMAGE_CROP_NAME = "photo_crop";
    /**
     * Decides in onActivityResult whether results for request codes 1 and 4 go to a crop step
     * first or straight to onPhotoSelected.
     */
    public boolean isCrop = false;
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.tool_bar)
    Toolbar mToolbar;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;

    private static final int TIME_DELAY = 2000;
    /**
     * Static, so the last exit tap time outlives this activity instance; it starts at 0, so the
     * first exit call in the process never finishes the activity.
     */
    private static long back_pressed;
    /**
     * Limits the storage restore and the openApp("1") call to the first page that finishes loading
     * in this instance.
     */
    private boolean isFirstCreate = true;
    /**
     * Set in onPause and never cleared, so every onResume after the first pause counts as a return
     * from the background.
     */
    private boolean isBackToFront = false;

    @Override
    protected void initView() {
        // The picker is a shared singleton, so it is configured here, before any script call can
        // open the grid.
        initImagePicker();
        setNavToolBar("示例信用");
        // With the toolbar hidden, the menu set up by setNavToolBar is reachable only if this
        // visibility changes.
        mToolbar.setVisibility(View.GONE);
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);
        captureHelper = new CaptureHelper(mActivity, 1);
        // JSInterface is added before the first loadUrl so the page sees the bridge from its first
        // script; file access is on so local paths can be loaded.
        webClient = new WebClient.Builder()
                .enableDebug(true)
                .enableZoom(false)
                .webView(mWebView)
                .setAllowFileAccess(true)
                .addJsInterface(INTERFACE_NAME, new JSInterface())
                .webViewClient(new WebViewClientHelper() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        // onPageFinished fires on every page load, so the flag keeps this block to
                        // the first one. getFingerData runs before openApp("1") so page storage is
                        // filled first, and IS_FIRST_OPEN is written only after openApp, so on a
                        // launch where the flag was never stored openApp still reads the default
                        // true and sends nothing.
                        if (isFirstCreate) {
                            getFingerData();
                            openApp("1");
                            PreferencesUtils.putBoolean(PreferencesUtils.IS_FIRST_OPEN, false);
                            isFirstCreate = false;
                        }

                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                        // Requests whose URL contains the fixed key are served from local disk:
                        // every occurrence of the key is removed and the rest is used as a file
                        // path, so the key followed by /sdcard/a.jpg maps to /sdcard/a.jpg.
                        // Anything else keeps the superclass response.
                        WebResourceResponse response = super.shouldInterceptRequest(webView, url);
                        String key = "https://creditimg";
                        if (url.contains(key)) {
                            String imgPath = url.replace(key, "");
                            File imgFile = new File(imgPath.trim());
                            // Directories, missing files and undecodable files fail this check and
                            // also keep the superclass response; the opened stream is handed to
                            // the WebView, which reads it afterwards.
                            if (isImageFile(imgFile)) {
                                try {
                                    FileInputStream inputStream = new FileInputStream(imgFile);
                                    response = new WebResourceResponse("image/jpg", "UTF-8", inputStream);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return response;
                    }
                })
                .webChromeClient(new MyWebChromeClient())
                .build();
        webClient.loadUrl("https://app-front.example");
    }

    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new AtImageLoader());
        imagePicker.setShowCamera(false);  //显示拍照按钮
        imagePicker.setCrop(true);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        // Three is only the starting limit; takePhotos overwrites it with the count the page
        // passes.
        imagePicker.setSelectLimit(3);    //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }

    /**
     * Decodes only the header because inJustDecodeBounds is set, so no pixel memory is allocated;
     * a file counts as an image only when both decoded dimensions are positive, which does not
     * happen when decoding fails.
     */
    private static boolean isImageFile(File file) {
        if (!file.isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Methods exposed to page scripts. WebView calls them on its own background thread rather than
     * the UI thread, which is why the ones that start activities or touch the WebView post their
     * work through mWebView.post.
     */
    public class JSInterface {

        @JavascriptInterface
        public void exit() {
            // Exits only when the previous call was under TIME_DELAY ago: a call at 5000 ms and
            // another at 6500 ms give 5000 + 2000 > 6500, so the activity finishes, while a second
            // call at 7500 ms only shows the toast again. The time is stored after either branch,
            // so each call starts a new window.
            if (back_pressed + TIME_DELAY > System.currentTimeMillis()) {
                finish();
            } else {
                Toast.makeText(getBaseContext(), "再点一次退出!",
                        Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        }

        @JavascriptInterface
        public void callPhone(String phoneNum) {
            // ACTION_DIAL opens the dialer with the number filled in and needs no call permission;
            // the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phoneNum);
            intent.setData(data);
            startActivity(intent);
        }

        @JavascriptInterface
        public void safeExit() {
            // The process is killed right after finish, so lifecycle steps that would follow, such
            // as the storage save in onStop, may not run.
            finish();
            // 退出
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @JavascriptInterface
        public int accessLoc() {
            // The SDK level goes back to the script at once; the permission check and any later
            // window.onLocAccess call happen afterwards on the UI thread.
            mWebView.post(() -> WebActivityPermissionsDispatcher.accessLocWithPermissionCheck(WebActivity.this));
            return Build.VERSION.SDK_INT;
        }


        @JavascriptInterface
        public void takePhoto() {
            mWebView.post(() -> WebActivityPermissionsDispatcher.takePhotoWithPermissionCheck(WebActivity.this));
        }

        @JavascriptInterface
        public void pickPhoto() {
            mWebView.post(() -> WebActivityPermissionsDispatcher.pickPhotoWithPermissionCheck(WebActivity.this));
        }

        @JavascriptInterface
        public void takePhotos(int index) {
            // The limit is set on the shared picker before the grid opens, so it applies to this
            // selection and stays for later ones; the grid's result arrives in onActivityResult
            // under IMAGE_PICKER.
            ImagePicker.getInstance().setSelectLimit(index);
            mWebView.post(() -> {
                Intent intent = new Intent(WebActivity.this, ImageGridActivity.class);
                startActivityForResult(intent, IMAGE_PICKER);
            });
        }

        @JavascriptInterface
        public void saveDomStorageToSp(String key, String value) {
            // Called by the script in saveFingerData; values are stored under the page's own keys,
            // and the log records only the key.
            PreferencesUtils.putString(key, value);
            Log.e("DomStorage", "key:" + key);
        }

        @JavascriptInterface
        public String getSpToDomStorage(String key) {
            // Called by the script in getFingerData; whatever PreferencesUtils returns for a key
            // is what the page then writes into its storage.
            return PreferencesUtils.getString(key);
        }
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void accessLoc() {
        // Reached only with location permission held, either directly from the dispatcher's check
        // or after a grant in onRequestPermissionsResult.
        onLocAccess();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to the dispatcher is what runs the waiting action, or its denied or
        // never-ask-again handler, once the user answers; without it a fresh grant would do
        // nothing.
        WebActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void accessLocDenied() {
        // Both location denial paths still go through openGPSSettings, which calls onLocAccess
        // when GPS is on, so the page can be told it may locate even after a refusal.
        openGPSSettings();
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void accessLocNerver() {
        openGPSSettings();
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void takePhoto() {
        // The denied and never-ask-again handlers for both photo actions are empty, so the page
        // gets no callback when the user refuses.
        captureHelper.capture();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void takePhotoDenied() {
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void takePhotoNerver() {
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void pickPhoto() {
        captureHelper.photo();
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void pickPhotoDenied() {
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void pickPhotoNerver() {
    }

    /**
     * Non-cancelable dialog for a PermissionRequest: allow resumes the pending request and deny
     * cancels it, and since it cannot be dismissed otherwise one of the two always runs.
     */
    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show();
    }

    /*
     * 通知JavaScript可以定位，调用前端的onLocAccess方法。
     */
    public void onLocAccess() {
        // evaluateJavascript exists from API 19, hence the check against API 18; older devices run
        // the same script by loading it as a javascript: URL. Every script call in this class uses
        // this split.
        final String call = "javascript:window.onLocAccess()";
        // 判断Android版本
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.evaluateJavascript(call, null);
        } else {
            mWebView.loadUrl(call);
        }
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_webview;
    }

    /*
     * js方法调用，判断JavaScript路由
     */
    public void jsFinish() {
        // Hands back navigation to the page: at the root path it calls interfacePhone.exit, which
        // needs two presses within TIME_DELAY, and on any other path it steps back one entry in
        // the page history.
        final String call = "javascript:if(window.location.pathname == '/'){interfacePhone.exit()}else{window.history.go(-1)}";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.evaluateJavascript(call, null);
        } else {
            mWebView.loadUrl(call);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so the back key never finishes the activity directly; only
        // the page can close it through exit or safeExit.
        jsFinish();
    }

    public void setNavToolBar(String s) {
        if (mToolbar != null) {
            TextView tvTitle = mToolbar.findViewById(R.id.title_content);
            tvTitle.setText(s);

            mToolbar.inflateMenu(R.menu.menu_main);
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_clear:
                            // Clears the web cache, then runs takePhotos(2) through the bridge, so
                            // the grid opens allowing two images.
                            webClient.clearCache();
                            mWebView.loadUrl("javascript:window.interfacePhone.takePhotos(2)");
                            break;
                        case R.id.action_set_url:
                            final EditText et = new EditText(WebActivity.this);
                            et.setTextSize(33);
                            et.setPadding(10, 10, 10, 10);
                            // Layout params exist only once the EditText is placed in the dialog,
                            // so the margins are set on the first global layout pass; the listener
                            // then removes itself, using the older method name before API 16, so
                            // later layouts do not rewrite them.
                            et.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) et.getLayoutParams();
                                    lp.leftMargin = 40;
                                    lp.rightMargin = 40;
                                    lp.topMargin = 40;
                                    et.setLayoutParams(lp);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        et.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        et.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                            new AlertDialog.Builder(WebActivity.this).setView(et).setTitle("重设URL").
                                    setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String url = et.getText().toString();
                                            // An empty entry is ignored and the current page stays
                                            // loaded.
                                            if (!TextUtils.isEmpty(url)) {
                                                webClient.loadUrl(url);
                                            }
                                        }
                                    }).create()
                                    .show();
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the menu event unconsumed.
                    return false;
                }
            });
        }
    }

    /**
     * Results are handled only when not cancelled, except request code 10 from the location
     * settings screen. Every branch that yields a picture ends in onPhotoSelected or
     * onMultiPhotoSelected, which send it to the page, and super runs last in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 位置设置页面返回时结果码总是RESULT_CANCELED，也要再检查GPS
        if (resultCode != RESULT_CANCELED || requestCode == 10) {
            switch (requestCode) {
                case 1:
                    // With isCrop set, the picture goes to a crop step whose result comes back
                    // under another code; otherwise the file behind captureHelper's photo URI is
                    // read through RotatePhotoUtils and sent to the page.
                    if (isCrop) {
                        captureHelper.startCaptureZoom(IMAGE_CROP_NAME);
                    } else {
                        Bitmap bitmap = null;
                        try {
                            bitmap = RotatePhotoUtils.getOriginPhoto(BitmapTool.getPathFromUri(this, captureHelper.getmPhotoUri()));
                            onPhotoSelected(bitmap);
                        } catch (Exception e) {
                            // A failed read only logs, and the page receives nothing.
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        try {
                            // The picture is read from captureHelper's crop URI, not from the
                            // returned extras; the extras only have to be non-null.
                            Bitmap bitmap = RotatePhotoUtils.getOriginPhoto(BitmapTool.getPathFromUri(this, captureHelper.getImageCropUri()));
                            onPhotoSelected(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    if (data != null) {
                        extras = data.getExtras();
                        if (extras != null) {
                            Bitmap bitmap = extras.getParcelable("data");
                            if (bitmap != null) {
                                // The bitmap from the "data" extra is saved under
                                // RESULT_IMAGE_NAME before it is sent to the page.
                                captureHelper.saveBitmap(bitmap, RESULT_IMAGE_NAME);
                                onPhotoSelected(bitmap);
                            }
                        }
                    }
                    break;
                case 4:
                    if (data != null) {
                        if (isCrop) {
                            captureHelper.startPhotoZoom(data, IMAGE_CROP_NAME, 200, 200);
                        } else {
                            // Without cropping, the result is compressed and saved, then reloaded
                            // from captureHelper's root directory under RESULT_IMAGE_NAME, so the
                            // page receives the stored copy.
                            Bitmap bitmap = captureHelper.getCompressBitmap(getApplication(), data, RESULT_IMAGE_NAME);
                            if (bitmap != null) {
                                captureHelper.saveBitmap(bitmap);
                                Bitmap rootBit = captureHelper.getBitmap(captureHelper.getSkRoot(), RESULT_IMAGE_NAME);
                                onPhotoSelected(rootBit);
                            }
                        }
                    }
                    break;
                case IMAGE_PICKER:
                    //添加图片返回
                    if (data != null) {
                        ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                        onMultiPhotoSelected(images);
                        // With or without data, the location flow runs again after the grid
                        // returns.
                        openGPSSettings();
                    } else {
                        Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
                        openGPSSettings();
                    }
                    break;
                case 10:
                    // Returning from the settings screen rechecks GPS; if it is still off the
                    // prompt appears again, so only its cancel button ends the loop.
                    openGPSSettings();
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds one script call carrying every selected image: each is downscaled from its path,
     * rotated by the angle getBitmapDegree gives, turned into a base64 data URI and quoted. Two
     * images give window.onPhotoSelected('data:…','data:…'); an empty list gives
     * window.onPhotoSelected().
     */
    private void onMultiPhotoSelected(ArrayList<ImageItem> images) {
        Observable.create((ObservableEmitter<String> emitter) ->
        {
            StringBuilder call = new StringBuilder("javascript:window.onPhotoSelected(");
            for (int i = 0; i < images.size(); i++) {
                Bitmap smallBm = BitmapTool.getSmallBitmap(images.get(i).path);
                String bitmapToBase64 = BitmapTool.bitmapToBase64(captureHelper.rotateBitmapByDegree(smallBm, CaptureHelper.getBitmapDegree(images.get(i).path)));
                bitmapToBase64 = ObjectUtils.replaceBlank("data:image/*;base64," + bitmapToBase64);
                bitmapToBase64 = "'" + bitmapToBase64 + "'";
                call.append(bitmapToBase64);
                // The comma goes between images only, never after the last one.
                if (i != images.size() - 1) {
                    call.append(",");
                }
            }
            call.append(")");
            Log.e("base64", call.toString());
            // Decoding and encoding run on an io thread, and the finished script is evaluated on
            // the main thread where the WebView may be used; any exception while building goes to
            // the error consumer, which prints it.
            emitter.onNext(call.toString());
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mWebView.evaluateJavascript(s, value -> {
                        });
                    } else {
                        mWebView.loadUrl(s);
                    }
                }, Throwable::printStackTrace);
    }

    /*
    * 通知JavaScript拍照成功，调用前端的onPhotoSelected方法。
    */
    protected void onPhotoSelected(Bitmap bitmap) {
        // Single-image counterpart of onMultiPhotoSelected; a null bitmap sends nothing. The
        // bitmap is first written to a file via Bitmap2File so getSmallBitmap can downscale it
        // from a path, all on an io thread before the call is evaluated on the main thread.
        if (bitmap != null) {
            Observable.create((ObservableEmitter<String> emitter) ->
            {
                String bitmapToBase64 = BitmapTool.bitmapToBase64(BitmapTool.getSmallBitmap(BitmapTool.Bitmap2File(this, bitmap).getAbsolutePath()));
                bitmapToBase64 = ObjectUtils.replaceBlank("data:image/*;base64," + bitmapToBase64);
                bitmapToBase64 = "'" + bitmapToBase64 + "'";
                Log.e("image64", bitmapToBase64);
                String call = "javascript:window.onPhotoSelected(" + bitmapToBase64 + ")";
                emitter.onNext(call);
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            mWebView.evaluateJavascript(s, value -> {
                            });
                        } else {
                            mWebView.loadUrl(s);
                        }
                    });
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Every origin is granted geolocation without asking; the final false means the grant
            // is not remembered, so this runs again on the next request.
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressBar != null) {
                // newProgress runs from 0 to 100, matching the max set in initView.
                mProgressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate sees false, so openApp("0") is sent only after a
        // pause; openApp itself still sends nothing until IS_FIRST_OPEN is stored false.
        if (isBackToFront) {
            openApp("0");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isBackToFront = true;
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop while the WebView is still alive; the script reports each value
        // through saveDomStorageToSp asynchronously.
        saveFingerData();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // clearCache goes through webClient before destroy tears down the WebView.
        webClient.clearCache();
        destroy();
        super.onDestroy();
    }

    /*
    * 存SessionStorage为SharedPreferences
    */
    private void saveFingerData() {
        // Copies four page values into SharedPreferences through the bridge: cachePhone from
        // session storage, then two local storage entries whose keys are built from that phone
        // value, then loginSession. The phone value must be read first because the next two keys
        // depend on it.
        final String call = "javascript:(function() {var phone = sessionStorage.getItem('cachePhone');window.interfacePhone.saveDomStorageToSp('cachePhone',phone);var fingerLockType = localStorage.getItem(phone + 'fingerLockType');window.interfacePhone.saveDomStorageToSp(phone + 'fingerLockType',fingerLockType);var fingerLockPwd = localStorage.getItem(phone);window.interfacePhone.saveDomStorageToSp(phone,fingerLockPwd);var token = sessionStorage.getItem('loginSession');window.interfacePhone.saveDomStorageToSp('loginSession',token);})()";
        // 判断Android版本
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.evaluateJavascript(call, value -> {
            });
        } else {
            mWebView.loadUrl(call);
        }
    }

    /*
    * 从SharedPreferences取数据SessionStorage
    */
    private void getFingerData() {
        // Mirror of saveFingerData: reads the same four keys back through getSpToDomStorage and
        // writes them into session and local storage, reading cachePhone first because the other
        // two keys are built from it.
        final String call = "javascript:(function() {var phone = window.interfacePhone.getSpToDomStorage('cachePhone');sessionStorage.setItem('cachePhone',phone);var fingerLockType = window.interfacePhone.getSpToDomStorage(phone+'fingerLockType');localStorage.setItem(phone+'fingerLockType',fingerLockType);var fingerLockPwd = window.interfacePhone.getSpToDomStorage(phone);localStorage.setItem(phone,fingerLockPwd);var token = window.interfacePhone.getSpToDomStorage('loginSession');sessionStorage.setItem('loginSession',token);})()";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.evaluateJavascript(call, value -> {
            });
        } else {
            mWebView.loadUrl(call);
        }
    }

    /*
    * 首次加载页面：1；从后台回到前台：0。
    */
    private void openApp(String args) {
        // Sends openApp only once IS_FIRST_OPEN has been stored false, reading true when it is
        // absent; the argument, "1" after the first page load or "0" after a return to the
        // foreground, is quoted into the script.
        if (!PreferencesUtils.getBoolean(PreferencesUtils.IS_FIRST_OPEN, true)) {
            final String call = "javascript:openApp('" + args + "')";
            Log.e("finger", call);
            // 判断Android版本
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWebView.evaluateJavascript(call, value -> {
                });
            } else {
                mWebView.loadUrl(call);
            }
        }
    }

    /*
   * 开启设置GPS位置信息页面，并调用前端页面接口
   */
    private void openGPSSettings() {
        // With GPS on, the page is told at once. Otherwise a non-cancelable dialog appears: cancel
        // dismisses it without telling the page, while settings opens the location settings with
        // request code 10, so onActivityResult runs this check again on return.
        if (GpsUtils.checkGPSIsOpen()) {
            onLocAccess();
        } else {
            // 转到手机设置界面，用户设置GPS
            // 设置完成后返回到原来的界面
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton("设置", (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 10);
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void destroy() {
        if (mWebView != null) {
            // The WebView is detached from its parent before teardown and JavaScript is turned off
            // so no bridge calls arrive meanwhile; any throwable from destroy is ignored so
            // onDestroy still reaches super.
            final ViewParent viewParent = mWebView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearHistory();
            mWebView.clearView();
            mWebView.removeAllViews();
            try {
                mWebView.destroy();
            } catch (Throwable ex) {

            }
        }
    }
}
