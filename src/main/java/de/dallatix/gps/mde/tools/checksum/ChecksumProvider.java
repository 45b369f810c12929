/*
 * Base for the ticket-number checksum strategies. getInstance maps a configured name to one of
 * four subclasses, and each of their constructors calls initRenewBlocks to fill renewMod.
 * requiresRenew then tests a number's ending against renewMod. The abstract methods let callers
 * ask each strategy how to validate login and print values, how to compute checksums, how to
 * derive the next number and which lengths apply.
 */
package de.dallatix.gps.mde.tools.checksum;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ChecksumProvider {
    protected Context context;
    protected String [] renewMod;

    ChecksumProvider(Context context){
        this.context = context;
        this.renewMod = new String[0];
    }

    /**
     * Builds two-digit suffixes for every multiple of step below 100. Step 25 gives 00, 25, 50,
     * 75, and step 30 gives 00, 30, 60, 90. A step of 0 empties the list, so requiresRenew then
     * always returns false.
     */
    protected void initRenewBlocks(int step){
        if(step == 0) renewMod = new String[0];
        else{
            List<String> mods = new ArrayList<>();
            for(int i= 0; i<100; i+=step) mods.add(String.format("%02d", i));
            renewMod = mods.toArray(new String[mods.size()]);
        }
    }

    public boolean requiresRenew(String belegnummer) {
        if(renewMod == null || renewMod.length == 0) return false;
        for(String m : renewMod) if(belegnummer.endsWith(m)) return true;
        return false;
    }


    public enum Validate {
        DIALOG, NONE
    }

    public abstract String parseLoginValue(String val);
    public abstract Validate getLoginValidate();
    public abstract Validate getPrintValidate();
    public abstract long getLoginChecksum(long val);
    public abstract long getPrintChecksum(long val);
    public abstract String getNextBelegnummer(String belegnummer);
    public abstract String getPrintDialogTitle(String belegnummer);
    public abstract int getPrintLength();
    public abstract int getInputLength();

    /**
     * Names must match one of the four cases exactly; any other text throws the checked exception.
     */
    public static ChecksumProvider getInstance(String name, Context context) throws UnknownChecksumProviderException {
        switch(name){
            case "NoChecksumProvider":
                return new NoChecksumProvider(context);
            case "GrazChecksumProvider":
                return new GrazChecksumProvider(context);
            case "Mod1187DialogChecksumProvider":
                return new Mod1187DialogChecksumProvider(context);
            case "Mod1187ChecksumProvider":
                return new Mod1187ChecksumProvider(context);
            default:
                throw new UnknownChecksumProviderException();
        }
    }

    public static class UnknownChecksumProviderException extends Exception{}
}
