/*
 * Derives a license code from an input string. It takes the SHA-1 of the string's ISO-8859-1 bytes
 * as uppercase hex, picks 12 chars at fixed pattern positions, and groups them in fours with
 * hyphens, giving a code like ABCD-EFGH-IJKL. getInstance turns each pattern char into a position
 * by subtracting '0'.
 */
package de.dallatix.gps.mde.tools;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseKey {

  private int[] pattern;

  public static LicenseKey getInstance(String pat) {

    // Each char minus '0' must index the 40-char hex digest, so valid chars run from '0' (position
    // 0) to 'W' (position 39); for example, ':' gives 10.
    if (TextUtils.isEmpty(pat) || pat.length() != 12)
      throw new IllegalArgumentException("Key length must be 12");

    int[] p = new int[12];

    for (int i = 0; i < 12; i++) {
      p[i] = pat.charAt(i) - 0x30;
    }

    return new LicenseKey(p);
  }


  private LicenseKey(int[] pattern) {
    this.pattern = pattern;
  }


  public String createKey(String input) {
    try {
      String hash = SHA1(input);
      hash = hash.toUpperCase();

      //create plain key
      String code = "";
      for (int i : pattern) {
        code += hash.charAt(i);
      }
      code = group(code, 4, "-");

      return code;

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // A null result signals that SHA-1 or ISO-8859-1 is unavailable.
    return null;
  }

  private static String convertToHex(byte[] data) {
    StringBuilder buf = new StringBuilder();
    // Writes the high nibble, then the low nibble, of each byte as a lowercase hex digit, so the
    // 20 digest bytes give 40 chars.
    for (byte aData : data) {
      int halfbyte = (aData >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9))
          buf.append((char) ('0' + halfbyte));
        else
          buf.append((char) ('a' + (halfbyte - 10)));
        halfbyte = aData & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString();
  }

  private static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest md;
    md = MessageDigest.getInstance("SHA-1");
    md.update(text.getBytes("iso-8859-1"), 0, text.length());
    byte[] sha1hash = md.digest();
    return convertToHex(sha1hash);
  }


  private static String group(String in, int stepSize, String separator) {

    String result = "";

    for (int i = 0; i < in.length(); i++) {

      if (i % stepSize == 0 && i > 0)
        result += separator;

      result += in.charAt(i);
    }

    return result;
  }

}
