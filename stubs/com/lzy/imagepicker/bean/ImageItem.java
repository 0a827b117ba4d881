/*
 * Stand-in for the ImagePicker library's ImageItem: one chosen image file.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String path;
}
