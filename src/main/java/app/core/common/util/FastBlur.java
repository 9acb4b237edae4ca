/*
 * Softens a bitmap by running a two-step box blur three times: each pass averages every pixel with
 * its neighbours along its row, then along its column. blur reads all pixels into an int array,
 * and blurLines moves them into a second array of the same size and back again. The column step
 * reads that second array and writes into the first, so after each pass the result is back in the
 * first array. Pixels past an edge are replaced by the nearest edge pixel. All four 8-bit
 * channels, alpha included, are averaged separately.
 */
package app.core.common.util;

import android.graphics.Bitmap;

import java.util.Arrays;

/** Blurs a bitmap with a few passes of a box blur over its rows and columns. */
public class FastBlur {

    /** Three box passes come close to a Gaussian blur. */
    private static final int PASSES = 3;

    /**
     * Blurs the bitmap with the given radius. With reuse the bitmap itself (which must be mutable)
     * is blurred, otherwise a copy. Returns null when radius is below 1.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean reuse) {
        if (radius < 1)
            return null;
        // The copy is made mutable (second argument true) because setPixels at the end writes into
        // it.
        Bitmap bitmap = reuse ? source : source.copy(source.getConfig(), true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // blurLines must never read and write the same array, or later windows would take in
        // pixels that are already blurred, so the two arrays take turns.
        int[] rowsDone = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < PASSES; pass++) {
            // Row step: there are height lines of width pixels each, lines start width apart, and
            // pixels in a line sit next to each other.
            blurLines(pixels, rowsDone, height, width, width, 1, radius);
            // Column step: there are width lines of height pixels each, lines start one apart, and
            // pixels in a line sit width apart. It writes back into pixels, ready for the next
            // pass.
            blurLines(rowsDone, pixels, width, height, 1, width, radius);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Sets each pixel of each line to the average of the window of radius pixels on either side,
     * the end pixels standing in for those past the ends. Lines start lineStep apart and their
     * pixels lie step apart.
     */
    private static void blurLines(int[] from, int[] to, int lines, int length, int lineStep, int step,
                                  int radius) {
        // A radius of 2 gives a window of 5 pixels: the centre pixel plus 2 on each side.
        int window = 2 * radius + 1;
        int[] sums = new int[4];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            // Each line starts from zero sums, so nothing from the previous line carries over.
            Arrays.fill(sums, 0);
            // This primes the window for position 0. For example, with radius 2 on a channel whose
            // line reads 10, 20, 40, indices -2..2 clamp to 0,0,0,1,2. The sum is 10+10+10+20+40 =
            // 90, so the output is 90/5 = 18.
            for (int i = -radius; i <= radius; i++)
                add(sums, from[start + clamp(i, length) * step], 1);
            for (int i = 0; i < length; i++) {
                int pixel = 0;
                for (int channel = 0; channel < 4; channel++)
                    pixel |= sums[channel] / window << (8 * channel);
                to[start + i * step] = pixel;
                // These two calls slide the window one step to the right: they add the pixel that
                // enters at i+radius+1 and take away the one that leaves at i-radius.
                add(sums, from[start + clamp(i + radius + 1, length) * step], 1);
                add(sums, from[start + clamp(i - radius, length) * step], -1);
            }
        }
    }

    /** Adds (sign 1) or takes away (sign -1) the pixel's four channels to the sums. */
    private static void add(int[] sums, int pixel, int sign) {
        // Channel 0 is the lowest byte and channel 3 the highest (alpha in ARGB ints). The
        // unsigned shift keeps the alpha byte from turning negative.
        for (int channel = 0; channel < 4; channel++)
            sums[channel] += sign * (pixel >>> (8 * channel) & 0xff);
    }

    /**
     * Clamps an index into [0, length-1], so with length 5, -2 becomes 0 and 7 becomes 4. Edge
     * pixels therefore count more than once near the ends.
     */
    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
