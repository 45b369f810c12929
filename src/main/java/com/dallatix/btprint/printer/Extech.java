/*
 * Turns the drawn page bitmap into bytes for a 384-dot head: each pixel row is packed to one bit
 * per dot, run-length compressed, and written after a three-part row prefix.
 * Printer.getDocumentData writes getPrintHeader, then calls convertBitmapToByteData, then writes
 * getPrintFooter, so the header and footer wrap all rows in one buffer. getGraphicData and
 * compressGraphic only return arrays; the row loop alone writes to the shared stream.
 */
package com.dallatix.btprint.printer;

import com.dallatix.btprint.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Extech extends Printer {
    public Extech() {
        super(384);
    }
    @Override
    protected void convertBitmapToByteData() {
        // Pixels are read row-major with stride width, so row i starts at i * width; width equals
        // printerHeadWidth unless setBitmap replaced the bitmap.
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        int[] mPixel = new int[width * height];
        bitmap.getPixels(mPixel, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            // Each row is packed to printerHeadWidth dots, which is 384 here and gives 48 bytes.
            byte[] graphicData = getGraphicData(mPixel, width, i, 0, printerHeadWidth);
            // Each row goes out in this order: ESC 'v', the byte 1, the low byte of
            // printerHeadWidth, then the compressed data.
            writeToStream("\u001Bv");
            writeToStream((byte)1);
            writeToStream((byte)printerHeadWidth);
            byte[] compressData = compressGraphic(graphicData);
            writeToStream(compressData);
        }
    }
    // Packs one line into 1 bit per pixel; dark pixels (sum of RGB below 384) become set bits.
    private static byte[] getGraphicData(int[] pixels, int width, int line, int left, int count) {
        byte[] graphicData = new byte[(count + 7) / 8];
        for (int x = left; x < left + count; x += 8) {
            int index = line * width + x;
            // Columns at or past width read as white, so a narrow bitmap never reads pixels from
            // the next row.
            final int pixel0 = (x + 0 < width) ? pixels[index + 0] & 0xFFFFFF : 0xFFFFFF;
            final int pixel1 = (x + 1 < width) ? pixels[index + 1] & 0xFFFFFF : 0xFFFFFF;
            final int pixel2 = (x + 2 < width) ? pixels[index + 2] & 0xFFFFFF : 0xFFFFFF;
            final int pixel3 = (x + 3 < width) ? pixels[index + 3] & 0xFFFFFF : 0xFFFFFF;
            final int pixel4 = (x + 4 < width) ? pixels[index + 4] & 0xFFFFFF : 0xFFFFFF;
            final int pixel5 = (x + 5 < width) ? pixels[index + 5] & 0xFFFFFF : 0xFFFFFF;
            final int pixel6 = (x + 6 < width) ? pixels[index + 6] & 0xFFFFFF : 0xFFFFFF;
            final int pixel7 = (x + 7 < width) ? pixels[index + 7] & 0xFFFFFF : 0xFFFFFF;
            byte pixelValue = 0;
            // Example: grey 0x808080 sums to 128 * 3 = 384, which is not below 384, so it stays
            // blank; 0x7F7F7F sums to 381 and sets the bit.
            pixelValue |= (pixel0 & 0xFF) + (pixel0 >> 8 & 0xFF) + (pixel0 >> 16 & 0xFF) < 384 ? 0x80 : 0;
            pixelValue |= (pixel1 & 0xFF) + (pixel1 >> 8 & 0xFF) + (pixel1 >> 16 & 0xFF) < 384 ? 0x40 : 0;
            pixelValue |= (pixel2 & 0xFF) + (pixel2 >> 8 & 0xFF) + (pixel2 >> 16 & 0xFF) < 384 ? 0x20 : 0;
            pixelValue |= (pixel3 & 0xFF) + (pixel3 >> 8 & 0xFF) + (pixel3 >> 16 & 0xFF) < 384 ? 0x10 : 0;
            pixelValue |= (pixel4 & 0xFF) + (pixel4 >> 8 & 0xFF) + (pixel4 >> 16 & 0xFF) < 384 ? 0x08 : 0;
            pixelValue |= (pixel5 & 0xFF) + (pixel5 >> 8 & 0xFF) + (pixel5 >> 16 & 0xFF) < 384 ? 0x04 : 0;
            pixelValue |= (pixel6 & 0xFF) + (pixel6 >> 8 & 0xFF) + (pixel6 >> 16 & 0xFF) < 384 ? 0x02 : 0;
            pixelValue |= (pixel7 & 0xFF) + (pixel7 >> 8 & 0xFF) + (pixel7 >> 16 & 0xFF) < 384 ? 0x01 : 0;

            // With left 0, x >> 3 is x / 8, so columns 8 to 15 fill byte 1.
            graphicData[x >> 3] = pixelValue;
        }
        return graphicData;
    }
    // Run-length encoding: literal blocks as (size - 1, bytes...), runs as (257 - count, byte).
    private byte[] compressGraphic(byte[] monoPixels) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
        List<Byte> data = new ArrayList<>();
        for (int i = 0; i < monoPixels.length; i++) {
            int counter = 1;
            // i ends on the run's last byte, so the for loop resumes just after the run.
            while (i + 1 < monoPixels.length && monoPixels[i] == monoPixels[i + 1] && counter <= 128) {
                counter += 1;
                i += 1;
            }

            if (counter == 1) {
                data.add(monoPixels[i]);
            }

            // Pending literals are flushed before a run so the output keeps input order. Example:
            // A B C C C gives 1 A B, then 257 - 3 = 254 and C.
            if ((counter > 1 || data.size() >= 128) && data.size() > 0) {
                Utils.addToDoc(baos, (byte)(data.size() - 1));
                for (byte b : data) {
                    Utils.addToDoc(baos, b);
                }
                data.clear();
            }

            if (counter > 1) {
                int lineCount = 257 - counter;
                Utils.addToDoc(baos, (byte)lineCount);
                Utils.addToDoc(baos, monoPixels[i]);
            }
        }

        // Literals left at the end of the line form the last block.
        if (data.size() > 0) {
            Utils.addToDoc(baos, (byte)(data.size() - 1));
            for (byte b : data) {
                Utils.addToDoc(baos, b);
            }
        }

        return baos.toByteArray();
    }

    @Override
    protected String getPrintFooter() {
        // Written once after all rows: ESC followed by four CRLF pairs.
        return "\u001b" + CRLF + CRLF + CRLF + CRLF;
    }

    @Override
    protected String getPrintHeader() {
        // Written once, before the first row.
        return "\u001bEO";
    }

    @Override
    public String getProductName() {
        return "extech";
    }
}
