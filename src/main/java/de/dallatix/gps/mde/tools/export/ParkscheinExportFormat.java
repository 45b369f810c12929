/*
 * Builds the parking-ticket export row for one Mandat. Up to the district, the layout stays close
 * to DefaultExportFormat; then come eight parking-permit slots decoded from the Mandat's JSON and
 * two columns about the opposite side. The array passes through the inherited cleanOutput. Every
 * branch adds a fixed number of entries, so later column positions do not shift.
 */
package de.dallatix.gps.mde.tools.export;

import android.text.TextUtils;
import android.text.format.DateFormat;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkscheinExportFormat extends ExportFormat {

    public ParkscheinExportFormat() {
    }

    public String[] export(Mandat mandat, BaseDataResolver bdr) {
        HashMap<String, String> tatbestand = mandat.getTatbestandData(bdr);

        ArrayList<String> out = new ArrayList<>();
        String status = mandat.getStatus();
        // Unlike DefaultExportFormat, MCG is left as it is and no STATUS_REMAP lookup follows.
        if (status.equals("KPZ") || status.equals("PZ"))
            status = "ORG";

        // a "Vorstorno" mandat is exported with a single unpadded zero when the setting is enabled
        if (status.equals("VORSTORNO") && Tools.getSetting("export_storno_single_zero", false))
            out.add("0");
        else
            out.add(Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()));

        out.add(MandatDataSource.getInstance().getDienstnummerForExport(mandat));


        int eortId = Tools.getEOrtId(true);
        if (eortId == -1)
            out.add("");
        else
            out.add(String.valueOf(eortId));

        out.add(String.valueOf(mandat.getTatbestandVSTVID()));
        out.add(String.valueOf(DateFormat.format("dd.MM.yy", mandat.getErstellt())));
        out.add(String.valueOf(DateFormat.format("kk:mm:ss", mandat.getDatumVon())));
        out.add(String.valueOf(DateFormat.format("kk:mm:ss", mandat.getBrzBis())));

        // A null or empty plate type is exported as "N".
        out.add(TextUtils.isEmpty(mandat.getKennzeichenart()) ? "N" : mandat.getKennzeichenart());
        out.add(String.valueOf(mandat.getLaenderkennzeichenID() == -1 ? "" : mandat.getLaenderkennzeichenID()));

        String kz = mandat.getKennzeichen();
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
        // Same scaling as the default format: col_4 is multiplied by the replacement days when
        // they are positive, so 36 and 3 give 108. Non-integer col_4 throws NumberFormatException.
        if (mandat.getErsatzTage() > 0)
            out.add(String.valueOf(Integer.valueOf(tatbestand.get("col_4")) * mandat.getErsatzTage()));
        else
            out.add(tatbestand.get("col_4"));

        // The raw rayon id is written here, where the default format writes the looked-up name.
        out.add(String.valueOf(mandat.getRayonID()));

        out.add(mandat.getPolizeilicherBezirk());


        // Always writes 8 slots of 5 columns, 40 fields in total. Entries beyond 8 are dropped. A
        // JSON error leaves the remaining slot columns blank.
        int slotStart = out.size();
        try {
            String sParkscheinData = mandat.getParkscheine();
            // Null or empty JSON is treated as an empty array, which yields eight blank slots
            // instead of a JSONException.
            if(TextUtils.isEmpty(sParkscheinData)) sParkscheinData = "[]";

            JSONArray parkscheinData = new JSONArray(sParkscheinData);

            for(int i=0; i<8; i++){
                if(i < parkscheinData.length()){
                    // A missing key or an entry that is not an object throws JSONException from
                    // getJSONObject or getString. Control then jumps to the catch, possibly with
                    // this slot half written.
                    JSONObject current = parkscheinData.getJSONObject(i);
                    out.add(current.getString("art"));
                    out.add(current.getString("nummer"));
                    out.add(current.getString("beginn"));
                    out.add(current.getString("ende"));
                    out.add(current.getString("beanstandung"));
                }else{
                    out.add("");
                    out.add("");
                    out.add("");
                    out.add("");
                    out.add("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Fills from wherever the loop stopped up to the 40th slot field. If the third field
            // of slot two fails, 5+2 fields were added, so 33 blanks follow, keeping the last two
            // columns in place.
            while (out.size() < slotStart + 40)
                out.add("");
        }

        out.add(mandat.isGegenueber() ? "J" : "N");
        out.add(mandat.getGegenueberText());

        String[] r = new String[out.size()];
        out.toArray(r);
        return cleanOutput(r);
    }
}
