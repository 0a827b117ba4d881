/*
 * Stand-in for the ImagePicker library's CropImageView: only the crop shape's name, which the
 * stand-in ImagePicker takes and does not use.
 */
package com.lzy.imagepicker.view;

public class CropImageView {

    public enum Style {
        RECTANGLE
    }
}
