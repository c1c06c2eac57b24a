// Part of the stand-in for RxImagePicker (com.mlsdev.rximagepicker), which is not served here:
// where RxImagePicker.requestImage asks for an image.
package com.mlsdev.rximagepicker;

public enum Sources {
    CAMERA,
    GALLERY
}
