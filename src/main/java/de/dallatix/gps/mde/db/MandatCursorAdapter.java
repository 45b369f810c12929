/*
 * Fills list item views with Mandat rows from a cursor. newView and bindView both build a Mandat
 * from the adapter's current cursor row and hand it to updateView. updateView writes the person or
 * plate, the address, the creation time, an optional Widmung line and the remaining time.
 * showWidmung is read once in the constructor, so a changed setting only takes effect in a new
 * adapter.
 */
package de.dallatix.gps.mde.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Tools;

import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;

public class MandatCursorAdapter extends CursorAdapter {

	private BaseDataResolver baseData;
	private int layout;
	private boolean showWidmung = false;

	public MandatCursorAdapter(Context context, Cursor cursor, int layout, BaseDataResolver baseData) {
		super(context, cursor);
		this.layout = layout;
		this.baseData = baseData;
		showWidmung = Tools.getBooleanSetting("ui_widmung", R.bool.ui_widmung);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		// getCursor() is the same cursor CursorAdapter positions for this row.
		Mandat mandat = Mandat.fromCursor(getCursor(), baseData);
		updateView(view, mandat);
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {

		Mandat mandat = Mandat.fromCursor(getCursor(), baseData);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		updateView(v, mandat);

		return v;

	}

	public void updateView(View view, Mandat mandat) {
		try {
			// Types 0 and 1 show the plate. Type 2 shows the surname in upper case plus the first
			// name and hides the remaining time. Other types leave textPerson as last bound.
			if (mandat.getType() == 1 || mandat.getType() == 0) {
				((TextView) view.findViewById(R.id.textPerson)).setText(mandat.getLaenderkennzeichen() + " " + mandat.getPolizeilicherBezirk() + mandat.getKennzeichen());
			} else if (mandat.getType() == 2) {
				((TextView) view.findViewById(R.id.textPerson)).setGravity(Gravity.LEFT);
				((TextView) view.findViewById(R.id.textPerson)).setText(mandat.getNachname().toUpperCase() + " " + mandat.getVorname());
				view.findViewById(R.id.textRestzeit).setVisibility(View.GONE);
			}
			((TextView) view.findViewById(R.id.textStrasse)).setText(mandat.getStrasse() + " " + mandat.getHausnummer());
			((TextView) view.findViewById(R.id.textErstellt)).setText(DateFormat.format("kk:mm", mandat.getErstellt()));
			view.findViewById(R.id.textErstellt).setVisibility(View.VISIBLE);
			// The Widmung view is only touched when the setting is on; an empty Widmung hides and
			// clears it.
			if (showWidmung && !TextUtils.isEmpty(mandat.getWidmung())) {
				TextView textWidmung = view.findViewById(R.id.textWidmung);
				textWidmung.setVisibility(View.VISIBLE);
				textWidmung.setText("Widmung: " + mandat.getWidmung());
			} else if (showWidmung) {
				TextView textWidmung = view.findViewById(R.id.textWidmung);
				textWidmung.setText("");
				textWidmung.setVisibility(View.GONE);
			}

			Date now = Calendar.getInstance().getTime();
			long restzeit = 0;
			try {
				// Seconds until brzBis. For example, a brzBis 90 s ahead gives 90. A past date is
				// clamped to 0 below, and a failure such as a missing brzBis leaves 0.
				restzeit = (mandat.getBrzBis().getTime() - now.getTime()) / 1000;
			} catch (Exception e) {
				// without a brzBis date the remaining time stays 0
			}
			if (restzeit < 0)
				restzeit = 0;
			((TextView) view.findViewById(R.id.textRestzeit)).setText(Tools.secToTime(restzeit, true, true));
			// Zero shows red and anything else black. A status other than VOR or VORSTORNO then
			// overrides this with blue.
			if (restzeit == 0) {
				((TextView) view.findViewById(R.id.textRestzeit)).setTextColor(0xFFCC0000);
			} else {
				((TextView) view.findViewById(R.id.textRestzeit)).setTextColor(Color.BLACK);
			}
			if (!mandat.getStatus().equals("VOR") && !mandat.getStatus().equals("VORSTORNO")) {
				((TextView) view.findViewById(R.id.textRestzeit)).setTextColor(0xFF0000CC);
			}

			view.requestFocus();
		} catch (Exception e) {
			// Any binding error is reported to ACRA instead of propagating, so the view may be
			// left partly filled.
			ACRA.getErrorReporter().handleException(e);
		}
	}

}
