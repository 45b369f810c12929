/*
 * Checksum strategy that takes its renew block size from the "gps" preferences, like
 * Mod1187ChecksumProvider. It computes the same additive modulo checksum as GrazChecksumProvider
 * and asks for a dialog on both login and print. Numbers are incremented as plain longs without
 * check digits.
 */
package de.dallatix.gps.mde.tools.checksum;

import android.content.Context;
import android.content.SharedPreferences;

public class Mod1187DialogChecksumProvider extends ChecksumProvider {
    public Mod1187DialogChecksumProvider(Context context) {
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
        return Validate.DIALOG;
    }

    @Override
    public Validate getPrintValidate() {
        return Validate.DIALOG;
    }

    @Override
    public long getLoginChecksum(long val) {
        // For 25: 25%11=3, 25%8=1 and 25%7=4, so 3*1+4=7.
        return ((val % 11) * (val % 8)) + (val % 7);
    }

    @Override
    public long getPrintChecksum(long val) {
        return ((val % 11) * (val % 8)) + (val % 7);
    }

    @Override
    public String getNextBelegnummer(String belegnummer) {
        // Leading zeros are lost in the parse, and non-numeric text throws NumberFormatException.
        return String.valueOf(Long.valueOf(belegnummer) + 1);
    }

    @Override
    public String getPrintDialogTitle(String belegnummer) {
        return belegnummer;
    }

    @Override
    public int getInputLength() {
        return 12;
    }

    @Override
    public int getPrintLength() {
        return 12;
    }

    @Override
    public String parseLoginValue(String val) {
        return val;
    }
}
