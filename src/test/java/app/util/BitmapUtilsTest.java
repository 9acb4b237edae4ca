/*
 * Writes solid red bitmaps to a temporary folder with BitmapUtils.save and reads them back. It
 * checks that loadBitmap shrinks an image to fit a bounding Point. It also checks that getRotation
 * turns an EXIF orientation tag into degrees, which rotate then applies. Native graphics mode
 * makes Robolectric really encode and decode the images.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap filled(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void loadSamplesDownToFitTheBound() throws Exception {
        File file = folder.newFile("big.png");
        BitmapUtils.save(filled(400, 300), file);
        Bitmap loaded = BitmapUtils.loadBitmap(file, new Point(120, 120));
        // Against a 120x120 bound, halving 400x300 leaves 200x150, still too wide, while a quarter
        // gives the expected 100x75.
        assertEquals(100, loaded.getWidth());
        assertEquals(75, loaded.getHeight());
    }

    @Test
    public void exifOrientationGivesDegreesAndRotateSwapsSides() throws Exception {
        File file = folder.newFile("photo.jpg");
        BitmapUtils.save(filled(40, 20), file);
        // The orientation tag is added after saving, so it is the only thing marking the image as
        // turned.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        int degrees = BitmapUtils.getRotation(file);
        assertEquals(90, degrees);
        // The 100x100 bound is larger than 40x20, so the load keeps full size and only the
        // 90-degree turn swaps width and height.
        Bitmap rotated = BitmapUtils.rotate(BitmapUtils.loadBitmap(file, new Point(100, 100)), degrees);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }
}
