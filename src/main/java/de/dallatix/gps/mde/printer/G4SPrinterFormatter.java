/*
 * Formats a ticket for one Mandat as a single HTML-style string, then draws it through the
 * inherited printer and returns that printer's document bytes. printMandat reads switches from the
 * "gps" SharedPreferences and the offence row from mandat.getTatbestandData. It appends the lines
 * in fixed order: file number, officer number, offence and fine, time, plate and vehicle,
 * location, optional notes, then place and date. Font, bold face and text size are set on the
 * shared printer paint just before drawing, so they affect this draw and any later one that does
 * not reset them.
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dallatix.btprint.printer.Printer;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Builds the ticket as HTML-style text, with <br /> for line breaks and &nbsp; for spaces, then
 * draws it through the shared printer and returns that printer's document bytes.
 */
public class G4SPrinterFormatter extends BasePrinterFormatter {

	public G4SPrinterFormatter(Printer printer) {
		super(printer);
	}
	
	@Override
	public byte[] printMandat(Mandat mandat, String status, String ort, BaseDataResolver dataResolver, Context context) {
		SharedPreferences settings = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

		HashMap<String, String> data = mandat.getTatbestandData(dataResolver);
		
		String printText = "";
		// The width passed to Tools.padLeft comes from Tools.checksumProvider, so the printed
		// file-number length follows that provider and not a constant.
		printText += "Aktenzeichen: " + Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()) + "<br />";
		printText += "Dienstnummer: " + Tools.padLeft(String.valueOf(mandat.getDienstnummer()), "0", 5) +"<br />";
		printText += "<br />";
		printText += "Tatbestand: " + Tools.padLeft(data.get("col_0"), "0", 4) + "<br />";
		// The (char) casts put umlauts into the text while the source itself stays ASCII.
		printText += "(siehe R"+(char)252+"ckseite)<br />";

		// getCurrencyInstance uses the device locale, so symbol position and decimal separator
		// follow it. Only the symbol is swapped for "EUR ", and the trailing space keeps it apart
		// from the digits.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		DecimalFormat df = (DecimalFormat)nf;
		DecimalFormatSymbols symb = df.getDecimalFormatSymbols();
		symb.setCurrencySymbol("EUR ");
		df.setDecimalFormatSymbols(symb);
		
		// Double.valueOf throws when col_4 is null or not numeric, so every offence row must carry
		// a parseable amount in that column.
		printText += "Strafbetrag: <b>" + nf.format(Double.valueOf(data.get("col_4"))) + "</b><br />";
		printText += "<br />";
		printText += "Tag d. "+(char)220+"bertretung: " + DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + "<br />";
		printText += "von " + DateFormat.format("kk:mm", mandat.getErstellt()) + " bis ";
		// The end time follows "bis" when the force setting is on, or for type 1 with
		// print_zeitraum set, or for type 0 whose col_3 is not "0", or when col_12 is "J".
		// Otherwise type 0 repeats the creation time, and any other type leaves "bis " with
		// nothing after it. For type 0, col_3 must be present because equals is called on it.
		if (Tools.getBooleanSetting(settings, "print_zeitraum_force", R.bool.print_zeitraum_force)
			||	(mandat.getType() == 1 && Tools.getBooleanSetting(settings, "print_zeitraum", R.bool.print_zeitraum)) 
			|| 	(mandat.getType() == 0 && !data.get("col_3").equals("0"))
			|| 	(TextUtils.equals(data.get("col_12"), "J"))) {
			printText += DateFormat.format("kk:mm", mandat.getBrzBis());
		} else if (mandat.getType() == 0)
			printText += DateFormat.format("kk:mm", mandat.getErstellt());
		printText += "<br />";
		printText += "<br />";
		printText += "Kennzeichen: " + mandat.getLaenderkennzeichen() + " ";
		// A district of "*" means the plate is printed without a district prefix. TextUtils.equals
		// also handles a null district here.
		if (TextUtils.equals(mandat.getPolizeilicherBezirk(), "*"))
			printText += mandat.getKennzeichen();
		else
			printText += mandat.getPolizeilicherBezirk() + " " + mandat.getKennzeichen();
		printText += "<br />";
		printText += "Fabrikat: " + mandat.getAutomarke() + "<br />";
		if (Tools.getBooleanSetting(settings, "print_farbe", R.bool.print_farbe))
			printText += "Farbe: " + mandat.getAutofarbe() + "<br />";
		printText += "<br />";
		printText += ""+(char)214+"rtlichkeit: <br />";
		printText += mandat.getStrasse() + " " + (mandat.isGegenueber()?"gg"+(char)252+"":"") + 
				mandat.getGegenueberText() + " ";
		// This overload of getBooleanSetting takes no SharedPreferences object, unlike the other
		// checks in this method.
		if (Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer))
			printText += mandat.getHausnummer();
		printText += "<br />";
		
		if (Tools.getBooleanSetting(settings, "print_info", R.bool.print_info)) {
			printText += "Konkretisierung: <br />";
			// The offence's own detail text from col_1 comes first, and only when it is non-empty.
			// The free notes follow, each given three &nbsp; as the notEmpty fallback.
			if (!TextUtils.isEmpty(data.get("col_1")))
				printText += data.get("col_1") + "<br />";  
			printText += notEmpty(mandat.getInfo(), "&nbsp;&nbsp;&nbsp;") + "<br />";
			printText += notEmpty(mandat.getInfo2(), "&nbsp;&nbsp;&nbsp;") + "<br />";
			printText += notEmpty(mandat.getInfo3(), "&nbsp;&nbsp;&nbsp;") + "<br />";
			if (Tools.getBooleanSetting(settings, "print_note4", R.bool.print_note4))
				printText += notEmpty(mandat.getInfo4(), "&nbsp;&nbsp;&nbsp;") + "<br />";
		}
		
		// A non-empty eort_print setting replaces the ort passed in by the caller for the place
		// line.
		String eort = Tools.getSetting("eort_print", null);
		if (!TextUtils.isEmpty(eort))
			ort = eort;

		printText += "<br />";
		printText += ort + ", am " + DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime());
		// Six extra breaks follow the date, so blank space is left after the last printed line.
		for (int i = 0 ; i < 6 ; i++)
			printText += "<br />";
		
		printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf"));
		// When print_bold is on, the bold face replaces the regular face set on the line just
		// before.
		if (Tools.getBooleanSetting(settings, "print_bold", R.bool.print_bold))
			printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahomabd.ttf"));
		printer.getPaint().setTextSize(20);
		// The lookahead skips any space that has no '<' before the next '>', so spaces inside tags
		// stay. "<br />" keeps its space, but "Farbe: rot" becomes "Farbe:&nbsp;rot", so runs of
		// spaces are not collapsed when the HTML is rendered.
		printer.drawString(printText.replaceAll(" (?![^<]*>)", "&nbsp;"));
		return printer.getDocumentData();
	}
}
