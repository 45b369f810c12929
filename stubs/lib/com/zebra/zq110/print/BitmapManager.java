// Stand-in for the printer vendor's com.zebra.zq110.print.BitmapManager (its SDK is not served by any registry).
// Turns a bitmap into the 1-bit raster rows of the ESC/POS "GS v 0" command.
package com.zebra.zq110.print;

import android.graphics.Bitmap;

public class BitmapManager {

    public static int bytesOfWidth(int width) {
        return (width + 7) / 8;
    }

    /** Rows after scaling the bitmap down to width; a narrower bitmap keeps its size. */
    public static int getBitmapHeight(Bitmap bmp, int width) {
        return bmp.getWidth() <= width ? bmp.getHeight() : Math.round((float) bmp.getHeight() * width / bmp.getWidth());
    }

    /**
     * Raster of the bitmap at the given width, row by row, leftmost pixel in the highest bit, 1 for
     * black. A pixel is black when one of R, G, B lies at or below the level (0..100 % of 255).
     */
    public static byte[] bitmap2printerData(Bitmap bmp, int width, int level, int mode) {
        int height = getBitmapHeight(bmp, width);
        Bitmap scaled = bmp.getWidth() <= width ? bmp : Bitmap.createScaledBitmap(bmp, width, height, true);
        int w = scaled.getWidth();
        int rowBytes = bytesOfWidth(width);
        int threshold = level * 255 / 100;
        int[] pixels = new int[w * height];
        scaled.getPixels(pixels, 0, w, 0, 0, w, height);
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                boolean white = (p >> 16 & 0xFF) > threshold && (p >> 8 & 0xFF) > threshold && (p & 0xFF) > threshold;
                if (!white) data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }
}
