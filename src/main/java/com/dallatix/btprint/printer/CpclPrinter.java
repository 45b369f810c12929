/*
 * Turns the bitmap held by Printer into one CPCL label. Each row is packed into 1-bit bytes and
 * sent as a single CG graphic, and the label length adds a bottom margin converted from
 * millimetres by mm2px. The text goes to writeToStream, and getMaxPacketSize tells the sender how
 * to split it, with 0 meaning no split.
 */
package com.dallatix.btprint.printer;

/**
 * Any CPCL printer at 203 dpi: the page is one CG graphic, with a margin below it.
 */
public class CpclPrinter extends Printer {
    private final String productName;
    private final int bottomMarginMm;
    private final int maxPacketSize;

    public CpclPrinter(String productName, int printerHeadWidth, int bottomMarginMm) {
        this(productName, printerHeadWidth, bottomMarginMm, 0);
    }

    public CpclPrinter(String productName, int printerHeadWidth, int bottomMarginMm, int maxPacketSize) {
        super(printerHeadWidth);
        this.dpi = 203;
        this.productName = productName;
        this.bottomMarginMm = bottomMarginMm;
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    protected void convertBitmapToByteData() {
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        // Bytes per row come from the head width, not the bitmap width: a 384-dot head gives 48
        // bytes, and columns beyond the bitmap print white.
        final int rowBytes = printerHeadWidth / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        StringBuilder data = new StringBuilder(rowBytes * height);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    int pixel = x < width ? pixels[y * width + x] & 0xFFFFFF : 0xFFFFFF;
                    // dark (R+G+B below 384) prints, leftmost pixel in the highest bit
                    if ((pixel & 0xFF) + (pixel >> 8 & 0xFF) + (pixel >> 16 & 0xFF) < 384) value |= 0x80 >> bit;
                }
                // One char per byte, holding values 0 to 255, so the graphic data sits inside the
                // command text.
                data.append((char) value);
            }
        }
        // Label length is the image rows plus the margin in pixels; the CG arguments are bytes per
        // row, rows, and x and y offset 0.
        writeToStream("! 0 200 200 " + (height + mm2px(bottomMarginMm)) + " 1\r\n"
                + "CG " + rowBytes + " " + height + " 0 0 " + data + "\r\n"
                + "PRINT\r\n");
    }

    @Override
    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    @Override
    public String getProductName() {
        return productName;
    }
}
