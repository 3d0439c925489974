/*
 * Bitmap helpers for preparing photos: read a file's EXIF orientation, redraw a bitmap upright,
 * shrink it, and encode it to JPEG. The result of getImageOrientation is meant to be passed to
 * fixBitmapOrientation. fixBitmapOrientation recycles the bitmap it is given when it returns a new
 * one, and getBytesFromBitmap always recycles its input, so callers must use only what is
 * returned.
 */
package com.syronor.utilities.generalUtilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageManipulation {

    public static Bitmap fixBitmapOrientation(Bitmap bitmap, int orientation){

        Matrix matrix = new Matrix();
        // Mirror cases combine a rotation with a horizontal flip; rotating 180 degrees and then
        // mirroring horizontally produces the vertical flip.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // Normal, undefined and unknown values return the input untouched and not recycled.
            default:
                return bitmap;
        }

        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled once the transformed copy exists, and any other reference to it
        // becomes unusable.
        bitmap.recycle();
        return rotated;
    }

    public static int getImageOrientation(String filePath) throws IOException {

        ExifInterface exif = new ExifInterface(filePath);

        // Files without an orientation tag report ORIENTATION_UNDEFINED, which
        // fixBitmapOrientation leaves unchanged.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

    }

    public static ByteArrayOutputStream compressBitmap(Bitmap bitmap, int quality) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // quality is the JPEG quality from 0 to 100. The bitmap is not recycled here.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

        return outputStream;

    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int scale) {

        // scale is a divisor: with 3, a 100x50 bitmap becomes 33x17 after rounding. Zero or a
        // negative value returns the input.
        if(scale > 0) {
            int newWidth = Math.round(bitmap.getWidth() / (float)scale);
            int newHeight = Math.round(bitmap.getHeight() / (float)scale);
            return scaleBitmap(bitmap, newWidth, newHeight);
        }
        return bitmap;

    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {

        // A target of zero, such as a width of 1 divided by 3 rounding to 0, returns the input
        // unchanged.
        if(targetWidth > 0 && targetHeight > 0) {

            return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }
        return bitmap;

    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap, int quality)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        byte [] bytes = byteArrayOutputStream.toByteArray();
        // The input is recycled after encoding, unlike in compressBitmap.
        bitmap.recycle();
        return bytes;
    }

}
