/*
 * Builds the ticket text for one Mandat in one of two layouts and draws it with the printer's
 * current text size. printMandat sends types 0 and 1 to printStvoKpz and type 2 to
 * printOrdnungswache. For any other type the text stays empty and is still drawn. Unlike the other
 * formatters, spaces are not turned into &nbsp; before drawing, and the place line is always
 * "Graz".
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import com.dallatix.btprint.printer.Printer;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;

public class GrazPrinterFormatter extends BasePrinterFormatter {

	public GrazPrinterFormatter(Printer printer) {
		super(printer);
	}
	
	@Override
	public byte[] printMandat(Mandat mandat, String status, String ort, BaseDataResolver dataResolver, Context context) {
		String printText = "";
		if (mandat.getType() == 0 || mandat.getType() == 1)
			printText = printStvoKpz(mandat, status, dataResolver);
		else if (mandat.getType() == 2)
			printText = printOrdnungswache(mandat, status,dataResolver);
		printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf"));
		printer.drawString(printText);
		return printer.getDocumentData();
	}
	
	/**
	 * Builds the full traffic-ticket text. The offence number, the detail text and the time line
	 * all depend on whether the type is 0 or 1.
	 */
	private String printStvoKpz(Mandat mandat, String status, BaseDataResolver dataResolver) {
		HashMap<String, String> data = mandat.getTatbestandData(dataResolver);
		
		// Type 0 shows the number stored in col_6. Type 1 shows the row's _id, passed to padLeft
		// with width 2.
		String tatbestandNummer = data.get("col_6");
		if (mandat.getType() == 1) 
			tatbestandNummer = Tools.padLeft(data.get("_id"), "0", 2); 
		
		// A null gap text is treated as empty, so the replace below never inserts "null".
		String tatbestand = "", konkretisierung = (mandat.getLueckentext() == null ? "" : mandat.getLueckentext());
		
		// For type 0, the "<< Lückentext >>" placeholder in col_8 is replaced by the officer's gap
		// text. Type 1 prints the gap text alone.
		if (mandat.getType() == 0)
			tatbestand = data.get("col_8").replace("<< L"+(char)252+"ckentext >>", konkretisierung);
		else if (mandat.getType() == 1)
			tatbestand = konkretisierung;
		
		// This maps the Mandat's own status code to the zone name shown after "Örtlichkeit". MCG
		// and any unknown code give an empty name. The status parameter is separate and is printed
		// on its own line.
		String trStatus = "";
		if (mandat.getStatus().equals("KPZ"))
			trStatus = "Kurzparkzone";
		else if (mandat.getStatus().equals("PZ"))
			trStatus = "Parkzone";
		else if (mandat.getStatus().equals("MCG"))
			trStatus = "";
		
		// The default is a point in time, such as "12.03.2024 um 14:05". Type 1, or type 0 with
		// col_3 other than "0", switches to a range. With creation at 14:05 and getBrzBis at
		// 15:35, that gives "12.03.2024 von 14:05 bis 15:35".
		String zeitraum = DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + " um " +
							DateFormat.format("kk:mm", mandat.getErstellt()) + "<br />";
		if (mandat.getType() == 1 ||
				(mandat.getType() == 0 && !data.get("col_3").equals("0")))
			zeitraum = DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + " von " +
					   DateFormat.format("kk:mm", mandat.getErstellt()) + " bis " +
					   DateFormat.format("kk:mm", mandat.getBrzBis()) + "<br />";
		
		// A "*" district prints the plate alone. Otherwise the district and plate are joined by
		// "-".
		String kennzeichen = mandat.getLaenderkennzeichen() + " ";
		if (mandat.getPolizeilicherBezirk()!=null && mandat.getPolizeilicherBezirk().equals("*"))
			kennzeichen += mandat.getKennzeichen();
		else
			kennzeichen += mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen();
		
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		DecimalFormat df = (DecimalFormat)nf;
		DecimalFormatSymbols symb = df.getDecimalFormatSymbols();
		// Here the symbol is "EUR" with no trailing space, unlike the G4S layout.
		symb.setCurrencySymbol("EUR");
		df.setDecimalFormatSymbols(symb);
		
		String printText = "";
		// The status line is printed only when the caller passes a non-empty status.
		printText += (status.equals("") ? "" : status + "<br />");
		printText += "Belegnummer: " + Tools.padLeft(mandat.getBelegnummer(), "0", Consts.BELEGNUMMER_LENGTH) + "<br />" +
				"Dienstnummer: " + String.valueOf(mandat.getDienstnummer()) + "<br /><br />" +
				"Tatbestand: " + tatbestandNummer + "<br />" +
				"(Siehe R"+(char)252+"ckseite)<br />" +
				"Strafbetrag: " + nf.format(Double.valueOf(data.get("col_4"))) + "<br />" +
				"Tag der "+(char)220+"bertretung:<br />" +
				zeitraum + 
				"Kennzeichen: " + kennzeichen + "<br />";
		// Only type 0 prints the vehicle type line.
		if (mandat.getType() == 0)
			printText += "Typ: " + mandat.getAutotyp() + "<br />";
		printText += "Fabrikat: " + mandat.getAutomarke() + "<br />" +
				"Farbe: " + mandat.getAutofarbe() + "<br /><br />" +
				""+(char)214+"rtlichkeit: " + trStatus + "<br />" +
				mandat.getStrasse() + " " + (mandat.isGegenueber() ? "gg"+(char)252+" " : "")  + mandat.getHausnummer() + "<br />" +
				"Konkretisierung:<br />" +
				tatbestand + "<br />" +
				"<br /><br />Graz, am " + DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime());
		return printText;
	}
	
	/**
	 * Builds a short text holding only the heading, the status passed in, the number from col_6
	 * and today's date. No vehicle or location data is printed.
	 */
	private String printOrdnungswache (Mandat mandat, String status, BaseDataResolver dataResolver) {
		HashMap<String, String> data = mandat.getTatbestandData(dataResolver);
		
		return "Ordnungswache<br /><br />" + status + "<br />" +
				"Tatbestand: " + data.get("col_6") + "<br />" +
				"<br /><br />Graz, am " + DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime());
	}
}
