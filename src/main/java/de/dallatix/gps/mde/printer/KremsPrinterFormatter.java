/*
 * Sets the printer's paper, builds the ticket as HTML-style text, and renders it into a bitmap
 * rather than drawing the text directly. The notes block and the address are assembled first. The
 * main text then follows a fixed order: authority, legal line, vehicle and plate with time range,
 * address, offence, notes, then identifiers. The private drawString lays out the HTML, rotates it
 * 90 degrees onto a white bitmap as wide as the print head, and passes that bitmap to
 * printer.setBitmap. printMandat then returns the printer's document bytes.
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.dallatix.btprint.printer.Printer;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Tools;

import java.util.HashMap;

public class KremsPrinterFormatter extends BasePrinterFormatter {

	public KremsPrinterFormatter(Printer printer) {
		super(printer);
	}
	
	@Override
	public byte[] printMandat(Mandat mandat, String status, String ort, BaseDataResolver dataResolver, Context context) {
		printer.setPaper(203, 72, 52);
		
		HashMap<String, String> data = mandat.getTatbestandData(dataResolver);
		
		// Each non-empty note gets its own line. The "Konkretisierung" heading and a trailing
		// break are added only when at least one note exists.
		String notes = "";
		if (!TextUtils.isEmpty(mandat.getInfo()))
			notes += mandat.getInfo() + "<br />";
		if (!TextUtils.isEmpty(mandat.getInfo2()))
			notes += mandat.getInfo2() + "<br />";
		if (!TextUtils.isEmpty(mandat.getInfo3()))
			notes += mandat.getInfo3() + "<br />";
		if (!TextUtils.isEmpty(mandat.getInfo4()))
			notes += mandat.getInfo4() + "<br />";
		if (!notes.equals(""))
			notes = "Konkretisierung:<br />" + notes + "<br />";
				
		// The "ggü" marker and the free-text supplement follow the house number, each preceded by
		// a space.
		String address = mandat.getStrasse() + " " + mandat.getHausnummer();
		if (mandat.isGegenueber())
			address += " gg" + (char)252;
		if (!TextUtils.isEmpty(mandat.getGegenueberText()))
			address += " " + mandat.getGegenueberText();
		
		String printText = "";
		printText += "Magistrat der Stadt Krems/Donau<br />"; 
		printText += (char) 220 + "bertretung gm. Par. 50 VStG - 1991<br />";
		printText += mandat.getAutomarke() + ", " + mandat.getAutofarbe() + " mit dem beh. Kennzeichen<br />";
		printText += mandat.getKennzeichenFull() + " am " + DateFormat.format("dd.MM.yyyy", mandat.getErstellt()) + " von " + DateFormat.format("kk:mm", mandat.getErstellt()) + " Uhr - " + DateFormat.format("kk:mm", mandat.getBrzBis()) + " Uhr <br />";
		printText += "in Krems, " + address + "<br />";
		printText += "Tatbestand: " + data.get("col_0") + "<br />";
		// The offence print text passes through Tools.cleanTatbestandsText before it is appended.
		printText += Tools.cleanTatbestandsText(BaseDataResolver.Tatbestaende.getPrintText(context, data)) + "<br />";
		printText += notes + "<br />";
		printText += "Identifikationsnr.:  " + mandat.getBelegnummer() + ", Dienstnr.: " + mandat.getDienstnummer();

		printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf"));
		// drawString copies this paint and sets size 19 on the copy, so the text is drawn at 19,
		// not 20.
		printer.getPaint().setTextSize(20);
		drawString(printText, printer.getPrinterHeadWidth());
		
		return printer.getDocumentData();
	}

	/**
	 * Renders the HTML into a portrait bitmap that is maxWidth wide and 98 mm high. Html.fromHtml
	 * turns the <br /> tags into line breaks, and StaticLayout wraps the lines at 85 mm.
	 */
	private void drawString(String string, int maxWidth) {
		// Working on a copy keeps the size change to 19 from altering the printer's own paint.
		android.text.TextPaint p = new android.text.TextPaint(printer.getPaint());
		p.setTextSize(19);
		Log.i("drawString", "string: " + string);
		
		int imageheight = printer.mm2px(98);
		android.text.StaticLayout textLayout = new android.text.StaticLayout(android.text.Html.fromHtml(string), p, printer.mm2px(85),
				android.text.Layout.Alignment.ALIGN_NORMAL, 1,
				0.0f, false);
		Log.i("drawString", "textLayout: " + textLayout.getWidth() + "x" + textLayout.getHeight());
		
		// RGB_565 has no alpha channel, so the bitmap is filled with white below to give a defined
		// background.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(maxWidth, imageheight, android.graphics.Bitmap.Config.RGB_565 );
		Log.i("drawString", "bitmap: " + b.getWidth() + "x" + b.getHeight());
		
		android.graphics.Canvas c = new android.graphics.Canvas(b);
		c.drawRGB(255, 255, 255);
		
		// text is drawn rotated by 90 degrees onto the bitmap
		c.save();
		// After rotate(90) and this translate, a layout point (x, y) lands at canvas (W - 4 mm -
		// y, x + 12 mm), where W is the bitmap width. The first text line sits 4 mm from the right
		// edge and later lines move leftwards. The 85 mm line width runs from 12 mm to 97 mm down,
		// inside the 98 mm height. Lines past the left edge fall outside the bitmap and are not
		// drawn.
		c.rotate(90, 0, 0);
		c.translate(printer.mm2px(12), -b.getWidth()+printer.mm2px(4));
		textLayout.draw(c);
		// restore undoes the rotation and translation, so they do not stay on the canvas.
		c.restore();
		
		printer.setBitmap(b);
	}
}
