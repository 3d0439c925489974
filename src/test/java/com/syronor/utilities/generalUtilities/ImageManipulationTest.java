package com.syronor.utilities.generalUtilities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManipulationTest {

    @Test
    public void aPhotoTakenSidewaysIsTurnedUprightAndScaledDown() throws Exception {
        // A 40x20 photo, red on the left and blue on the right, saved as a JPEG that the camera
        // marked as taken rotated by 90 degrees.
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                photo.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), ImageManipulation.getBytesFromBitmap(photo, 100));
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        int orientation = ImageManipulation.getImageOrientation(file.getAbsolutePath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap upright = ImageManipulation.fixBitmapOrientation(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), orientation);
        Bitmap small = ImageManipulation.scaleBitmap(upright, 2);

        // Turned clockwise: the left (red) half is now on top. Then halved.
        assertEquals(10, small.getWidth());
        assertEquals(20, small.getHeight());
        assertRedOrBlue(Color.RED, small.getPixel(5, 4));
        assertRedOrBlue(Color.BLUE, small.getPixel(5, 15));
    }

    /**
     * JPEG shifts colours a little; the pixel must still be clearly red or clearly blue.
     */
    private static void assertRedOrBlue(int expected, int pixel) {
        assertEquals(expected == Color.RED, Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        assertEquals(expected == Color.BLUE, Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }
}
