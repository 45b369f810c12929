/*
 * Checksum strategy where a 12-digit number holds two check digits followed by a ten-digit
 * counter. The renew block size is read from the "gps" preferences. Login needs no dialog, while
 * print asks for one. getLoginChecksum verifies the prefix, and getNextBelegnummer increments the
 * counter and recomputes the prefix.
 */
package de.dallatix.gps.mde.tools.checksum;

import android.content.Context;
import android.content.SharedPreferences;

import de.dallatix.gps.mde.tools.Tools;

public class Mod1187ChecksumProvider extends ChecksumProvider {
    public Mod1187ChecksumProvider(Context context) {
        super(context);
        final SharedPreferences settings = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        // A missing setting falls back to "0", and unparsable text is caught, so both cases leave
        // no renew blocks.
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
        return Validate.DIALOG;
    }

    @Override
    public long getLoginChecksum(long val) {
        String in = String.valueOf(val);
        // Returns 1 only when the first two digits equal getChecksum of the remaining ten,
        // otherwise 0. Input whose decimal text is not exactly 12 characters long fails at once.
        if(in.length()!=getInputLength()) return 0;
        try {
            long csum = Long.parseLong(in.substring(0, 2));
            long loginVal = Long.parseLong(in.substring(2));
            return (csum == getChecksum(loginVal))  ? 1 : 0;
        }catch(NumberFormatException e){
            return 0;
        }
    }

    @Override
    public long getPrintChecksum(long val) {
        return Long.parseLong(String.valueOf(val).substring(0, 2));
    }

    private long getChecksum(long merchant){
        // For non-negative input the result always lies between 23 and 99, so it fills both
        // digits. For 100 it is 99-1*4-2=93, and for 99 it is 99-0*3-1=98.
        return 99 - (merchant % 11) * (merchant % 8) - (merchant % 7);
    }

    @Override
    public String getNextBelegnummer(String belegnummer) {
        long merchant = Long.parseLong(String.valueOf(belegnummer).substring(2));
        merchant = merchant + 1;
        // From "980000000099" the counter becomes 100 and the result is "930000000100".
        return Tools.padLeft(String.valueOf(getChecksum(merchant)), "0", 2) + Tools.padLeft(String.valueOf(merchant), "0", getInputLength()-2);

    }

    public String getPrintDialogTitle(String belegnummer) {
        return belegnummer.substring(2);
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
