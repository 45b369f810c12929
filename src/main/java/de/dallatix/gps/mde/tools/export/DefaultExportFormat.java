/*
 * Turns one Mandat into a fixed, ordered array of text columns for export. Ticket data comes from
 * the Mandat, lookups from BaseDataResolver and device values from Tools and Consts, and the
 * result passes through the inherited cleanOutput. Column positions are the contract with the
 * reader of the export, so each branch adds the same number of entries. Inserting or removing one
 * shifts every later column.
 */
package de.dallatix.gps.mde.tools.export;

import android.text.format.DateFormat;
import android.util.Log;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DefaultExportFormat extends ExportFormat {

    public DefaultExportFormat(){
    }

    public String[] export(Mandat mandat, BaseDataResolver bdr){
        HashMap<String, String> tatbestand = mandat.getTatbestandData(bdr);
        ArrayList<String> out = new ArrayList<>();
        String status = mandat.getStatus();
        // KPZ, PZ and MCG are collapsed to ORG before the remap lookup, so STATUS_REMAP sees ORG
        // rather than the original code.
        if (status.equals("KPZ") || status.equals("PZ")
                || status.equals("MCG")) status = "ORG";
        if(Mandat.STATUS_REMAP.containsKey(status)){
            Log.i("ExportFormat", "remap "+status + " to "+Mandat.STATUS_REMAP.get(status) + " for "+mandat);
            status = (String) Mandat.STATUS_REMAP.get(status);
        }


        // For types 0 and 1 the number goes through Tools.padLeft with "0" and
        // Consts.BELEGNUMMER_LENGTH; any other type keeps the stored text.
        if (mandat.getType() == 1 || mandat.getType() == 0) {
            out.add(Tools.padLeft(mandat.getBelegnummer(), "0", Consts.BELEGNUMMER_LENGTH));
        }else{
            out.add(mandat.getBelegnummer());
        }


        out.add(String.valueOf(mandat.getDienstnummer()));

        // An id of -1 is written as an empty column. The same rule applies to the country, car
        // type, brand, colour and street ids below.
        int eortId = Tools.getEOrtId(true);
        if (eortId == -1)
            out.add("");
        else
            out.add(String.valueOf(eortId));

        out.add(String.valueOf(mandat.getTatbestandVSTVID()));
        out.add(String.valueOf(DateFormat.format("dd.MM.yy", mandat.getErstellt())));
        out.add(String.valueOf(DateFormat.format("kk:mm:ss", mandat.getDatumVon())));
        out.add(String.valueOf(DateFormat.format("kk:mm:ss", mandat.getBrzBis())));

        out.add(mandat.getKennzeichenart());
        out.add(String.valueOf(mandat.getLaenderkennzeichenID() == -1 ? "" : mandat.getLaenderkennzeichenID()));
        String kz = mandat.getKennzeichen();
        // A null district empties the plate column, and "*" keeps the plate alone. Any other
        // district is prefixed, so "G" with "123AB" gives "G-123AB".
        if (mandat.getPolizeilicherBezirk() == null)
            kz = "";
        else if (!mandat.getPolizeilicherBezirk().equals("*"))
            kz = mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen();
        out.add(kz);
        out.add(String.valueOf(mandat.getAutotypID() == -1 ? "" : mandat.getAutotypID()));
        out.add(String.valueOf(mandat.getAutomarkeID() == -1 ? "" : mandat.getAutomarkeID()));
        out.add(String.valueOf(mandat.getAutofarbeID() == -1 ? "" : mandat.getAutofarbeID()));

        out.add(String.valueOf(mandat.getStrassenID() == -1 ? "" : mandat.getStrassenID()));
        out.add(mandat.getHausnummer());
        String infoCol1 = mandat.getInfo(), infoCol2 = mandat.getInfo2(), infoCol3 = mandat.getInfo3(), infoCol4 = mandat.getInfo4();
        out.add(infoCol1);
        out.add(infoCol2);
        out.add(infoCol3);
        out.add(infoCol4);
        out.add("");
        out.add(mandat.getParkzeit());
        // With replacement days, the col_4 value is parsed as an integer and multiplied; for
        // example, 36 and 3 days give 108. In that case col_4 must hold integer text, or
        // NumberFormatException is thrown.
        if (mandat.getErsatzTage() > 0)
            out.add(String.valueOf(Integer.valueOf(tatbestand.get("col_4")) * mandat.getErsatzTage()));
        else
            out.add(tatbestand.get("col_4"));

        // Looks up col_0 of the Rayone table through the BaseDataResolver singleton rather than
        // the bdr argument.
        out.add(BaseDataResolver.getInstance().getData("Rayone", mandat.getRayonID(), new String[]{"col_0"}));
        out.add(status); // Status
        out.add(String.valueOf(DateFormat.format("dd.MM.yy", mandat.getBrzBis()))); // Datum bis
        out.add(mandat.getStrasse());
        out.add(mandat.isGegenueber() ? "J" : "N");
        out.add(mandat.getLaenderkennzeichen());
        out.add(mandat.getAutotyp());
        out.add(mandat.getAutomarke());
        out.add(mandat.getAutofarbe());
        out.add(mandat.getPolizeilicherBezirk());
        out.add(mandat.getStrassenArt());

        String serial = Consts.getSerial(bdr.getContext());

        out.add(serial);
        out.add(mandat.getGUID());
        out.add(mandat.getCopiedFrom());
        out.add(mandat.getVorname());
        out.add(mandat.getNachname());
        out.add(mandat.getDob());

        out.add(mandat.getWohnadresse("strasse"));
        out.add(mandat.getWohnadresse("nr"));
        out.add(mandat.getWohnadresse("plz"));
        out.add(mandat.getWohnadresse("ort"));
        out.add(mandat.getWohnadresse("land"));

        out.add(mandat.getAusweisart());
        out.add(mandat.getAusweisnummer());
        out.add(mandat.getAusweisausteller());

        // Only the first two lines of the company text are exported. A null or empty company gives
        // two empty columns. Text made only of newlines splits to an empty array, which the length
        // checks cover.
        String[] firmaSplit = null;
        if(mandat.getFirma() == null) firmaSplit = new String[]{""};
        else firmaSplit = mandat.getFirma().split("\n");
        if(firmaSplit.length >0)
            out.add(firmaSplit[0]);
        else
            out.add("");
        if(firmaSplit.length >1)
            out.add(firmaSplit[1]);
        else
            out.add("");
        out.add(mandat.getFirmenbuchnummer());
        out.add(mandat.getFirmenkontakt());

        String zeuge = mandat.getZeuge();
        if(zeuge == null){
            out.add("");
            out.add("");
        }else{
            // The text is cut at the first "|" only, and newlines in the rest become #CR#. So
            // "A|x\ny" gives "A" and "x#CR#y".
            if (zeuge.contains("|")) {
                out.add(zeuge.substring(0, zeuge.indexOf("|")));
                out.add(zeuge.substring(zeuge.indexOf("|")+1).replace("\n", "#CR#"));
            }else{
                out.add(zeuge);
                out.add("");
            }
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale, with seven
        // decimal places.
        out.add(String.format(Locale.US, "%.7f", mandat.getLat()));
        out.add(String.format(Locale.US, "%.7f", mandat.getLng()));

        String[] r = new String[out.size()];
        out.toArray(r);
        return cleanOutput(r);
    }
}
