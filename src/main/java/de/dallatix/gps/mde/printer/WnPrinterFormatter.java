/*
 * Builds a Mandat printout as a column of "label : value" lines joined with <br /> tags, drawn in
 * bold Tahoma at size 20, and returns the printer's document bytes. Several lines depend on
 * boolean preferences from the "gps" SharedPreferences, each falling back to its resource default
 * when unset. Tatbestand columns come from the Mandat's data through the given resolver. The
 * footer names the place and today's date.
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
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.tools.Tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Prints a label-per-line layout. Labels are padded with spaces, which are turned into &nbsp;
 * before drawing so the runs of spaces are kept.
 */
public class WnPrinterFormatter extends BasePrinterFormatter {
    public WnPrinterFormatter(Printer printer) {
        super(printer);
    }

    @Override
    public byte[] printMandat(Mandat mandat, String title, String ort, BaseDataResolver baseDataResolver, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        HashMap<String, String> tatbestand = mandat.getTatbestandData(baseDataResolver);

        String text;
        text = "";
        text += "Aktenzeichen             : " + Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()) + "<br />";
        text += "Dienstnummer           : " + mandat.getDienstnummer() + "<br />";

        String organ = null;
        // The export service number must parse as an int, or parseInt throws NumberFormatException
        // and nothing is printed. It is the row key for both Wachorgane lookups below.
        int dienstnummer = Integer.parseInt(MandatDataSource.getInstance().getDienstnummerForExport(mandat));

        // If both organ settings are on, the col_1 lookup runs second and wins. With neither on,
        // organ stays null and the Wachorgan line is left out.
        if (Tools.getBooleanSetting(prefs, "print_organ", R.bool.print_organ)) {
            organ = baseDataResolver.getData("Wachorgane", dienstnummer, new String[]{"col_0"});
        }

        if (Tools.getBooleanSetting(prefs, "print_organ_dienstnummer", R.bool.print_organ_dienstnummer)) {
            organ = baseDataResolver.getData("Wachorgane", dienstnummer, new String[]{"col_1"});
        }
        if (organ != null)
            text += "Wachorgan                : " + organ + "<br />";

        text += "<br />";
        text += "Tatbestand                 : " + tatbestand.get("col_0") + "<br />";

        text += BaseDataResolver.Tatbestaende.getPrintText(context, tatbestand) + "<br />";

        // currency format without the currency symbol
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat) nf;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        df.setDecimalFormatSymbols(dfs);

        // The fine from col_4 is parsed as a Double and formatted with the device locale's
        // currency pattern minus its symbol, then " EUR" is appended. A missing value makes
        // Double.valueOf throw.
        String betrag = tatbestand.get("col_4");

        text += "Strafbetrag                : " + nf.format(Double.valueOf(betrag)) + " EUR<br />";

        text += "<br />";
        text += "Tag der<br />Übertretung               : " + DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + "<br />";

        if (!TextUtils.isEmpty(mandat.getParkzeit()))
            text += "Parkzeit bezahlt bis : " + mandat.getParkzeit() + "<br />";

        text += "Übertretung von        : " + DateFormat.format("kk:mm", mandat.getErstellt()) + "<br />";
        text += "Übertretung bis         : " + DateFormat.format("kk:mm", mandat.getBrzBis()) + "<br />";
        text += "Land                           : " + mandat.getLaenderkennzeichen() + "<br />";
        text += "Kennzeichen             : ";

        // A district of "*" prints the plate alone. Any other district is joined to the plate with
        // a hyphen, e.g. "W-12345".
        if (TextUtils.equals(mandat.getPolizeilicherBezirk(), "*"))
            text += mandat.getKennzeichen();
        else
            text += mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen();

        text += "<br />";
        text += "Fabrikat                     : " + mandat.getAutomarke() + "<br />";

        if (Tools.getBooleanSetting(prefs, "print_farbe", R.bool.print_farbe))
            text += "Farbe                         : " + mandat.getAutofarbe() + "<br />";

        text += "Straße/Platz               : <br />";
        text += mandat.getStrasse() + "<br />";

        if (Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer))
            text += "Hausnummer             : " + mandat.getHausnummer() + "<br />";

        text += "<br />";

        // In this block, col_1 appears only when non-empty. Info notes 1 to 3, and note 4 when
        // print_note4 is on, always add a line each, even when empty, so the block's height
        // depends only on the settings.
        if (Tools.getBooleanSetting(prefs, "print_info", R.bool.print_info)) {
            text += "Konkretisierung          : <br />";

            if (!TextUtils.isEmpty(tatbestand.get("col_1")))
                text += tatbestand.get("col_1") + "<br />";

            text += notEmpty(mandat.getInfo(), "&nbsp;&nbsp;&nbsp;") + "<br />";
            text += notEmpty(mandat.getInfo2(), "&nbsp;&nbsp;&nbsp;") + "<br />";
            text += notEmpty(mandat.getInfo3(), "&nbsp;&nbsp;&nbsp;") + "<br />";

            if (Tools.getBooleanSetting(prefs, "print_note4", R.bool.print_note4))
                text += notEmpty(mandat.getInfo4(), "&nbsp;&nbsp;&nbsp;") + "<br />";
        }

        // The eort_print setting overrides the passed-in place when it is non-empty.
        String ortName = Tools.getSetting("eort_print", null);
        if (TextUtils.isEmpty(ortName))
            ortName = ort;
        text += ortName + ", am " + DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime());

        printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahomabd.ttf"));
        printer.getPaint().setTextSize(20f);
        printer.drawString(text.replaceAll(" (?![^<]*>)", "&nbsp;"));

        return printer.getDocumentData();
    }
}
