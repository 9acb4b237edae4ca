/*
 * Static helpers for image files. loadBitmap reads the size first, then decodes downsampled to fit
 * a limit. getRotation and rotate turn a photo upright using its EXIF orientation. save picks PNG
 * or JPEG from the file name, compresses into bytes and writes them. drawableToBitmap and copy
 * produce bitmaps that can be drawn on or blurred in place.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Static bitmap helpers: sampled loading, EXIF rotation, encoding and saving. */
public class BitmapUtils {

    /**
     * Decodes the file with a power-of-two sample size so the image fits within max. Null when
     * the file can't be decoded.
     */
    public static Bitmap loadBitmap(File file, Point max) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the header: it sets outWidth and outHeight and loads no
        // pixels.
        options.inJustDecodeBounds = true;
        decode(file, options);
        // A file that cannot be decoded leaves the size non-positive (-1), so null is returned
        // before the second decode.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sample = 1;
        // For example, a 4000x3000 image with max 1080x1920: at sample 1, 4000 > 1080; at 2, 2000
        // > 1080; at 4, 1000 and 750 fit. So the image is decoded at about 1000x750.
        while (options.outWidth / sample > max.x || options.outHeight / sample > max.y)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The file is opened again, since the first stream was closed after reading the bounds.
        return decode(file, options);
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) {
        // try-with-resources closes the stream both on success and on error. decodeStream itself
        // returns null for data it cannot decode.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** The clockwise rotation in degrees that the file's EXIF orientation asks for. */
    public static int getRotation(File file) {
        try {
            // A missing tag reads as normal, and mirrored or transposed orientations also fall to
            // the default, 0.
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file whose EXIF cannot be read is treated as upright.
            return 0;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // At 0 the same bitmap comes back, not a copy.
        if (degrees == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the resampled pixels. For 90 and 270 the result's width and height
        // swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void save(Bitmap bitmap, File file) {
        saveBitmap(encode(bitmap, getFormat(file)), file);
    }

    /** PNG for a .png file, JPEG otherwise. */
    public static Bitmap.CompressFormat getFormat(File file) {
        return file.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    public static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value; JPEG is written at 90.
        bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 90, out);
        return out.toByteArray();
    }

    public static void saveBitmap(byte[] data, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            // A write failure is only printed, so save and saveBitmap return normally either way.
            e.printStackTrace();
        }
    }

    /** Draws the drawable at the view's size, or at its own size while the view has none. */
    public static Bitmap drawableToBitmap(View view, Drawable drawable) {
        // A view that has not been laid out yet reports 0.
        int width = view.getWidth() > 0 ? view.getWidth() : drawable.getIntrinsicWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : drawable.getIntrinsicHeight();
        // createBitmap rejects zero sizes, and drawables without an intrinsic size report -1, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds set to the whole canvas stretch the drawable to fill the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** A mutable ARGB_8888 copy. */
    public static Bitmap copy(Bitmap bitmap) {
        // Being mutable, the copy can be passed to FastBlur.blur with reuse true.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
