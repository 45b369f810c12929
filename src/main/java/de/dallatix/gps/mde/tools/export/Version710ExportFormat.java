/*
 * Builds one export record for a Mandat as a string array whose field order is fixed. Values come
 * from the Mandat, app settings, the shared data sources and the Tatbestand lookup map, and the
 * array then goes through cleanOutput. A field's position is its meaning in the record, so adding,
 * removing or reordering any list.add call shifts every later field.
 */
package de.dallatix.gps.mde.tools.export;

import android.text.TextUtils;
import android.text.format.DateFormat;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.HashMapWithDefault;
import de.dallatix.gps.mde.tools.Tools;

import java.util.ArrayList;

public class Version710ExportFormat extends ExportFormat {
    @SuppressWarnings("unchecked")
	@Override
	public String[] export(Mandat mandat, BaseDataResolver resolver) {
		// Wraps the Tatbestand data so that lookups can fall back to a default; col_4 is read from
		// it further down.
		HashMapWithDefault hmwd = new HashMapWithDefault<String, String>(mandat.getTatbestandData(resolver));
		ArrayList<String> list = new ArrayList<String>();
		String status = mandat.getStatus();
		// KPZ and PZ are both exported as ORG, and this mapped status is also written as a later
		// field.
		if (status.equals("KPZ") || status.equals("PZ")) {
			status = "ORG";
		}
		
		// A VORSTORNO with export_storno_single_zero on writes just "0". Otherwise the Belegnummer
		// is left-padded with zeros to the provider's print length, e.g. "123" with length 6 gives
		// "000123".
		if (status.equals("VORSTORNO") && Tools.getSetting("export_storno_single_zero", false)) {
			list.add("0");
		} else {
			list.add(Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()));
		}
		list.add(MandatDataSource.getInstance().getDienstnummerForExport(mandat));
		int eOrt = Tools.getEOrtId(true);
		// When getEOrtId returns -1, an empty field is written.
		if (eOrt == -1) {
			list.add("");
		} else {
			list.add(String.valueOf(eOrt));
		}
		list.add(String.valueOf(mandat.getTatbestandVSTVID()));
		list.add(String.valueOf(DateFormat.format("dd.MM.yy", mandat.getErstellt())));
		list.add(String.valueOf(DateFormat.format("kk:mm:ss", mandat.getDatumVon())));
		// If the setting is on and a Parkzeit end is stored, ":00" is appended, so "14:30" becomes
		// "14:30:00" to match the kk:mm:ss format; otherwise BrzBis is formatted.
		if (Tools.getBooleanSetting("ui_parkzeit_ende", R.bool.ui_parkzeit_ende) && !TextUtils.isEmpty(mandat.getParkzeitEnde())) {
			list.add(mandat.getParkzeitEnde() + ":00");
		} else {
			list.add(String.valueOf(DateFormat.format("kk:mm:ss", mandat.getBrzBis())));
		}
		list.add(TextUtils.isEmpty(mandat.getKennzeichenart()) ? "N" : mandat.getKennzeichenart());
		// Here and for the IDs below, -1 becomes an empty field.
		list.add(String.valueOf(mandat.getLaenderkennzeichenID() == -1 ? "" : mandat.getLaenderkennzeichenID()));
		String kennzeichen = mandat.getKennzeichen();
		// A null district blanks the plate and "*" keeps the plate alone. Any other district is
		// put in front, e.g. "AB" and "1234" give "AB-1234".
		if (mandat.getPolizeilicherBezirk() == null) {
			kennzeichen = "";
		} else if (!mandat.getPolizeilicherBezirk().equals("*")) {
			kennzeichen = mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen();
		}
		list.add(kennzeichen);
		list.add(String.valueOf(mandat.getAutotypID() == -1 ? "" : mandat.getAutotypID()));
		list.add(String.valueOf(mandat.getAutomarkeID() == -1 ? "" : mandat.getAutomarkeID()));
		list.add(String.valueOf(mandat.getAutofarbeID() == -1 ? "" : mandat.getAutofarbeID()));
		list.add(String.valueOf(mandat.getStrassenID() == -1 ? "" : mandat.getStrassenID()));
		list.add(mandat.getHausnummer());
		String info1 = mandat.getInfo();
		String info2 = mandat.getInfo2();
		String info3 = mandat.getInfo3();
		String info4 = mandat.getInfo4();
		
		list.add(info1);
		list.add(info2);
		list.add(info3);
		list.add(info4);
		// An empty field that holds the later fields at their positions.
		list.add("");
		list.add(mandat.getParkzeit());
		
		// With Ersatztage, col_4 (default "0") is multiplied by the day count, e.g. "30" and 2
		// days give "60". In this branch col_4 must parse as an integer.
		if (mandat.getErsatzTage() > 0) {
			list.add(String.valueOf(Integer.valueOf((String) hmwd.get("col_4", "0")) * mandat.getErsatzTage()));
		} else {
			list.add((String) hmwd.get("col_4", "0"));
		}
		list.add(BaseDataResolver.getInstance().getData("Rayone", mandat.getRayonID(), new String[]{"col_0"}));
		// The district is written a second time here, without a prefix and possibly null.
		list.add(mandat.getPolizeilicherBezirk()); // Kreis
		list.add(mandat.getWidmung());
		list.add(status);
		list.add(Consts.getSerial(resolver.getContext()));
		list.add(mandat.isGegenueber() ? "J" : "N");
		list.add(mandat.getGegenueberText());
		
		String[] returnValue = new String[list.size()];
		list.toArray(returnValue);
		return cleanOutput(returnValue);
    }
}
