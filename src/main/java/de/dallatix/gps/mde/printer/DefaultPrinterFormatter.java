/*
 * Lays out a penalty notice for one Mandat as markup text: <br /> line breaks, <b> and <big> tags,
 * and header and footer templates taken from settings. The printer draws this text and returns its
 * document bytes. Most lines depend on boolean settings read through Tools, some of them from the
 * "gps" preferences, and on columns of the offence row returned by getTatbestandData. The amount,
 * the file number and the plate are filled into the "#...#" placeholders of both the header and
 * the footer. The font is chosen last and set on the printer's paint just before drawing, because
 * bold is handled differently depending on which font path succeeds.
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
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

public class DefaultPrinterFormatter extends BasePrinterFormatter {
    public DefaultPrinterFormatter(Printer printer) {
        super(printer);
    }

    @Override
    public byte[] printMandat(Mandat mandat, String parkzeit, String defaultEort, BaseDataResolver dataResolver, Context context) {
        SharedPreferences settings = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        HashMap<String, String> tatbestand_data = mandat.getTatbestandData(dataResolver);

        // Uses the default locale's currency format but replaces the symbol with "EUR ", so the
        // amount prints with that prefix.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();

        decimalFormatSymbols.setCurrencySymbol("EUR ");
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

        String data = "";

        // Column col_4 holds the base amount. If it is null or not numeric, parseDouble throws and
        // nothing is printed.
        double strafbetrag = Double.parseDouble(tatbestand_data.get("col_4"));

        // With replacement days the amount is multiplied; for example, col_4 "20" with 3 days
        // gives 60. Zero days keeps the base amount.
        if (mandat.getErsatzTage() > 0) {
            strafbetrag = strafbetrag * mandat.getErsatzTage();
        }

        String header = notEmpty(Tools.getSetting("printer_header", null), "");

        if (!TextUtils.isEmpty(header)) {
            header = header.replace("#Zahlungsbetrag#", numberFormat.format(strafbetrag))
                    .replace("#Aktenzahl#", Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()))
                    .replace("#Kennzeichen#", mandat.getKennzeichenFull());

            header += "<br /><br />";
        }

        // The file number is left-padded with "0" to the print length of the checksum provider;
        // the same padded value fills "#Aktenzahl#" in the header and footer.
        data += "Aktenzeichen             : " + Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()) + "<br />";
        data += "Dienstnummer           : " + mandat.getDienstnummer() + "<br />";

        // The export service number must parse as an int, or NumberFormatException is thrown. It
        // is the key for the Wachorgane lookups below.
        int dienstnummer = Integer.parseInt(MandatDataSource.getInstance().getDienstnummerForExport(mandat));

        String organ = Tools.getBooleanSetting(settings, "print_organ", R.bool.print_organ) ?
                dataResolver.getData("Wachorgane", dienstnummer, new String[]{"col_0"}) :
                null;

        // When print_organ_dienstnummer is set, the col_1 value replaces the col_0 name, even if
        // print_organ is off. If both settings are off, organ stays null and the line is left out.
        if (Tools.getBooleanSetting(settings, "print_organ_dienstnummer", R.bool.print_organ_dienstnummer))
            organ = dataResolver.getData("Wachorgane", dienstnummer, new String[]{"col_1"});

        if (organ != null) {
            data += "Wachorgan                : " + organ + "<br />";
        }

        data += "<br />";

        data += "Tatbestand                : " + Tools.padLeft(tatbestand_data.get("col_0"), "0", 3) + "<br />";

        String printText = BaseDataResolver.Tatbestaende.getPrintText(context, tatbestand_data);

        if (Tools.getBooleanSetting("print_tatbestand_fett", R.bool.print_tatbestand_fett))
            data += "<b>" + printText + "</b>";
        else
            data += printText;

        data += "<br />";

        if (Tools.getBooleanSetting("print_tatbestand_newline", R.bool.print_tatbestand_newline)) {
            data += "<br />";
        }

        if (Tools.getBooleanSetting("ui_widmung", R.bool.ui_widmung)) {
            if (Tools.getBooleanSetting("print_widmung_header", R.bool.print_widmung_header)) {
                data += "Widmung                   : ";
            }

            data += mandat.getWidmung() + "<br />";
        }

        if (strafbetrag > 0) {
            data += "Strafbetrag                : <b><big>" + numberFormat.format(strafbetrag) + "</big></b><br />";
            data += "<br />";
        }

        data += "Tag der<br />Übertretung               : " + DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + "<br />";

        // The time block follows a fixed precedence. ui_parkzeit_ende wins first: it prints the
        // stored parking start and end when an end exists, and the creation time otherwise.
        // Failing that, a "von/bis" range from the creation time to getBrzBis is printed if the
        // force setting is on, or print_zeitraum is on for type 1, or col_3 is not "0" for type 0
        // or 1, or col_12 is "J". Otherwise only the creation time is printed.
        if (Tools.getBooleanSetting("ui_parkzeit_ende", R.bool.ui_parkzeit_ende)) {
            if (TextUtils.isEmpty(mandat.getParkzeitEnde())) {
                data += "um                            : " + DateFormat.format("kk:mm", mandat.getErstellt()) + "<br />";
            } else {
                data += "von                            : " + mandat.getParkzeit() + "<br />";
                data += "bis                             : " + mandat.getParkzeitEnde() + "<br />";
            }
        } else if (Tools.getBooleanSetting(settings, "print_zeitraum_force", R.bool.print_zeitraum_force) || (mandat.getType() == 1 && Tools.getBooleanSetting(settings, "print_zeitraum", R.bool.print_zeitraum))
                || (mandat.getType() == 1 && !tatbestand_data.get("col_3").equals("0"))
                || (mandat.getType() == 0 && !tatbestand_data.get("col_3").equals("0"))
                || TextUtils.equals(tatbestand_data.get("col_12"), "J")) {
            data += "von                            : " + DateFormat.format("kk:mm", mandat.getErstellt()) + "<br />";
            data += "bis                             : " + DateFormat.format("kk:mm", mandat.getBrzBis()) + "<br />";
        } else {
            data += "um                            : " + DateFormat.format("kk:mm", mandat.getErstellt()) + "<br />";
        }

        if (Tools.getBooleanSetting(settings, "print_parkzeit", R.bool.print_parkzeit) && !TextUtils.isEmpty(mandat.getParkzeit())) {
            data += "Erlaubte Parkzeit        : " + mandat.getParkzeit() + "<br />";
        }

        data += "Land                          : " + mandat.getLaenderkennzeichen() + "<br />";

        data += "Kennzeichen              : ";

        // A district of "*" means the plate is printed alone; any other district is put in front
        // of it with a dash.
        if (TextUtils.equals(mandat.getPolizeilicherBezirk(), "*"))
            data += mandat.getKennzeichen() + "<br />";
        else
            data += mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen() + "<br />";


        data += "Fabrikat                     : " + mandat.getAutomarke() + "<br />";

        if (Tools.getBooleanSetting(settings, "print_farbe", R.bool.print_farbe)) {
            data += "Farbe                         : " + mandat.getAutofarbe() + "<br />";
        }

        data += "<br />";

        if (settings.getBoolean("mode_parkplatz", false)) {
            data += "Straße/Parkplatz           : <br />";
            data += mandat.getStrasse() + "<br />";
        } else {
            data += "Straße/Platz               : <br />";
            data += mandat.getStrasse() + (mandat.isGegenueber() ? " ggü" : "") + " " + mandat.getGegenueberText() + "<br />";
        }

        // More than one replacement day prints the day count; the house number is printed only
        // when there are no replacement days and ui_hausnummer is on.
        if (mandat.getErsatzTage() > 1) {
            data += "Ersatztage             : " + mandat.getErsatzTage() + "<br />";
        } else if (mandat.getErsatzTage() == 0 && Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer)) {
            data += "Hausnummer             : " + mandat.getHausnummer() + "<br />";
        }

        data += "<br />";

        if (settings.getBoolean("print_konkretisierung", true)) {
            data += "Konkretisierung          : <br />";

            if (!TextUtils.isEmpty(tatbestand_data.get("col_1"))) {
                data += tatbestand_data.get("col_1") + "<br />";
            }
        }

        String infoSeparator;
        // The separator is set only when the three info lines are printed, so the model check
        // below can act only in that case.
        if (Tools.getBooleanSetting(settings, "print_info", R.bool.print_info)) {
            data += mandat.getInfo() + "<br />";
            data += mandat.getInfo2() + "<br />";
            data += mandat.getInfo3() + "<br />";
            infoSeparator = "<br /><br /><br />";
        } else {
            infoSeparator = "";
        }

        if (Tools.getBooleanSetting(settings, "print_note4", R.bool.print_note4)) {
            data += mandat.getInfo4() + "<br />";
        }

        // On the Nautiz_X9 model, a backtick is added after the text when it ends in three breaks
        // in a row, for example when the last two info lines are empty and no fourth note follows.
        if (Build.MODEL.equals("Nautiz_X9") && !TextUtils.isEmpty(infoSeparator)) {
            if (data.endsWith(infoSeparator)) {
                data = data.substring(0, data.length()-infoSeparator.length()) + infoSeparator + "`";
            }
        }

        data += "<br />";

        // The place comes from eort_print, or from defaultEort when that is empty. With print_zone
        // on, a non-empty rayon name from col_1 replaces it; the date printed is the current date,
        // not the date of the offence.
        String ort = Tools.getSetting("eort_print", null);
        if (TextUtils.isEmpty(ort)) ort = defaultEort;

        if (Tools.getBooleanSetting(settings, "print_zone", R.bool.print_zone)) {
            String rayon = BaseDataResolver.getInstance().getData("Rayone", mandat.getRayonID(), new String[]{"col_1"});

            if (!TextUtils.isEmpty(rayon)) {
                ort = rayon;
            }
        }

        data += ort + ", am " + DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime());

        String footer = Tools.getSetting("printer_footer", null);

        if (!TextUtils.isEmpty(footer)) {
            footer = "<br /><br />" + footer;

            footer = footer.replace("#Zahlungsbetrag#", numberFormat.format(strafbetrag))
                    .replace("#Aktenzahl#", Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()))
                    .replace("#Kennzeichen#", mandat.getKennzeichenFull());
        } else {
            footer = "";
        }

        Typeface typeface = null;

        // On Android Q and later, the custom family already has a bold face, so bold printing
        // wraps the body, though not the header or footer, in <b> tags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            typeface = BasePrinterFormatter.createTypeface(context);

            if (typeface != null) {
                if (Tools.getBooleanSetting(settings, "print_bold", R.bool.print_bold)) {
                    data = "<b>" + data + "</b>";
                }
            }

        }

        // check font again as createTypeface() might have returned null
        if (typeface == null) {
            // On this fallback path, bold is done by loading the bold font file for all the text
            // instead of by tags.
            typeface = Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf");

            if (Tools.getBooleanSetting(settings, "print_bold", R.bool.print_bold)) {
                typeface = Typeface.createFromAsset(context.getAssets(), "font/tahomabd.ttf");
            }
        }

        printer.getPaint().setTypeface(typeface);

        // A fixed text size of 20 is set before drawing, and a closing break follows the footer;
        // the returned bytes come from the printer's document after the draw.
        printer.getPaint().setTextSize(20.F);
        printer.drawString(header + data + footer + "<br />");

        return printer.getDocumentData();
    }
}
