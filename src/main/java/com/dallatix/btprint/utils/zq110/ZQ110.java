/*
 * Turns an Android Bitmap into one byte array of printer commands. printBitmap settles the print
 * width and has BitmapManager convert the pixels to raster data. printRasterBitImage then prefixes
 * an alignment command and splits the rows into GS v 0 blocks of at most 1662 rows. Nothing is
 * sent here; the caller writes the returned array out, and the static flag D is the only shared
 * state.
 */
package com.dallatix.btprint.utils.zq110;

import android.graphics.Bitmap;
import android.util.Log;

import com.zebra.zq110.print.BitmapManager;

import java.nio.ByteBuffer;

/**
 * Define ZQ110 print commands
 *
 */
public class ZQ110 {

    // Debugging
    public static final String TAG = "ZQ110";
    /**
     * Public and not final, so any caller can switch off the Log.i trace in printBitmap at run
     * time.
     */
    public static boolean D = true;

    public static final int BITMAP_WIDTH_NONE = 0; // use the bitmap's own width
    public static final int BITMAP_WIDTH_FULL = -1; // full 384 dots

    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    /**
     * Returns null when bitmap is null or when conversion throws. Width 0, or any negative other
     * than -1, means the bitmap's own width, and every width is capped at 384, e.g. a 500-pixel
     * bitmap with width 0 prints 384 wide.
     */
    public static byte[] printBitmap(Bitmap bitmap, int alignment, int width, int offset) {
        if (D) Log.i(TAG, "++ printBitmap(" + bitmap + ", " + alignment + ", " + width + ", " + offset + ") ++");
        if (bitmap == null) {
            return null;
        }

        byte[] command = null;

        // Width
        if (width == BITMAP_WIDTH_FULL) {
            width = 384;
        } else if (width == BITMAP_WIDTH_NONE || width < 0) {
            width = bitmap.getWidth();
        }
        width = width > 384 ? 384 : width;

        byte[] data;
        try {
            data = BitmapManager.bitmap2printerData(bitmap, width, offset, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        }

        // Height
        int height = BitmapManager.getBitmapHeight(bitmap, width);

        command = printRasterBitImage(data, width, height, alignment);

        return command;
    }

    private static byte[] printRasterBitImage(byte[] data, int printWidth, int height, int alignment) {
        final int bytesWidth = BitmapManager.bytesOfWidth(printWidth);
        final int maxPrintHeight = 1662;

        // The image is sent in blocks of at most 1662 rows each
        int blocks = Math.max(1, (height + maxPrintHeight - 1) / maxPrintHeight);

        // Every alignment array is three bytes long, so ALIGNMENT_LEFT.length sizes the buffer for
        // any of them. The 2 * 2 covers the four size bytes of each block.
        ByteBuffer bb = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length + blocks * (Command.RASTER_BIT_IMAGE_NORMAL.length + 2 * 2) + height * bytesWidth);

        switch (alignment) {
            case ALIGNMENT_LEFT:
                bb.put(Command.ALIGNMENT_LEFT);
                break;
            case ALIGNMENT_CENTER:
                bb.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                bb.put(Command.ALIGNMENT_RIGHT);
                break;
        }

        int y = 0;
        do {
            // Example: height 4000 gives three blocks of 1662, 1662 and 676 rows.
            int printHeight = height - y > maxPrintHeight ? maxPrintHeight : height - y;

            int imgSize = printHeight * bytesWidth;
            byte[] imgBuffer = new byte[imgSize];

            // Throws ArrayIndexOutOfBoundsException if data holds fewer than height * bytesWidth
            // bytes.
            System.arraycopy(data, y * bytesWidth, imgBuffer, 0, imgSize);

            bb.put(Command.RASTER_BIT_IMAGE_NORMAL);
            // The width in bytes and the block height go out low byte first, e.g. 1662 rows become
            // 0x7E, 0x06.
            bb.put((byte) (bytesWidth % 256));
            bb.put((byte) (bytesWidth / 256));
            bb.put((byte) (printHeight % 256));
            bb.put((byte) (printHeight / 256));
            bb.put(imgBuffer);

            y += maxPrintHeight;
        } while (y < height);

        return bb.array();
    }
}
