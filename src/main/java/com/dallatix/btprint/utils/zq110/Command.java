/*
 * Collects the printer's command byte sequences as static byte arrays, along with single-byte
 * parameter and status values that are either appended to those arrays or compared against bytes
 * read back. Complete commands carry every byte. Open-ended ones such as PRINT_MODE,
 * CHARACTER_CODE_PAGE, CHARACTER_SIZE or BAR_CODE_HEIGHT stop at the command code and expect the
 * caller to append the parameter. The ...STORE arrays hold only the GS ( k prefix, so the two
 * length bytes, then the matching ...STORE_PARAMETER and then the data must follow them in that
 * order. The arrays are public and handed out by reference, so writing into one changes it for
 * every later user.
 */
package com.dallatix.btprint.utils.zq110;

/**
 * Define ZQ110 print commands
 *
 */
public final class Command {

    // Command for real-time status transmission

    /**
     * DLE EOT 2
     */
    public static final byte[] REAL_TIME_OFF_LINE_STATUS = {0x10, 0x04, 0x02};

    /**
     * DLE EOT 4
     */
    public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = {0x10, 0x04, 0x04};

    // ASB (Automatic Status Back) RAM sector

    public static final byte ASB_FIXED = 0x0F;
    /**
     * Bits 0x01 to 0x08 all fall inside ASB_FIXED (0x0F), and ASB_OFF_LINE is the highest of them,
     * so a status byte masked with ASB_FIXED keeps this bit.
     */
    public static final byte ASB_OFF_LINE = 0x08;
    /**
     * Two bits, 0x04 | 0x08, so (status & ASB_NO_PAPER) != 0 is also true for a byte holding only
     * the ASB_OFF_LINE bit, e.g. status 0x08; requiring both bits takes (status & ASB_NO_PAPER) ==
     * ASB_NO_PAPER.
     */
    public static final byte ASB_NO_PAPER = 0x0C;
    /**
     * Shares the value 0x20 with ASB_UNRECOVERABLE_ERROR, so the bit alone cannot tell the two
     * apart; code comparing against either must already know which status byte it holds.
     */
    public static final byte ASB_COVER_OPEN = 0x20;
    /**
     * Same value, 0x40, as ASB_AUTOMATICALLY_RECOVERABLE_ERROR below, with the same caveat as the
     * 0x20 pair.
     */
    public static final byte ASB_PAPER_FED = 0x40;
    public static final byte ASB_AUTOMATICALLY_RECOVERABLE_ERROR = 0x40;
    public static final byte ASB_UNRECOVERABLE_ERROR = 0x20;

    // Command

    /**
     * HT
     */
    public static final byte[] HORIZONTAL_TAB = {0x09};

    /**
     * LF
     */
    public static final byte[] LINE_FEED = {0x0A};

    /**
     * FF
     */
    public static final byte[] FORM_FEED = {0x0C};

    /**
     * CR
     */
    public static final byte[] CCARRIAGE_RETURN = {0x0D};

    /**
     * CAN
     */
    public static final byte[] CANCEL = {0x18};

    /**
     * ESC FF
     */
    public static final byte[] PRINT_IN_PAGE_MODE = {0x1B, 0x0C};

    /**
     * ESC !
     */
    public static final byte[] PRINT_MODE = {0x1B, 0x21};

    /**
     * ESC $
     */
    public static final byte[] ABSOLUTE_POSITION = {0x1B, 0x24};

    /**
     * ESC *
     */
    public static final byte[] SPECIFY_BIT_IMAGE_8DOT_SINGLE_DENSITY = {0x1B, 0x2A, 0x00};

    /**
     * ESC *
     */
    public static final byte[] SPECIFY_BIT_IMAGE_8DOT_DOUBLE_DENSITY = {0x1B, 0x2A, 0x01};

    /**
     * ESC *
     */
    public static final byte[] SPECIFY_BIT_IMAGE_24DOT_SINGLE_DENSITY = {0x1B, 0x2A, 0x20};

