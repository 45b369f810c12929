/*
 * Encodes the page bitmap as a text job made of a header line, one CG line holding the packed
 * image, and PRINT. With 203 dpi, a 72 mm printer width and 50 mm paper, setPaper gives
 * printerHeadWidth = nearestByte(mm2px(50)) = 400 dots. Text is inset by mm2px(2) = 16 dots. Each
 * row is packed to one bit per dot, set when the RGB sum is below 384, into chars 0 to 255, which
 * writeToStream(String) emits as single bytes.
 */
package com.dallatix.btprint.printer;

public class ZebraZQ510 extends Printer {
    public ZebraZQ510() {
        super(203, 72, 50);
    }

    @Override
    public int getXOffset() {
        return mm2px(2);
    }

    @Override
    protected void convertBitmapToByteData() {
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        final StringBuilder builder = new StringBuilder();
        int[] mPixel = new int[width * height];
        bitmap.getPixels(mPixel, 0, width, 0, 0, width, height);

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j += 8) {
                int index = i * width + j;
                // Columns at or past printerHeadWidth are dropped, so a wider bitmap set through
                // setBitmap is cut to 400 dots, which is 50 bytes per row.
                if (j >= printerHeadWidth) break;
                final int pixel0 = (j + 0 < width) ? mPixel[index + 0] & 0xFFFFFF : 0xFFFFFF;
                final int pixel1 = (j + 1 < width) ? mPixel[index + 1] & 0xFFFFFF : 0xFFFFFF;
                final int pixel2 = (j + 2 < width) ? mPixel[index + 2] & 0xFFFFFF : 0xFFFFFF;
                final int pixel3 = (j + 3 < width) ? mPixel[index + 3] & 0xFFFFFF : 0xFFFFFF;
                final int pixel4 = (j + 4 < width) ? mPixel[index + 4] & 0xFFFFFF : 0xFFFFFF;
                final int pixel5 = (j + 5 < width) ? mPixel[index + 5] & 0xFFFFFF : 0xFFFFFF;
                final int pixel6 = (j + 6 < width) ? mPixel[index + 6] & 0xFFFFFF : 0xFFFFFF;
                final int pixel7 = (j + 7 < width) ? mPixel[index + 7] & 0xFFFFFF : 0xFFFFFF;
                byte pixelValue = 0;
                pixelValue |= (pixel0 & 0xFF) + (pixel0 >> 8 & 0xFF) + (pixel0 >> 16 & 0xFF) < 384 ? 0x80 : 0;
                pixelValue |= (pixel1 & 0xFF) + (pixel1 >> 8 & 0xFF) + (pixel1 >> 16 & 0xFF) < 384 ? 0x40 : 0;
                pixelValue |= (pixel2 & 0xFF) + (pixel2 >> 8 & 0xFF) + (pixel2 >> 16 & 0xFF) < 384 ? 0x20 : 0;
                pixelValue |= (pixel3 & 0xFF) + (pixel3 >> 8 & 0xFF) + (pixel3 >> 16 & 0xFF) < 384 ? 0x10 : 0;
                pixelValue |= (pixel4 & 0xFF) + (pixel4 >> 8 & 0xFF) + (pixel4 >> 16 & 0xFF) < 384 ? 0x08 : 0;
                pixelValue |= (pixel5 & 0xFF) + (pixel5 >> 8 & 0xFF) + (pixel5 >> 16 & 0xFF) < 384 ? 0x04 : 0;
                pixelValue |= (pixel6 & 0xFF) + (pixel6 >> 8 & 0xFF) + (pixel6 >> 16 & 0xFF) < 384 ? 0x02 : 0;
                pixelValue |= (pixel7 & 0xFF) + (pixel7 >> 8 & 0xFF) + (pixel7 >> 16 & 0xFF) < 384 ? 0x01 : 0;
                // Masking with 0xFF keeps the char in 0 to 255, so it maps back to exactly one
                // byte.
                builder.append((char)(pixelValue & 0xFF));
            }
        }
        final String data = builder.toString();

        final int bottomLineMargin = 6;
        // (72 - 50) / 2 = 11 mm, and mm2px(11) = 88 dots becomes the first header field.
        final float leftMargin = (float)(printerWidth - paperWidth) / 2.0f;
        // The label height adds mm2px(6) = 48 dots below the image. CG is given the number of
        // bytes actually written per row.
        writeToStream("! " + mm2px((int)Math.floor(leftMargin)) + " 200 200 " + (height + mm2px(bottomLineMargin)) + " 1\r\n" +
                "CG " + ((Math.min(width, printerHeadWidth) + 7) / 8) + " " + height + " 0 0 " + data + "\r\n" +
                "PRINT\r\n");
    }

    @Override
    public String getProductName() {
        return "zebrazq510";
    }
}
