/*
 * Stand-in for the ImagePicker library's ImageLoader: how the stand-in grid shows an image file.
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {

    void displayImage(Activity activity, String path, ImageView imageView);
}
