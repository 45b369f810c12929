package com.dallatix.btprint.utils;

import java.io.ByteArrayOutputStream;

public final class Utils {

    public static void addToDoc(ByteArrayOutputStream out, byte b) {
        out.write(b);
    }

    /** UTF-8 when a character lies outside ISO-8859-1, else null (the default encoding). */
    public static String guessAppropriateEncoding(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) return "UTF-8";
        }
        return null;
    }
}
