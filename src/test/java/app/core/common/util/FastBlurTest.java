/*
 * Checks that FastBlur.blur softens a hard black-to-white edge in place, keeps distant pixels and
 * full alpha, and returns null for radius 0.
 */
package app.core.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FastBlurTest {

    @Test
    public void sharpEdgeIsSoftenedInThePassedBitmap() {
        // Black left half, white right half, blurred with the lock screens' radius.
        Bitmap bitmap = Bitmap.createBitmap(60, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int x = 30; x < 60; x++)
            for (int y = 0; y < 3; y++)
                bitmap.setPixel(x, y, Color.WHITE);
        // With true as the third argument, the bitmap passed in is blurred and returned itself.
        assertSame(bitmap, FastBlur.blur(bitmap, 7, true));

        // Pixels 0 and 59 lie far beyond radius 7 from the edge, so they keep their colour.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 1));
        assertEquals(Color.WHITE, bitmap.getPixel(59, 1));
        int darkSide = Color.red(bitmap.getPixel(29, 1));
        int lightSide = Color.red(bitmap.getPixel(30, 1));
        // Pixels 29 and 30 straddle the edge; after the blur both lie between 65 and 191 in red,
        // with the dark side below the light side.
        assertTrue(darkSide > 64 && darkSide < lightSide && lightSide < 192);
        assertEquals(0xff, Color.alpha(bitmap.getPixel(30, 1)));
        assertNull(FastBlur.blur(bitmap, 0, true));
    }
}
