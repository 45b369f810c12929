/*
 * Formats one Mandat as an upper-case ticket. The printed offence text comes from
 * BaseDataResolver.Tatbestaende.getPrintText. The place line uses a non-empty eort_print setting
 * in place of the ort argument, followed by today's date. The text is drawn through the shared
 * printer, and that printer's document bytes are returned.
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dallatix.btprint.printer.Printer;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Tools;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Upper-case ticket layout drawn at text size 22. Spaces outside tags become &nbsp; before
 * drawing.
 */
public class KlagenfurtPrinterFormatter extends BasePrinterFormatter {

	public KlagenfurtPrinterFormatter(Printer printer) {
		super(printer);
	}
	
	@Override
	public byte[] printMandat(Mandat mandat, String status, String ort, BaseDataResolver dataResolver, Context context) {
		context.getSharedPreferences("gps", Context.MODE_PRIVATE);

		HashMap<String, String> data = mandat.getTatbestandData(dataResolver);
		
		String printText = "";
		// The file number goes to padLeft with the checksum provider's print length, as in the G4S
		// layout. The officer number is printed unpadded.
		printText += "BELEGNUMMER: " + Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()) + "<br />";
		printText += "DIENSTNUMMER: " + mandat.getDienstnummer() +"<br />";
		printText += "<br />";
		printText += "TATBESTAND: " + data.get("col_0") + "<br />";
		printText += BaseDataResolver.Tatbestaende.getPrintText(context, data) + "<br />";
		
		printText += "<br />";
		printText += "TAG D. UEBERTRETUNG: " + DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + "<br />";
		// The time shown after "UM" comes from getBrzBis, not from the creation time used for the
		// date above it.
		printText += "UM: " + DateFormat.format("kk:mm", mandat.getBrzBis());
		printText += "<br />";
		printText += "<br />";
		printText += "KENNZEICHEN: ";
		printText += mandat.getLaenderkennzeichen() + " ";
		// TextUtils.equals tolerates a null district. A "*" district prints the plate alone.
		// Otherwise the district and plate are joined by "-".
		if (TextUtils.equals(mandat.getPolizeilicherBezirk(), "*"))
			printText += mandat.getKennzeichen();
		else
			printText += mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen();
		printText += "<br />";
		printText += "FABRIKAT: " + mandat.getAutomarke() + "<br />";
		printText += "<br />";
		printText += "STANDORT: <br />";
		printText += mandat.getStrasse() + " " + mandat.getHausnummer();
		printText += "<br />";
		printText += "<br />";
		
		String eort = Tools.getSetting("eort_print", null);
		if (!TextUtils.isEmpty(eort))
			ort = eort;

		printText += ort + ", am " + DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime());

		printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf"));
		// The size is set on the shared paint, so later draws on this printer also use 22 unless
		// they reset it.
		printer.getPaint().setTextSize(22);
		// The same lookahead as in the G4S layout turns only spaces outside tags into &nbsp;, so
		// "<br />" stays intact.
		printer.drawString(printText.replaceAll(" (?![^<]*>)", "&nbsp;"));
		return printer.getDocumentData();
	}
}
