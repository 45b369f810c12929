/*
 * Formats a Mandat as one running paragraph of prose with <br /> line breaks, drawn in regular
 * Tahoma at size 20, and returns the printer's document bytes. The info notes and the place name
 * are assembled first, then placed into a single format string together with the vehicle, time,
 * street and Tatbestand text.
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

public class VerticalPrinterFormatter extends BasePrinterFormatter {
    public VerticalPrinterFormatter(Printer printer) {
        super(printer);
    }

    @Override
    public byte[] printMandat(Mandat mandat, String title, String ort, BaseDataResolver baseDataResolver, Context context) {
        HashMap<String, String> tatbestand = mandat.getTatbestandData(baseDataResolver);

        String text;
        text = "";

        // Each non-empty info note adds one line. If any note exists, the block is prefixed once
        // with "Konkretisierung: ", so notes "A" and "B" give "Konkretisierung: A<br />B<br />".
        if (!TextUtils.isEmpty(mandat.getInfo()))
            text += mandat.getInfo() + "<br />";

        if (!TextUtils.isEmpty(mandat.getInfo2()))
            text += mandat.getInfo2() + "<br />";

        if (!TextUtils.isEmpty(mandat.getInfo3()))
            text += mandat.getInfo3() + "<br />";

        if (!TextUtils.isEmpty(mandat.getInfo4()))
            text += mandat.getInfo4() + "<br />";

        if (!text.equals(""))
            text = "Konkretisierung: " + text;

        // A place name stored in the eort_print setting takes precedence. The passed-in ort is
        // used only when that setting is empty or unset.
        String ortName = Tools.getSetting("eort_print", null);
        if (TextUtils.isEmpty(ortName))
            ortName = ort;

        // The day count line appears only when getErsatzTage is above 1. The plate is always
        // written as district, hyphen, plate, and the trailing date is the print date rather than
        // the creation date.
        text = String.format("Sie haben Ihr Fahrzeug %s, %s, mit dem behördlichen<br />" +
                        "Kennzeichen %s am %s um %s Uhr<br />am Parkplatz %s<br />" +
                        "widerrechtlich abgestellt.<br />" +
                        "Tatbestand: %s<br />%s%s<br />" +
                        "Identifikationsnummer %s, Dienstnummer: %s<br />" +
                        "%s, am %s",
                mandat.getAutomarke(), mandat.getAutofarbe(),
                mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen(),
                DateFormat.format("dd.MM.yyyy", mandat.getErstellt()),
                DateFormat.format("kk:mm", mandat.getErstellt()),
                mandat.getStrasse(),
                Tools.cleanTatbestandsText(BaseDataResolver.Tatbestaende.getPrintText(context, tatbestand)),
                mandat.getErsatzTage() > 1 ? "Anzahl der Tage: " + mandat.getErsatzTage() + "<br />" : "",
                text,
                mandat.getBelegnummer(),
                mandat.getDienstnummer(),
                ortName,
                DateFormat.format("dd.MM.yyyy", Calendar.getInstance().getTime()));

        printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf"));
        printer.getPaint().setTextSize(20f);

        // Only spaces outside tags become &nbsp;. The lookahead skips spaces that reach a ">"
        // before any "<", so "a b<br />" becomes "a&nbsp;b<br />" and the tag stays intact.
        printer.drawString(text.replaceAll(" (?![^<]*>)", "&nbsp;"), 90f);
        return printer.getDocumentData();
    }
}