    /**
     * ESC *
     */
    public static final byte[] SPECIFY_BIT_IMAGE_24DOT_DOUBLE_DENSITY = {0x1B, 0x2A, 0x21};

    /**
     * ESC J
     */
    public static final byte[] PRINT_AND_FEED = {0x1B, 0x4A};

    /**
     * ESC -
     */
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x30};

    /**
     * ESC -
     */
    public static final byte[] UNDERLINE_1DOT_THICK = {0x1B, 0x2D, 0x31};

    /**
     * ESC -
     */
    public static final byte[] UNDERLINE_2DOT_THICK = {0x1B, 0x2D, 0x32};

    /**
     * ESC E
     */
    public static final byte[] EMPHASIZED_OFF = {0x1B, 0x45, 0x00};

    /**
     * ESC E
     */
    public static final byte[] EMPHASIZED_ON = {0x1B, 0x45, 0x01};

    /**
     * GS B
     */
    public static final byte[] REVERSE_OFF = {0x1D, 0x42, 0x00};

    /**
     * GS B
     */
    public static final byte[] REVERSE_ON = {0x1D, 0x42, 0x01};

    /**
     * BS M
     */
    public static final byte[] DEVICE_FONT_A = {0x08, 0x4D, 0x00, 0x41};

    /**
     * BS M
     */
    public static final byte[] DEVICE_FONT_B = {0x08, 0x4D, 0x00, 0x42};

    /**
     * BS M
     */
    public static final byte[] DEVICE_FONT_C = {0x08, 0x4D, 0x00, 0x43};

    /**
     * ESC @
     */
    public static final byte[] INITIALIZATION = {0x1B, 0x40};

    /**
     * ESC L
     */
    public static final byte[] PAGE_MODE = {0x1B, 0x4C};

    /**
     * ESC S
     */
    public static final byte[] STANDARD_MODE = {0x1B, 0x53};

    /**
     * ESC T
     */
    public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = {0x1B, 0x54, 0x00};

    /**
     * ESC T
     */
    public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = {0x1B, 0x54, 0x01};

    /**
     * ESC T
     */
    public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = {0x1B, 0x54, 0x02};

    /**
     * ESC T
     */
    public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = {0x1B, 0x54, 0x03};

    /**
     * ESC W
     */
    public static final byte[] PRINT_AREA = {0x1B, 0x57};

    /**
     * ESC \
     */
    public static final byte[] RELATIVE_PRINT_POSITION = {0x1B, 0x5C, 0x00, 0x00};

    /**
     * GS $
     */
    public static final byte[] ABSOLUTE_VERTICAL_POSITION = {0x1D, 0x24};

    /**
     * ESC M B
     */
    public static final byte[] MSR_SET_123TRACK_READER_MODE = {0x1B, 0x4D, 0x42};

    /**
     * ESC M c
     */
    public static final byte[] MSR_CANCEL_READER_MODE = {0x1B, 0x4D, 0x63};

    /**
     * ESC M I
     */
    public static final byte[] MSR_SETTING_VALUE = {0x1B, 0x4D, 0x49};

    /**
     * ESC R
     */
    public static final byte[] INTERNATIONAL_CHARACTER_SET = {0x1B, 0x52, 0x00};
    /**
     * Parameter values for ESC R. INTERNATIONAL_CHARACTER_SET above already ends in 0x00, the USA
     * value, so choosing another set means sending 0x1B, 0x52 followed by one of these bytes in
     * place of that last zero, e.g. 0x1B, 0x52, 0x02 for Germany.
     */
    public static final byte INTERNATIONAL_CHARACTER_SET_USA = 0x00;
    public static final byte INTERNATIONAL_CHARACTER_SET_FRANCE = 0x01;
    public static final byte INTERNATIONAL_CHARACTER_SET_GERMANY = 0x02;
    public static final byte INTERNATIONAL_CHARACTER_SET_UK = 0x03;
    public static final byte INTERNATIONAL_CHARACTER_SET_DENMARK1 = 0x04;
    public static final byte INTERNATIONAL_CHARACTER_SET_SWEDEN = 0x05;
    public static final byte INTERNATIONAL_CHARACTER_SET_ITALY = 0x06;
    public static final byte INTERNATIONAL_CHARACTER_SET_SPAIN1 = 0x07;
    /**
     * No constant uses 0x08; the numbering jumps from SPAIN1 (0x07) to NORWAY (0x09).
     */
    public static final byte INTERNATIONAL_CHARACTER_SET_NORWAY = 0x09;
    public static final byte INTERNATIONAL_CHARACTER_SET_DENMARK2 = 0x0A;
    public static final byte INTERNATIONAL_CHARACTER_SET_SPAIN2 = 0x0B;
    public static final byte INTERNATIONAL_CHARACTER_SET_LATIN_AMERICA = 0x0C;
    public static final byte INTERNATIONAL_CHARACTER_SET_KOREA = 0x0D;

    /**
     * ESC a
     */
    public static final byte[] ALIGNMENT_LEFT = {0x1B, 0x61, 0x00};

    /**
     * ESC a
     */
    public static final byte[] ALIGNMENT_CENTER = {0x1B, 0x61, 0x01};

    /**
     * ESC a
     */
    public static final byte[] ALIGNMENT_RIGHT = {0x1B, 0x61, 0x02};

    /**
     * ESC d
     */
    public static final byte[] FEED_N = {0x1B, 0x64, 0x00};

    /**
     * ESC t
     */
    public static final byte[] CHARACTER_CODE_PAGE = {0x1B, 0x74};
    /**
     * Parameter byte sent right after CHARACTER_CODE_PAGE (ESC t), which carries no parameter of
     * its own; e.g. 0x1B, 0x74, 0x10 selects CP_1252_LATIN1.
     */
    public static final byte CP_437_USA = 0x0;
    public static final byte CP_KATAKANA = 0x1;
    public static final byte CP_850_MULTILINGUAL = 0x2;
    public static final byte CP_860_PORTUGUESE = 0x3;
    public static final byte CP_863_CANADIAN_FRENCH = 0x4;
    public static final byte CP_865_NORDIC = 0x5;
    /**
     * The values are not contiguous: 0x06 to 0x0F, 0x14, 0x20 and 0x2B to 0x2E have no constant
     * here, and nothing lies between 0x30 and 0xFF.
     */
    public static final byte CP_1252_LATIN1 = 0x10;
    public static final byte CP_866_CYRILLIC2 = 0x11;
    public static final byte CP_852_LATIN2 = 0x12;
    public static final byte CP_858_EURO = 0x13;
    public static final byte CP_862_HEBREW_DOS_CODE = 0x15;
    public static final byte CP_864_ARABIC = 0x16;
    public static final byte CP_THAI42 = 0x17;
    public static final byte CP_1253_GREEK = 0x18;
    public static final byte CP_1254_TURKISH = 0x19;
    public static final byte CP_1257_BALTIC = 0x1A;
    public static final byte CP_FARSI = 0x1B;
    public static final byte CP_1251_CYRILLIC = 0x1C;
    public static final byte CP_737_GREEK = 0x1D;
    public static final byte CP_775_BALTIC = 0x1E;
    public static final byte CP_THAI14 = 0x1F;
    public static final byte CP_1255_HEBREW_NEW_CODE = 0x21;
    public static final byte CP_THAI11 = 0x22;
    public static final byte CP_THAI18 = 0x23;
    public static final byte CP_855_CYRILLIC = 0x24;
    public static final byte CP_857_TURKISH = 0x25;
    public static final byte CP_928_GREEK = 0x26;
    public static final byte CP_THAI16 = 0x27;
    public static final byte CP_1256_ARABIC = 0x28;
    public static final byte CP_1258_VIETNAM = 0x29;
    public static final byte CP_KHMER_CAMBODIA = 0x2A;
    public static final byte CP_1250_CZECH = 0x2F;
    public static final byte CP_LATIN9 = 0x30;
    /**
     * The cast is required because 0xFF is 255, above the byte maximum of 127; the stored value is
     * -1, so comparing it with an int in the range 0 to 255, such as one returned by
     * InputStream.read, needs & 0xFF on the byte first.
     */
    public static final byte USER_CODE_PAGE = (byte) 0xFF;

    /**
     * ESC {
     */
    public static final byte[] UPSIDE_DOWN_OFF = {0x1B, 0x7B, 0x00};

    /**
     * ESC {
     */
    public static final byte[] UPSIDE_DOWN_ON = {0x1B, 0x7B, 0x01};

    /**
     * FS &
     */
    public static final byte[] KANJI_CHATACTER_ON = {0x1C, 0x26};

    /**
     * FS .
     */
    public static final byte[] KANJI_CHATACTER_OFF = {0x1C, 0x2E};

    /**
     * GS !
     */
    public static final byte[] CHARACTER_SIZE = {0x1D, 0x21};
    /**
     * The horizontal factor n sits in the high nibble as (n - 1) << 4 and the vertical factor in
     * the low nibble as n - 1. OR one of each into the byte that follows CHARACTER_SIZE (GS !),
     * e.g. HORIZONTAL_2TIMES | VERTICCAL_3TIMES = 0x10 | 0x02 = 0x12.
     */
    public static final byte HORIZONTAL_1TIME = 0x00;
    /**
     * Alone, 0x10 doubles the horizontal factor and leaves the vertical factor at 1, because its
     * low nibble is zero.
     */
    public static final byte HORIZONTAL_2TIMES = 0x10;
    public static final byte HORIZONTAL_3TIMES = 0x20;
    public static final byte HORIZONTAL_4TIMES = 0x30;
    public static final byte HORIZONTAL_5TIMES = 0x40;
    public static final byte HORIZONTAL_6TIMES = 0x50;
    public static final byte HORIZONTAL_7TIMES = 0x60;
    /**
     * 0x70 is the largest horizontal value: 8 times is (8 - 1) << 4.
     */
    public static final byte HORIZONTAL_8TIMES = 0x70;
    /**
     * VERTICCAL_1TIME and HORIZONTAL_1TIME are both 0x00, so OR-ing with either leaves the other
     * factor unchanged, and a plain 0x00 means 1 by 1.
     */
    public static final byte VERTICCAL_1TIME = 0x00;
    public static final byte VERTICCAL_2TIMES = 0x01;
    public static final byte VERTICCAL_3TIMES = 0x02;
    public static final byte VERTICCAL_4TIMES = 0x03;
    public static final byte VERTICCAL_5TIMES = 0x04;
    public static final byte VERTICCAL_6TIMES = 0x05;
    public static final byte VERTICCAL_7TIMES = 0x06;
    /**
     * 0x07 is the largest vertical value, so the low nibble never spills into the horizontal bits;
     * the biggest combined byte is 0x70 | 0x07 = 0x77.
     */
    public static final byte VERTICCAL_8TIMES = 0x07;

    /**
     * GS ( A
     */
    public static final byte[] SELF_TEST = {0x1D, 0x28, 0x41, 0x02, 0x00, 0x01, 0x02};

    /**
     * GS ( F
     */
    public static final byte[] ADJUSTMENT_STARTING_POSITION = {0x1D, 0x28, 0x46, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};

    /**
     * GS ( F
     */
    public static final byte[] ADJUSTMENT_CUTTING_POSITION = {0x1D, 0x28, 0x46, 0x04, 0x00, 0x02, 0x00, 0x00, 0x00};

    /**
     * GS ( F
     */
    public static final byte[] BLACK_MARK_PAPER_FORMAT = {0x1D, 0x28, 0x46, 0x05, 0x00, 0x70, 0x00, 0x00, 0x00};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_MODEL_ID = {0x1D, 0x49, 0x01};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_TYPE_ID = {0x1D, 0x49, 0x02};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_FEATURE_ID = {0x1D, 0x49, 0x03};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_FIRMWARE_VERSION = {0x1D, 0x49, 0x41};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_MANUFACTURER = {0x1D, 0x49, 0x42};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_PRINTER_MODEL = {0x1D, 0x49, 0x43};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_CODE_PAGE = {0x1D, 0x49, 0x45};

    /**
     * GS I
     */
    public static final byte[] PRINTER_ID_PRODUCT_SERIAL = {0x1D, 0x49, 0x44};

    /**
     * GS I
     */
    public static final byte[] BATTERY_STATUS = {0x1D, 0x49, 0x62};

    /**
     * GS a 1
     */
    public static final byte[] ENABLE_ASB = {0x1D, 0x61, 0x01};

    /**
     * GS a 0
     */
    public static final byte[] DISABLE_ASB = {0x1D, 0x61, 0x00};

    /**
     * GS h
     */
    public static final byte[] BAR_CODE_HEIGHT = {0x1D, 0x68};

    /**
     * GS w
     */
    public static final byte[] BAR_CODE_WIDTH = {0x1D, 0x77};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_UPC_A = {0x1D, 0x6B, 0x41};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_UPC_E = {0x1D, 0x6B, 0x42};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_EAN13 = {0x1D, 0x6B, 0x43};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_EAN8 = {0x1D, 0x6B, 0x44};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_CODE39 = {0x1D, 0x6B, 0x45};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_ITF = {0x1D, 0x6B, 0x46};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_CODABAR = {0x1D, 0x6B, 0x47};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_CODE93 = {0x1D, 0x6B, 0x48};

    /**
     * GS k
     */
    public static final byte[] BAR_CODE_CODE128 = {0x1D, 0x6B, 0x49};

    /**
     * GS H
     */
    public static final byte[] HRI_CHARACTERS_NOT_PRINTED = {0x1D, 0x48, 0x00};

    /**
     * GS H
     */
    public static final byte[] HRI_CHARACTERS_ABOVE_BAR_CODE = {0x1D, 0x48, 0x01};

    /**
     * GS H
     */
    public static final byte[] HRI_CHARACTERS_BELOW_BAR_CODE = {0x1D, 0x48, 0x02};

    /**
     * GS H
     */
    public static final byte[] HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = {0x1D, 0x48, 0x03};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_COLUMN_NUMBER_AUTO = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, 0x00};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_ROW_NUMBER_AUTO = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, 0x00};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_WIDTH = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_HEIGHT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_STORE = {0x1D, 0x28, 0x6B};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_STORE_PARAMETER = {0x30, 0x50, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] PDF417_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_MODEL1 = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x31, 0x00};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_MODEL2 = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_ERROR_CORRECTION_LEVEL = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_STORE = {0x1D, 0x28, 0x6B};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_STORE_PARAMETER = {0x31, 0x50, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] QR_CODE_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};

    /**
     * US US b
     */
    public static final byte[] QR_CODE_VERSION = {0x1F, 0x1F, 0x62};

    /**
     * GS ( k
     */
    public static final byte[] MAXI_CODE_MODE2 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x41, 0x32};

    /**
     * GS ( k
     */
    public static final byte[] MAXI_CODE_MODE3 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x41, 0x33};

    /**
     * GS ( k
     */
    public static final byte[] MAXI_CODE_MODE4 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x41, 0x34};

    /**
     * GS ( k
     */
    public static final byte[] MAXI_CODE_STORE = {0x1D, 0x28, 0x6B};

    /**
     * GS ( k
     */
    public static final byte[] MAXI_CODE_STORE_PARAMETER = {0x32, 0x50, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] MAXI_CODE_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x51, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] DATA_MATRIX_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x33, 0x43};

    /**
     * GS ( k
     */
    public static final byte[] DATA_MATRIX_STORE = {0x1D, 0x28, 0x6B};

    /**
     * GS ( k
     */
    public static final byte[] DATA_MATRIX_STORE_PARAMETER = {0x33, 0x50, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] DATA_MATRIX_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x33, 0x51, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_RSS14 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x32};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_RSS14_TRUNCATED = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x33};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_RSS14_STACKED = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x34};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_RSS14_STACKED_OMNIDIRECTIONAL = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x35};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_UPC_A = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x38};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_UPC_E = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x39};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_EAN13 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x3A};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_EAN8 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x3B};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_UCC_EAN128_CC_A_B = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x3C};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_UCC_EAN128_CC_C = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x41, 0x3D};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x42};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_STORE = {0x1D, 0x28, 0x6B};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_STORE_PARAMETER = {0x34, 0x50, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] GS1_DATABAR_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x34, 0x51, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x41};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_DATA_MODE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x43, 0x00};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_GS1_MODE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x43, 0x01};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_UNICODE_MODE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x43, 0x02};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_STORE = {0x1D, 0x28, 0x6B};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_STORE_PARAMETER = {0x35, 0x50, 0x30};

    /**
     * GS ( k
     */
    public static final byte[] AZTEC_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x51, 0x30};

    /**
     * GS v 0
     */
    public static final byte[] RASTER_BIT_IMAGE_NORMAL = {0x1D, 0x76, 0x30, 0x00};

    /**
     * GS v 0
     */
    public static final byte[] RASTER_BIT_IMAGE_DOUBLE_WIDTH = {0x1D, 0x76, 0x30, 0x01};

    /**
     * GS v 0
     */
    public static final byte[] RASTER_BIT_IMAGE_DOUBLE_HEIGHT = {0x1D, 0x76, 0x30, 0x02};

    /**
     * GS v 0
     */
    public static final byte[] RASTER_BIT_IMAGE_QUADRUPLE = {0x1D, 0x76, 0x30, 0x03};

    /**
     * BS L A
     */
    public static final byte[] AUTOMATIC_CALIBRATION = {0x08, 0x4C, 0x41};

    /**
     * BS L L
     */
    public static final byte[] BLACK_MARK_MODE = {0x08, 0x4C, 0x4C};

    /**
     * BS L R
     */
    public static final byte[] RECEIPT_MODE = {0x08, 0x4C, 0x52};

    /**
     * ESC =
     */
    public static final byte[] ENABLE_PRINTER = {0x1B, 0x3D, 0x01};

    /**
     * ESC =
     */
    public static final byte[] DISABLE_PRINTER = {0x1B, 0x3D, 0x02};

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_REMAINING_CAPACITY = {0x1D, 0x28, 0x4C, 0x02, 0x00, 0x30, 0x33};

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_KEY_CODE_LIST = {0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x40, 0x4B, 0x43};
    /**
     * 0x06 is the ASCII ACK control code.
     */
    public static final byte NV_IMAGE_KEY_CODE_LIST_ACK = (byte) 0x06;

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_ALL_REMOVAL = {0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4C, 0x52};

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_REMOVAL = {0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x42};

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_PRINT = {0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45};

    /**
     * NV_IMAGE_PRINT declares six parameter bytes in its 0x06, 0x00 length field but carries only
     * two of them (0x30, 0x45). The caller supplies the two key-code bytes and then these two
     * footer bytes to make up the six.
     */
    public static final byte[] NV_IMAGE_PRINT_FOOTER = {0x01, 0x01};
    /**
     * Single-byte values with no command of their own. Going by their names, they only have
     * meaning once written into a longer sequence that starts with NV_IMAGE_DEFINITION, its length
     * bytes and NV_IMAGE_DEFINITION_FUNCTION.
     */
    public static final byte NV_IMAGE_DEFINITION_COLORS_NUMBER = (byte) 0x01;
    /**
     * 0x31 is the ASCII digit '1'.
     */
    public static final byte NV_IMAGE_DEFINITION_COLOR1 = (byte) 0x31;

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_DEFINITION = {0x1D, 0x28, 0x4C};

    /**
     * GS ( L
     */
    public static final byte[] NV_IMAGE_DEFINITION_FUNCTION = {0x30, 0x43, 0x30};

    /**
     * BS ^ P 0
     */
    public static final byte[] DISABLE_POWER_SAVING_TIME = {0x08, 0x5E, 0x50, 0x30, 0x00, 0x00};

    /**
     * BS ^ P 0
     */
    public static final byte[] ENABLE_POWER_SAVING_TIME = {0x08, 0x5E, 0x50, 0x30, 0x01};

    /**
     * BS ^ P 1
     */
    public static final byte[] GET_POWER_SAVING_TIME_STATUS = {0x08, 0x5E, 0x50, 0x31};

    /**
     * BS M S
     */
    public static final byte[] SENTINEL_CHARACTER_TRACK1 = {0x08, 0x4D, 0x53, 0x02, 0x00, 0x34, 0x31};

    /**
     * BS M S
     */
    public static final byte[] SENTINEL_CHARACTER_TRACK2 = {0x08, 0x4D, 0x53, 0x02, 0x00, 0x34, 0x32};

    /**
     * BS M S
     */
    public static final byte[] SENTINEL_CHARACTER_TRACK3 = {0x08, 0x4D, 0x53, 0x02, 0x00, 0x34, 0x33};

    /**
     * Each PRINT_MODE_ value is one distinct bit, so they combine by OR into the single parameter
     * byte that follows PRINT_MODE (ESC !), e.g. PRINT_MODE_EMPHASIZED | PRINT_MODE_DOUBLE_WIDTH =
     * 0x08 | 0x20 = 0x28; 0x00 selects none of them.
     */
    public static final byte PRINT_MODE_FONT_B = (byte) 0x01;
    /**
     * This bit and the EMPHASIZED_ON and EMPHASIZED_OFF arrays belong to two separate commands,
     * ESC ! and ESC E, and both carry an emphasized setting.
     */
    public static final byte PRINT_MODE_EMPHASIZED = (byte) 0x08;
    /**
     * Combining PRINT_MODE_DOUBLE_HEIGHT | PRINT_MODE_DOUBLE_WIDTH gives 0x30, setting both size
     * bits at once.
     */
    public static final byte PRINT_MODE_DOUBLE_HEIGHT = (byte) 0x10;
    public static final byte PRINT_MODE_DOUBLE_WIDTH = (byte) 0x20;
    /**
     * FULL to LOW are the consecutive ASCII digits '0' to '3' (0x30 to 0x33), not bit flags.
     * Because 0x31 and 0x33 contain every bit of 0x30, masking cannot separate them; only an
     * equality test can.
     */
    public static final byte FULL = (byte) 0x30;
    public static final byte HIGH = (byte) 0x31;
    public static final byte MIDDLE = (byte) 0x32;
    public static final byte LOW = (byte) 0x33;
    /**
     * COVER_OPEN through PAPER_NOT_PRESENT mix single bits with two-bit combinations:
     * PAPER_NEAR_END is COVER_OPEN | PAPER_FED (0x04 | 0x08), and PAPER_NOT_PRESENT is
     * PRINTING_STOPPED | ERROR_OCCURRED (0x20 | 0x40).
     */
    public static final byte COVER_OPEN = (byte) 0x04;
    public static final byte PAPER_FED = (byte) 0x08;
    /**
     * Because of that overlap, (b & PAPER_NEAR_END) != 0 is also true when only COVER_OPEN is set,
     * e.g. b = 0x04, whereas (b & PAPER_NEAR_END) == PAPER_NEAR_END requires both bits.
     */
    public static final byte PAPER_NEAR_END = (byte) 0x0C;
    public static final byte PRINTING_STOPPED = (byte) 0x20;
    public static final byte ERROR_OCCURRED = (byte) 0x40;
    /**
     * Likewise b = 0x40 passes (b & PAPER_NOT_PRESENT) != 0 with only ERROR_OCCURRED set, while (b
     * & PAPER_NOT_PRESENT) == PAPER_NOT_PRESENT needs the full 0x60.
     */
    public static final byte PAPER_NOT_PRESENT = (byte) 0x60;
}
