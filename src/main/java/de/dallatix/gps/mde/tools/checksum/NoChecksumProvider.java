/*
 * Strategy without checksums: both checksum methods always return 1, and neither login nor print
 * asks for validation. Login values and next numbers are passed through Tools.padLeft with "0" and
 * the print length of 12. Renew blocks come from the "gps" preference, as in the other
 * configurable strategies.
 */
package de.dallatix.gps.mde.tools.checksum;

import android.content.Context;
import android.content.SharedPreferences;

import de.dallatix.gps.mde.tools.Tools;

public class NoChecksumProvider extends ChecksumProvider {
    public NoChecksumProvider(Context context) {
        super(context);
        final SharedPreferences settings = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        try {
            initRenewBlocks(Integer.parseInt(settings.getString("checksum_block_size", "0")));
        }catch(Exception noInt){
            initRenewBlocks(0);
        }
    }

    @Override
    public Validate getLoginValidate() {
        return Validate.NONE;
    }

    @Override
    public Validate getPrintValidate() {
        return Validate.NONE;
    }

    @Override
    public long getLoginChecksum(long val) {
        return 1;
    }

    @Override
    public long getPrintChecksum(long val) {
        return 1;
    }

    @Override
    public String parseLoginValue(String val) {
        return Tools.padLeft(val, "0", getPrintLength());
    }

    @Override
    public String getNextBelegnummer(String belegnummer) {
        // The value is parsed as a long first, so "000000000041" yields 42 before it goes to
        // padLeft. Non-numeric input throws NumberFormatException.
        return Tools.padLeft(String.valueOf(Long.valueOf(belegnummer) + 1), "0", getPrintLength());
    }

    @Override
    public String getPrintDialogTitle(String belegnummer) {
        return belegnummer;
    }

    @Override
    public int getInputLength() {
        return -1;
    }

    @Override
    public int getPrintLength() {
        return 12;
    }
}
