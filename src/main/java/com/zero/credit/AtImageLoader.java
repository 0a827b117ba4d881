/*
 * Shows each picker thumbnail by decoding the file synchronously with BitmapTool's sampled decode,
 * on whatever thread calls displayImage.
 */
package com.zero.credit;

import android.app.Activity;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;

/*
 * ImagePicker的图片网格通过它显示缩小后的图片
 */
public class AtImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView) {
        imageView.setImageBitmap(BitmapTool.getSmallBitmap(path));
    }
}
