/*
 * Builds print data for a 384-dot head by surrounding the bitmap bytes from ZQ110.printBitmap with
 * fixed command byte arrays. The order is model query, the three track sentinel commands, the
 * image, the manufacturer query, then DISABLE_ASB. The 50-dot bottom padding feeds the canvas
 * sizing in drawString. The 512-byte packet size and 8000 ms wait replace the base class's 0 and
 * 5000.
 */
package com.dallatix.btprint.printer;

import com.dallatix.btprint.utils.zq110.ZQ110;

public class ZebraZQ110 extends Printer {

    public static final boolean D = true;
    private static final String TAG = "ZebraZQ110";
    /**
     * Because this constant is true, every guarded write below runs.
     */
    public static final boolean ADD_COMMANDS = true;

    public ZebraZQ110() {
        super(384);
    }

    @Override
    protected void convertBitmapToByteData() {
        // Passed to printBitmap with the arguments 1 and 0.
        final int bottomLineMargin = 50;
        if (ADD_COMMANDS)
            writeToStream(Command.PRINTER_ID_PRINTER_MODEL);
        if (ADD_COMMANDS) {
            writeToStream(Command.SENTINEL_CHARACTER_TRACK1);
            writeToStream(Command.SENTINEL_CHARACTER_TRACK2);
            writeToStream(Command.SENTINEL_CHARACTER_TRACK3);
        }
        writeToStream(ZQ110.printBitmap(bitmap, 1, 0, bottomLineMargin));
        if (ADD_COMMANDS)
            writeToStream(Command.PRINTER_ID_MANUFACTURER);
        if (ADD_COMMANDS)
            writeToStream(Command.DISABLE_ASB);

    }

    @Override
    protected int getBottomPadding() {
        return 50;
    }

    @Override
    public int getMaxPacketSize() {
        return 512;
    }

    @Override
    public String getProductName() {
        return "zebrazq110";
    }

    @Override
    public int getWaitTime() {
        return 8000;
    }

    /**
     * Byte arrays that convertBitmapToByteData writes to the stream exactly as they are.
     */
    private static class Command {

        public static final byte[] ENABLE_ASB = new byte[]{29, 'a', 1};
        public static final byte[] DISABLE_ASB = new byte[]{29, 'a', 0};

        public static final byte[] SENTINEL_CHARACTER_TRACK1 = new byte[]{0x08, 'M', 'S', 0x02, 0x00, '4', '1'};
        public static final byte[] SENTINEL_CHARACTER_TRACK2 = new byte[]{0x08, 'M', 'S', 0x02, 0x00, '4', '2'};
        public static final byte[] SENTINEL_CHARACTER_TRACK3 = new byte[]{0x08, 'M', 'S', 0x02, 0x00, '4', '3'};

        public static final byte[] LINE_FEED = new byte[]{'\n'};
        public static final byte[] FORM_FEED = new byte[]{0x0C};
        public static final byte[] PRINTER_ID_MODEL_ID = new byte[]{29, 'I', 1};
        public static final byte[] PRINTER_ID_TYPE_ID = new byte[]{29, 'I', 2};
        public static final byte[] PRINTER_ID_FEATURE_ID = new byte[]{29, 'I', 3};
        public static final byte[] PRINTER_ID_FIRMWARE_VERSION = new byte[]{29, 'I', 'A'};
        public static final byte[] PRINTER_ID_MANUFACTURER = new byte[]{29, 'I', 'B'};
        public static final byte[] PRINTER_ID_PRINTER_MODEL = new byte[]{29, 'I', 'C'};
        public static final byte[] PRINTER_ID_CODE_PAGE = new byte[]{29, 'I', 'E'};
        public static final byte[] PRINTER_ID_PRODUCT_SERIAL = new byte[]{29, 'I', 'D'};

    }
}
