/*
 * Checksum strategy that asks for a dialog on both login and print and uses the same additive
 * modulo checksum for both. It increments numbers as plain longs and flags a renew on every
 * quarter hundred.
 */
package de.dallatix.gps.mde.tools.checksum;

import android.content.Context;

public class GrazChecksumProvider extends ChecksumProvider {
    public GrazChecksumProvider(Context context) {
        super(context);
        initRenewBlocks(25);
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
        // For 100: 100%11=1, 100%8=4 and 100%7=2, so 1*4+2=6. Non-negative input always stays
        // between 0 and 76.
        return ((val % 11) * (val % 8)) + (val % 7);
    }

    @Override
    public long getPrintChecksum(long val) {
        return ((val % 11) * (val % 8)) + (val % 7);
    }

    @Override
    public boolean requiresRenew(String belegnummer) {
        // renew required at every quarter of a hundred
        return belegnummer.endsWith("00") || belegnummer.endsWith("25") || belegnummer.endsWith("50")|| belegnummer.endsWith("75");

    }

    @Override
    public String getNextBelegnummer(String belegnummer) {
        // Parsing as a long drops leading zeros, so "000123" becomes "124"; non-numeric input
        // throws NumberFormatException.
        return String.valueOf(Long.valueOf(belegnummer) + 1);
    }

    @Override
    public String getPrintDialogTitle(String belegnummer) {
        return belegnummer;
    }

    @Override
    public int getPrintLength() {
        return 12;
    }

    @Override
    public int getInputLength() {
        return 12;
    }

    @Override
    public String parseLoginValue(String val) {
        return val;
    }
}
