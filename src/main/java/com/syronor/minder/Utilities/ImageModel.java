/*
 * Holds one image as a string; the empty constructor leaves it null.
 */
package com.syronor.minder.Utilities;

public class ImageModel {
    public String ImageData;

    public ImageModel() {

    }

    public ImageModel(String imageData) {
        this.ImageData = imageData;
    }
}
