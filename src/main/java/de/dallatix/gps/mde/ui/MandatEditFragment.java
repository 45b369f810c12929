/*
 * Loads one Mandat by id and shows it in an edit form whose layout depends on its type: types 0
 * and 1 share one layout, and type 2 adds person, Zeugen and an optional vehicle and plate
 * section. The options menu drives every action: saving, copying, navigation, notes, printer
 * choice and printing, with canEdit recomputed in onPrepareOptionsMenu from the current status.
 * Printing runs as a chain of gates in doPrintMenuAction: validation, print time, mobile parking
 * check, confirmation, GPS, printer connection, then checksum. It continues through askForStatus
 * and prepearePrint to print, whose write thread and progress handler end in onPrintComplete,
 * which locks the form, fetches a location, saves and backs up. The record, canEdit, openStatus,
 * the print counters and volatile flags, the scanned Belegnummer and the pending Belegnummer
 * runnable are state shared between these steps and the dialogs and activity results that re-enter
 * them.
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatix.btprint.connection.BluetoothServiceInterface;
import com.dallatix.btprint.connection.PrinterService;
import com.dallatix.btprint.printer.Printer;
import com.dallatix.btprint.utils.PrinterSelector;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.TrackingDataSource;
import de.dallatix.gps.mde.mpark.ParkingRequest;
import de.dallatix.gps.mde.printer.BasePrinterFormatter;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.FilterableArrayAdapter;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.MobileParkingTask;
import de.dallatix.gps.mde.tools.PrinterDiscoverDialog;
import de.dallatix.gps.mde.tools.TimedLocationRequest;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.checksum.ChecksumProvider;
import de.dallatix.gps.mde.widget.FilterableAutocomplete;
import de.dallatix.gps.mde.widget.FilterableSpinnerDialog;
import de.dallatix.gps.mde.widget.KioskDialog;
import de.dallatix.gps.mde.widget.KioskProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;

import org.acra.ACRA;

public class MandatEditFragment extends Fragment {
	/**
	 * Status the record had when the fragment was created, before any change here; compared with
	 * the current status to tell whether the record left "VOR" during this session.
	 */
	private String openStatus = null;
	/**
	 * Countdown timer; onStart replaces it and onStop cancels it, and this first instance gives
	 * onStop something to cancel when no countdown was started.
	 */
	Timer timer = new Timer();
	/**
	 * Recomputed in onPrepareOptionsMenu: true only while the status is null or "VOR". hasChanges,
	 * the print gates and onPrintComplete read it, so a finished record reports no changes and
	 * skips the status, checksum and confirmation steps.
	 */
	private boolean canEdit = true;
	/**
	 * Belegnummer decoded from a QR scan result; when it equals the record's number the next print
	 * skips the checksum dialog, and it is cleared after that one use.
	 */
	private String scannedBelegNr = null;
	private Mandat mandat;
	/**
	 * Action to run once BelegnummerActivity returns a valid number; when null, onActivityResult
	 * shows the list instead.
	 */
	private Runnable belegnummerBlockSuccessRunnable = null;
	/**
	 * Short country code the country watcher last wrote into its own field, so the watcher can
	 * recognise that echo and leave the region field alone.
	 */
	private String editLPCountryTextKurz = "";
	/**
	 * Set when the Zeugen dialog is confirmed; hasChanges then treats a type 2 record as changed,
	 * since the Zeugen text is not compared field by field.
	 */
	private boolean zugenEditWasOpen = false;
	/**
	 * Printer connection used for connect, write and disconnect; created once per fragment in
	 * onCreate.
	 */
	private PrinterService printerService;
	/**
	 * Written by the print thread and read by the progress runnable once the thread has ended and
	 * the wait time is over.
	 */
	private volatile boolean finalPrintState;
	/**
	 * Set by the print thread when its write has ended.
	 */
	private volatile boolean printFinished;

	/**
	 * Looks the id up in the whole activity hierarchy, not in the fragment's own view, so it only
	 * works once the view is attached; onCreateView therefore uses view.findViewById instead.
	 */
	private View findViewById(int viewID) { return this.getActivity().findViewById(viewID); }

	/**
	 * The id travels in the arguments bundle under "id", which onCreate reads back, so it survives
	 * the fragment being recreated.
	 */
	public static MandatEditFragment newInstance(long mandatID) {
		MandatEditFragment fragment = new MandatEditFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("id", mandatID);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// openStatus is captured right after loading, before assignBelegnummer or any dialog can
		// change the status.
		long mandatID = this.getArguments().getLong("id");
		this.mandat = MandatDataSource.getInstance().get(mandatID, BaseDataResolver.getInstance());
		this.openStatus = this.mandat.getStatus();
		printerService = new PrinterService(getActivity());

		// A type 2 record without a Zeuge gets the value from Tools.getOtherDienstnummer for its
		// Dienstnummer as default; the Zeugen dialog later keeps this value as the prefix of the
		// stored text.
		if (mandat.getType() == 2 && TextUtils.isEmpty(mandat.getZeuge())) {
			mandat.setZeuge(String.valueOf(Tools.getOtherDienstnummer(mandat.getDienstnummer())));
		}

		// Called here and again in onResume, so the number check is repeated each time the
		// fragment comes back to the front.
		this.assignBelegnummer();
		this.setHasOptionsMenu(true);

		Logger.u("Mandat bearbeiten", this.mandat.toString() + " öffne Mandat");
	}

	@Override
	public void onResume() {
		super.onResume();

		// The view exists by now, so the activity-wide lookup finds the Belegnummer text and shows
		// the number that was just checked.
		this.assignBelegnummer();
		((TextView) this.findViewById(R.id.textBelegNr)).setText(mandat.getBelegnummer());
	}

	/**
	 * An empty or "0" Belegnummer is taken from the counter in Tools for the type and the index
	 * derived from the Dienstnummer; askForStatus sets "0" for records closed without printing, so
	 * such a record gets a fresh number here.
	 */
	private void assignBelegnummer() {
		Logger.u("Mandat bearbeiten", this.mandat.toString() + " suche nächste freie Belegnummer");
		if (TextUtils.isEmpty(mandat.getBelegnummer()) || mandat.getBelegnummer().equals("0")) {
			mandat.setBelegnummer(Tools.getBelegnummer(mandat.getType(), Tools.getOrdnungswachenIndex(mandat.getDienstnummer())));
			Logger.i("Belegnummer[ID: " + mandat.getID() + "]", "Set for first time to " + mandat.getBelegnummer() + " (Status: " + mandat.getStatus() + ")");
		}
		else {
			Logger.i("Belegnummer[ID: " + mandat.getID() + "]", "was already set to " + mandat.getBelegnummer() + " (Status: " + mandat.getStatus() + ")");
		}

		// Only unfinished records are rechecked: while canUseBelegnummer rejects the number, the
		// counter is advanced and its next value taken, so the loop ends only on a number the data
		// source accepts; finished records keep their stored number.
		if (mandat.getStatus() == null || mandat.getStatus().equals("VOR")) {
			while (!MandatDataSource.getInstance().canUseBelegnummer(mandat.getBelegnummer(), mandat.getType())) {
				Tools.nextBelegnummer(mandat.getType(), Tools.getOrdnungswachenIndex(mandat.getDienstnummer()));
				Logger.i("Belegnummer[ID: " + mandat.getID() + "]", mandat.getBelegnummer() + " is in use. Next is " + Tools.getBelegnummer(mandat.getType(), Tools.getOrdnungswachenIndex(mandat.getDienstnummer())));
				mandat.setBelegnummer(Tools.getBelegnummer(mandat.getType(), Tools.getOrdnungswachenIndex(mandat.getDienstnummer())));
			}
		}

		Logger.u("Mandat bearbeiten", this.mandat.toString() + " Belegnummer gefunden");

		// The Dienstnummer is refreshed from Tools.getDienstnummer for a null status, or for
		// status "VOR" on types 0 and 1; type 2 records keep theirs.
		if (mandat.getStatus() == null || (mandat.getStatus().equals("VOR") && (mandat.getType() == 1 || mandat.getType() == 0))) {
			mandat.setDienstnummer(Tools.getDienstnummer(mandat.getType()));
		}
	}

	/**
	 * Sets item visibility from status, type and settings, and as a side effect sets canEdit;
	 * invalidateOptionsMenu after printing therefore both refreshes the menu and locks editing.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Null or "VOR" is the editable state: copy and camera are hidden, notes and printer
		// choice shown, and the camera-before-print and edit items follow their settings.
		if (mandat.getStatus() == null || mandat.getStatus().equals("VOR")) {
			this.setMenuVisible(menu, R.id.menu_copy, false);
			this.setMenuVisible(menu, R.id.menu_camera, false);

			this.setMenuVisible(menu, R.id.menu_camera_before_print, Tools.getSetting("ui_photo_before_print", false));
			this.setMenuVisible(menu, R.id.menu_notes, true);
			this.setMenuVisible(menu, R.id.menu_edit, Tools.getSetting("ui_edit_mandat", false));
			this.setMenuVisible(menu, R.id.menu_print_setting, true);

			canEdit = true;
		}
		else {
			// Finished records can be copied and photographed; print is only offered when the
			// status is one of Mandat.PRINT_TYPES.
			this.setMenuVisible(menu, R.id.menu_copy, true);
			this.setMenuVisible(menu, R.id.menu_camera, true);

			this.setMenuVisible(menu, R.id.menu_camera_before_print, false);
			this.setMenuVisible(menu, R.id.menu_notes, false);
			this.setMenuVisible(menu, R.id.menu_edit, false);
			canEdit = false;
			this.setMenuVisible(menu, R.id.menu_print, Arrays.asList(Mandat.PRINT_TYPES).contains(mandat.getStatus()));
			this.setMenuVisible(menu, R.id.menu_print_setting, false);

			// A type 2 record with status "ANZ" never gets the print item.
			if (mandat.getType() == 2 && mandat.getStatus().equals("ANZ")) {
				this.setMenuVisible(menu, R.id.menu_print, false);
			}
		}

		// Uses the status at opening, not the current one: with web sync, a record that was
		// already past "VOR" when opened gets no camera items.
		if (!this.openStatus.equals("VOR") && "web".equals(Tools.getSetting("sync_method", getString(R.string.sync_method)))) {
			this.setMenuVisible(menu, R.id.menu_camera, false);
			this.setMenuVisible(menu, R.id.menu_camera_before_print, false);
		}

		if (!Tools.getBooleanSetting("ui_copy", R.bool.ui_copy)) {
			this.setMenuVisible(menu, R.id.menu_copy, false);
		}

		if (!Tools.getBooleanSetting("ui_change_printer_in_mandat", R.bool.ui_change_printer_in_mandat)) {
			this.setMenuVisible(menu, R.id.menu_print_setting, false);
		}

		// Column col_7 of the Tatbestand data holds a Lueckentext id; an empty value or "0" means
		// no list exists, and then type 1 also loses its notes item.
		HashMap<String, String> arrayMap = mandat.getTatbestandData(BaseDataResolver.getInstance());

		String lueckentextID = arrayMap.get("col_7");
		if (lueckentextID == null) lueckentextID = "";
		if (!lueckentextID.equals("") && !lueckentextID.equals("0") && canEdit) {
			this.setMenuVisible(menu, R.id.menu_lueckentext, true);
		}
		else {
			this.setMenuVisible(menu, R.id.menu_lueckentext, false);
			if (mandat.getType() == 1) this.setMenuVisible(menu, R.id.menu_notes, false);
		}

		if (mandat.getType() == 0 || mandat.getType() == 1) {

		}

		// The Sicherstellung item exists only for type 2 while editable.
		if (mandat.getType() == 2 && canEdit) {
			this.setMenuVisible(menu, R.id.menu_sicherstellung, true);
		}
		else {
			this.setMenuVisible(menu, R.id.menu_sicherstellung, false);
		}

		// Type 2 never prints from this menu; it is closed through the finish item, which only
		// shows while editable, overriding the print visibility set above.
		if (mandat.getType() == 2) {
			this.setMenuVisible(menu, R.id.menu_print, false);
			this.setMenuVisible(menu, R.id.menu_finish, this.canEdit);
		}
		else {
			this.setMenuVisible(menu, R.id.menu_finish, false);
		}
	}

	/**
	 * The lookup is guarded because a menu item id may be absent from the inflated menu.
	 */
	private void setMenuVisible(Menu menu, int id, boolean visible) {
		if (menu.findItem(id) != null) menu.findItem(id).setVisible(visible);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items the activity or an earlier fragment added from staying next
		// to this fragment's menu.
		menu.clear();
		inflater.inflate(R.menu.activity_main_print, menu);
	}

	/**
	 * Builds the form from the record and the base data tables; later steps read the form back
	 * through the activity-wide lookup in save and hasChanges.
	 */
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// Types 0 and 1 share one layout, in which the plate is only shown as text built from
		// country, region and number.
		if (mandat.getType() == 0 || mandat.getType() == 1) {
			view = inflater.inflate(R.layout.input_mandat_edit, container, false);

			((TextView) view.findViewById(R.id.textKennzeichen)).setText(String.format("%s %s %s", mandat.getLaenderkennzeichen(), mandat.getPolizeilicherBezirk(), mandat.getKennzeichen()));
		}
		else if (mandat.getType() == 2) {
			// Type 2 has an editable plate, a Zeugen field and a checkbox that shows or hides the
			// vehicle rows.
			view = inflater.inflate(R.layout.input_mandat_edit_ow, container, false);

			((TextView) view.findViewById(R.id.textPerson)).setText(mandat.getNachname().toUpperCase() + " " + mandat.getVorname());

			// A final copy of the view for the listeners below.
			final View finalView = view;

			((CheckBox) ((View) view.findViewById(R.id.checkBoxFahrzeug))).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				// Shows or hides the six vehicle and plate rows; save and hasChanges also read
				// this checkbox to decide whether those fields count.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					finalView.findViewById(R.id.tableRowLKZ).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					finalView.findViewById(R.id.tableRowBezirk).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					finalView.findViewById(R.id.tableRowKennzeichen).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					finalView.findViewById(R.id.tableRowArt).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					finalView.findViewById(R.id.tableRowMarke).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					finalView.findViewById(R.id.tableRowFarbe).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});

			// The Zeugen field opens a multi-line dialog instead of being edited in place.
			view.findViewById(R.id.editZeugen).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Three fixed lines, filtered by Consts.alphaNumericFilter, prefilled with the
					// displayed Zeugen text.
					final EditText input = new EditText(getActivity());
					input.setFilters(new InputFilter[]{Consts.alphaNumericFilter});
					input.setSingleLine(false);
					input.setLines(3);
					input.setMaxLines(3);
					input.setGravity(Gravity.START | Gravity.TOP);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					input.setText(mandat.getZeuge(true));

					KioskDialog dialog = new KioskDialog(getActivity());
					dialog.setTitle("Zeugen");
					dialog.setView(input);
					dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Marks the record as changed for hasChanges before the new value is
							// stored.
							zugenEditWasOpen = true;

							String value = input.getEditableText().toString();

							// Stored as the other Dienstnummer, a pipe, then the typed text; with
							// 12 as other Dienstnummer and "X" typed, the value is "12|X". The
							// field then shows getZeuge(true) of that value.
							mandat.setZeuge(String.valueOf(Tools.getOtherDienstnummer(mandat.getDienstnummer())) + "|" + value);

							((EditText) findViewById(R.id.editZeugen)).setText(mandat.getZeuge(true));

							((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
					// Cancel keeps the old value and only hides the keyboard.
					dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
					dialog.show();

					// Focus and a forced keyboard come after show so the input has a window to
					// attach to.
					input.requestFocus();
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			});

			((EditText) view.findViewById(R.id.editZeugen)).setText(mandat.getZeuge(true));


			((FilterableAutocomplete) view.findViewById(R.id.editLPRegion)).setCanHasCustomEntry(false);
			((FilterableAutocomplete) view.findViewById(R.id.editLPRegion)).setMaxLength(3);
			((FilterableAutocomplete) view.findViewById(R.id.editLPRegion)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

			// Country entries from the Laender table; the watcher below expects the short code to
			// be the first space-separated word of an entry.
			ArrayAdapter<String> countryAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getSortedData("Laender", "_id", "col_1", "col_0"));
			((FilterableAutocomplete) view.findViewById(R.id.editLPCountry)).setAdapter(countryAdapter1);
			((FilterableAutocomplete) view.findViewById(R.id.editLPCountry)).setCanHasCustomEntry(false);
			((FilterableAutocomplete) view.findViewById(R.id.editLPCountry)).addTextChangedListener(new TextWatcher() {
				// Not used; only onTextChanged reacts.
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				// Text with a space is a chosen entry: its first word becomes the short code and
				// country id. "A" or "D" loads that code's Bezirke list into the region field;
				// other codes set the region to "*" and make it unclickable. Writing the code back
				// as the field text fires this watcher again; that echo has no space and equals
				// editLPCountryTextKurz, so nothing changes. Any other text resets the region to
				// "*". Example: choosing "D Name" stores "D" and loads the "D" districts.
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (s.toString().contains(" ") || TextUtils.equals(editLPCountryTextKurz, s.toString())) {
						if (s.toString().contains(" ")) {
							String entry = s.toString();
							String kurz = entry.split(" ")[0].trim();
							int countryID = BaseDataResolver.getInstance().getIntID("Laender", new String[][]{{"col_1", kurz}});

							mandat.setLaenderkennzeichen(kurz);
							mandat.setLaenderkennzeichenID(countryID);

							if (kurz.equals("A") || kurz.equals("D")) {
								ArrayAdapter<String> bezirkeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("Bezirke", "col_1", new String[][]{{"col_0", kurz}}));
								((FilterableAutocomplete) finalView.findViewById(R.id.editLPRegion)).setAdapter(bezirkeAdapter);
								finalView.findViewById(R.id.editLPRegion).setClickable(true);
								((FilterableAutocomplete) finalView.findViewById(R.id.editLPRegion)).setText("");
							}
							else {
								((FilterableAutocomplete) finalView.findViewById(R.id.editLPRegion)).setAdapter(null);
								((FilterableAutocomplete) finalView.findViewById(R.id.editLPRegion)).setText("*");
								finalView.findViewById(R.id.editLPRegion).setClickable(false);
							}

							editLPCountryTextKurz = kurz;
							((FilterableAutocomplete) finalView.findViewById(R.id.editLPCountry)).setText(kurz);
						}
					}
					else {
						((FilterableAutocomplete) finalView.findViewById(R.id.editLPRegion)).setAdapter(null);
						((FilterableAutocomplete) finalView.findViewById(R.id.editLPRegion)).setText("*");
						finalView.findViewById(R.id.editLPRegion).setClickable(false);
					}
				}

				// Not used; only onTextChanged reacts.
				public void afterTextChanged(Editable s) { }
			});

			((CheckBox) view.findViewById(R.id.checkBoxFahrzeug)).setChecked(!TextUtils.isEmpty(mandat.getLaenderkennzeichen()) | !TextUtils.isEmpty(mandat.getPolizeilicherBezirk()) | !TextUtils.isEmpty(mandat.getKennzeichen()));

			// The vehicle box set just above is checked when any of country, region or plate is
			// filled; an empty country starts as "A".
			if (TextUtils.isEmpty(mandat.getLaenderkennzeichen())) {
				((FilterableAutocomplete) view.findViewById(R.id.editLPCountry)).setSelectionText("A", false);
			}
			else {
				((FilterableAutocomplete) view.findViewById(R.id.editLPCountry)).setSelectionText(mandat.getLaenderkennzeichen(), false);
			}

			((FilterableAutocomplete) view.findViewById(R.id.editLPRegion)).setSelectionText(mandat.getPolizeilicherBezirk());
			((EditText) view.findViewById(R.id.editLP)).setText(mandat.getKennzeichen());
		}

		// The entered Belegnummer row is shown only when ui_belegnummer is on and only for types 1
		// and 0, each reading its own setting; type 2 hides it.
		if (Tools.getSetting("ui_belegnummer", false)) {
			view.findViewById(R.id.tableRowBelegnummer).setVisibility(View.VISIBLE);

			if (mandat.getType() == 1) {
				((TextView) view.findViewById(R.id.textBelegnummer)).setText("Eingegebene Belegnummer: " + Tools.getSetting("belegnummer_ui_kurzpark", ""));
			}
			else if (mandat.getType() == 0) {
				((TextView) view.findViewById(R.id.textBelegnummer)).setText("Eingegebene Belegnummer: " + Tools.getSetting("belegnummer_ui_ruhend", ""));
			}
			else {
				view.findViewById(R.id.tableRowBelegnummer).setVisibility(View.GONE);
			}
		}
		else {
			view.findViewById(R.id.tableRowBelegnummer).setVisibility(View.GONE);
		}

		// Tatbestand columns by name: col_0 the case code, col_1 and col_2 the texts, col_4 the
		// amount, col_7 the Lueckentext id.
		HashMap<String, String> arrayMap = mandat.getTatbestandData(BaseDataResolver.getInstance());

		// One listener serves the four info buttons: each maps to its edit field and a position
		// from 1 to 4 that selects the Bemerkungstexte for the record's Tatbestand.
		View.OnClickListener onInfoButtonClicked = new View.OnClickListener() {
			public void onClick(final View v) {
				int bemerkungID = 0;

				int idNeu = 0;

				switch (v.getId()) {
					case R.id.btnInfo:
						idNeu = R.id.editInfo;
						bemerkungID = 1;
						break;
					case R.id.btnInfo2:
						idNeu = R.id.editInfo2;
						bemerkungID = 2;
						break;
					case R.id.btnInfo3:
						idNeu = R.id.editInfo3;
						bemerkungID = 3;
						break;
					case R.id.btnInfo4:
						idNeu = R.id.editInfo4;
						bemerkungID = 4;
						break;
				}

				// Sort 0 when the setting reads "numerisch", otherwise 1.
				int sort = "numerisch".equals(Tools.getSetting("ui_bemerkungstexte_sort", getActivity().getString(R.string.ui_tatbestand_sort))) ? 0 : 1;
				String[] rows = BaseDataResolver.getInstance().getFilteredBemerkungstexte(mandat.getTatbestandVSTVID(), bemerkungID, sort, true);
				final FilterableArrayAdapter adapter = new FilterableArrayAdapter(getActivity(), R.layout.filterable_spinner_dropdown_item, rows);

				final int finalIdNeu = idNeu;
				FilterableSpinnerDialog dialog = new FilterableSpinnerDialog(getActivity(), 0, adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String selectedItem = (String) adapter.getItem(which);
						// Takes the text after the first space, so "12 Text" becomes "Text";
						// without a space indexOf gives -1, the substring starts at 0 and the
						// whole item is kept.
						String selectedText = selectedItem.substring(selectedItem.indexOf(" ") + 1);
						((EditText) findViewById(finalIdNeu)).setError(null);
						((EditText) findViewById(finalIdNeu)).setText(selectedText);

						dialog.dismiss();
					}
				}, false);
				dialog.show();
			}
		};

		// All four info rows are visible for every type, filled from the record and limited by
		// Consts.alphaNumericFilter.
		view.findViewById(R.id.TableRowInfo).setVisibility(View.VISIBLE);
		view.findViewById(R.id.TableRowInfo2).setVisibility(View.VISIBLE);
		view.findViewById(R.id.TableRowInfo3).setVisibility(View.VISIBLE);
		view.findViewById(R.id.TableRowInfo4).setVisibility(View.VISIBLE);
		view.findViewById(R.id.btnInfo).setOnClickListener(onInfoButtonClicked);
		view.findViewById(R.id.btnInfo2).setOnClickListener(onInfoButtonClicked);
		view.findViewById(R.id.btnInfo3).setOnClickListener(onInfoButtonClicked);
		view.findViewById(R.id.btnInfo4).setOnClickListener(onInfoButtonClicked);
		((EditText) view.findViewById(R.id.editInfo)).setText(mandat.getInfo());
		((EditText) view.findViewById(R.id.editInfo)).setFilters(new InputFilter[]{Consts.alphaNumericFilter});
		((EditText) view.findViewById(R.id.editInfo2)).setText(mandat.getInfo2());
		((EditText) view.findViewById(R.id.editInfo2)).setFilters(new InputFilter[]{Consts.alphaNumericFilter});
		((EditText) view.findViewById(R.id.editInfo3)).setText(mandat.getInfo3());
		((EditText) view.findViewById(R.id.editInfo3)).setFilters(new InputFilter[]{Consts.alphaNumericFilter});
		((EditText) view.findViewById(R.id.editInfo4)).setText(mandat.getInfo4());
		((EditText) view.findViewById(R.id.editInfo4)).setFilters(new InputFilter[]{Consts.alphaNumericFilter});

		// Street type and status are not shown in this form.
		view.findViewById(R.id.textStrassenArt).setVisibility(View.GONE);
		view.findViewById(R.id.textStatusLabel).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.textStatus).setVisibility(View.INVISIBLE);
		// In parking-lot mode the house number row is hidden when ui_hausnummer is off, or when
		// the street matches an entry in Parkplaetze.
		if (Tools.getSetting("mode_parkplatz", false)) {
			((TextView) view.findViewById(R.id.textStrasseLabel)).setText("Straße/Parkplatz");

			if (Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer)) {
				if (BaseDataResolver.getInstance().hasData("Parkplaetze")) {
					if (BaseDataResolver.getInstance().getData("Parkplaetze", "_id", new String[][]{{"col_0", mandat.getStrasse()}}).length > 0) {
						view.findViewById(R.id.TableRow06).setVisibility(View.GONE);
					}
				}
			}
			else {
				view.findViewById(R.id.TableRow06).setVisibility(View.GONE);
			}
		}

		// With ui_widmung on and no value on the record, the first Widmung whose col_1 is "J" is
		// preselected; custom entries are not allowed.
		if (Tools.getBooleanSetting("ui_widmung", R.bool.ui_widmung)) {
			view.findViewById(R.id.tableRowWidmung).setVisibility(View.VISIBLE);
			((FilterableAutocomplete) view.findViewById(R.id.editWidmung)).setAdapter(new FilterableArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("Widmung", "col_0")));
			if (TextUtils.isEmpty(mandat.getWidmung())) {
				String[] values = BaseDataResolver.getInstance().getData("Widmung", "col_0", new String[][]{{"col_1", "J"}});
				if (values.length >= 1) ((FilterableAutocomplete) view.findViewById(R.id.editWidmung)).setSelectionText(values[0]);
			}
			else {
				((FilterableAutocomplete) view.findViewById(R.id.editWidmung)).setSelectionText(mandat.getWidmung());
			}
			((FilterableAutocomplete) view.findViewById(R.id.editWidmung)).setCanHasCustomEntry(false);
		}
		else {
			view.findViewById(R.id.tableRowWidmung).setVisibility(View.GONE);
		}

		((TextView) view.findViewById(R.id.textDienstNr)).setText(String.valueOf(mandat.getDienstnummer()));
		((TextView) view.findViewById(R.id.textStrasse)).setText(mandat.getStrasse());

		// The house number row shows the number followed by the Gegenueber text when one exists;
		// with ui_hausnummer off the row is hidden.
		if (Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer)) {
			((TextView) view.findViewById(R.id.textHausNr)).setText(mandat.getHausnummer() + " " + (TextUtils.isEmpty(mandat.getGegenueberText()) ? "" : mandat.getGegenueberText()));

		}
		else {
			view.findViewById(R.id.TableRow06).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.textGegenueber)).setText(mandat.isGegenueber() ? "Gegenüber" : "");

		((TextView) view.findViewById(R.id.textBelegNr)).setText(mandat.getBelegnummer());
		((TextView) view.findViewById(R.id.textErstellt)).setText(
				DateFormat.format("dd.MM.yyyy kk:mm:ss", mandat.getErstellt()));

		// A Rayon with no name in Rayone is shown under the label "Zone" with its numeric id
		// instead.
		String rayonName = BaseDataResolver.getInstance().getData("Rayone", mandat.getRayonID(), new String[]{"col_0"});
		if (TextUtils.isEmpty(rayonName)) {
			((TextView) view.findViewById(R.id.textRayonLabel)).setText("Zone");
			((TextView) view.findViewById(R.id.textRayon)).setText(String.valueOf(mandat.getRayonID()));
		}
		else {
			((TextView) view.findViewById(R.id.textRayonLabel)).setText("Rayon");
			((TextView) view.findViewById(R.id.textRayon)).setText(rayonName);
		}

		((TextView) view.findViewById(R.id.textCaseType)).setText(arrayMap.get("col_6"));
		((TextView) view.findViewById(R.id.textCaseDetail)).setText(arrayMap.get("_id"));

		if (mandat.getType() == 1) {
			((TextView) view.findViewById(R.id.textCaseDetail)).setText("");
			((TextView) view.findViewById(R.id.textCaseType)).setText(Tools.padLeft(arrayMap.get("_id"), "0", 3));
		}

		((TextView) view.findViewById(R.id.textCaseDetail)).setText("");
		((TextView) view.findViewById(R.id.textCaseType)).setText(Tools.padLeft(arrayMap.get("col_0"), "0", 3));

		// The case text is the cleaned col_2, plus col_1 on a new line when ui_paragraph is on.
		String bemerkung = Tools.cleanTatbestandsText(arrayMap.get("col_2"));
		if (Tools.getBooleanSetting("ui_paragraph", R.bool.ui_paragraph)) bemerkung += "\n" + arrayMap.get("col_1");
		((TextView) view.findViewById(R.id.textCaseDetailText)).setText(bemerkung);

		// With ErsatzTage set, col_4 is read as an amount per day and multiplied: "30" and 3 days
		// show 90. In that case col_4 must parse as an integer, or Integer.valueOf throws.
		if (mandat.getErsatzTage() > 0) {
			int betragProTag = Integer.valueOf(arrayMap.get("col_4"));
			((TextView) view.findViewById(R.id.textCaseMoney)).setText(String.valueOf(betragProTag * mandat.getErsatzTage()));
		}
		else {
			((TextView) view.findViewById(R.id.textCaseMoney)).setText(arrayMap.get("col_4"));
		}

		// Vehicle types sorted by col_2 as a number, then by name; the filtering adapter is used
		// only when ui_kfz_art_filter is on.
		String[] values = BaseDataResolver.getInstance().getSortedData("KFZArten", "CAST(col_2 AS INTEGER) ASC, col_0 ASC", "col_0");
		((FilterableAutocomplete) view.findViewById(R.id.editFzArt)).setAdapter(Tools.getSetting("ui_kfz_art_filter", false) ? new FilterableArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, values) : new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, values));
		if (!TextUtils.isEmpty(mandat.getAutotyp())) {
			((FilterableAutocomplete) view.findViewById(R.id.editFzArt)).setSelectionText(mandat.getAutotyp());
		}
		else {
			// A record without Autotyp gets Tools.lastKfzArt, the static value save stores, so a
			// new record starts with the type of the last one saved.
			FilterableAutocomplete editFzArt = ((FilterableAutocomplete) view.findViewById(R.id.editFzArt));
			ListAdapter kfzArtenAdapter = editFzArt.getAdapter();

			boolean isLastExist = false;
			// The remembered type is kept only if it is one of the adapter's items.
			if (!TextUtils.isEmpty(Tools.lastKfzArt)) {
				for (int i = 0; i < kfzArtenAdapter.getCount(); i++) {
					if (Tools.lastKfzArt.equals("") || Tools.lastKfzArt.equals(kfzArtenAdapter.getItem(i))) {
						isLastExist = true;
						break;
					}
				}
			}

			// Otherwise, when isValueEqual reports col_2 alike across KFZArten, "PKW" or
			// "Personenkraftwagen" is chosen if listed; else the first item.
			if (!isLastExist) {
				if (BaseDataResolver.getInstance().isValueEqual("KFZArten", "col_2")) {
					for (int i = 0; i < kfzArtenAdapter.getCount(); i++) {
						if ("PKW".equals(kfzArtenAdapter.getItem(i)) || "Personenkraftwagen".equals(kfzArtenAdapter.getItem(i))) {
							Tools.lastKfzArt = kfzArtenAdapter.getItem(i).toString();
							break;
						}
					}
				}
				else {
					Tools.lastKfzArt = kfzArtenAdapter.getItem(0).toString();
				}
			}

			editFzArt.setSelectionText(Tools.lastKfzArt);
		}

		((FilterableAutocomplete) view.findViewById(R.id.editFzArt)).setShowKeyboard(false);
		((FilterableAutocomplete) view.findViewById(R.id.editFzArt)).setCanHasCustomEntry(false);

		// Makes come from Fabrikate; filtering depends on ui_kfz_marke_filter and custom entries
		// are not allowed.
		String[] fabrikate = BaseDataResolver.getInstance().getData("Fabrikate", "col_0");
		((FilterableAutocomplete) view.findViewById(R.id.editFzMarke)).setAdapter(Tools.getSetting("ui_kfz_marke_filter", false) ? new FilterableArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, fabrikate) : new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, fabrikate));
		if (!TextUtils.isEmpty(mandat.getAutomarke())) ((FilterableAutocomplete) view.findViewById(R.id.editFzMarke)).setSelectionText(mandat.getAutomarke());
		((FilterableAutocomplete) view.findViewById(R.id.editFzMarke)).setCanHasCustomEntry(false);

		// Colours come from Farben; filtering depends on ui_kfz_farbe_filter.
		String[] eigenschaften = BaseDataResolver.getInstance().getData("Farben", "col_0");
		((FilterableAutocomplete) view.findViewById(R.id.editFzFarbe)).setAdapter(Tools.getBooleanSetting("ui_kfz_farbe_filter", R.bool.ui_kfz_farbe_filter) ? new FilterableArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, eigenschaften) : new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, eigenschaften));
		if (!TextUtils.isEmpty(mandat.getAutofarbe())) ((FilterableAutocomplete) view.findViewById(R.id.editFzFarbe)).setSelectionText(mandat.getAutofarbe());
		((FilterableAutocomplete) view.findViewById(R.id.editFzFarbe)).setCanHasCustomEntry(false);

		// The Lueckentext row appears only when col_7 names a list; its items are the LueckenTexte
		// rows whose col_0 equals that id, and any listed entry may then be edited.
		final String lueckentextID = arrayMap.get("col_7");
		if (!TextUtils.isEmpty(lueckentextID) && !TextUtils.equals(lueckentextID, "0")) {
			view.findViewById(R.id.tableRowLueckentext).setVisibility(View.VISIBLE);
			((FilterableAutocomplete) view.findViewById(R.id.editLueckentext)).setAdapter(new FilterableArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("LueckenTexte", "col_1", new String[][]{{"col_0", lueckentextID}})));
			if ((mandat.getLueckentext() != null) && !mandat.getLueckentext().equals("")) {
				((FilterableAutocomplete) view.findViewById(R.id.editLueckentext)).setSelectionText(mandat.getLueckentext());
			}
			((FilterableAutocomplete) view.findViewById(R.id.editLueckentext)).setCanHasCustomEntry(false);
			((FilterableAutocomplete) view.findViewById(R.id.editLueckentext)).setCanEditAnyEntry(true);
		}
		else {
			view.findViewById(R.id.tableRowLueckentext).setVisibility(View.GONE);
		}

		// A record that is no longer "VOR" is read-only: every selector, info field and info
		// button is disabled.
		if (!mandat.getStatus().equals("VOR")) {
			view.findViewById(R.id.editFzArt).setEnabled(false);
			view.findViewById(R.id.editFzMarke).setEnabled(false);
			view.findViewById(R.id.editFzFarbe).setEnabled(false);
			view.findViewById(R.id.editLueckentext).setEnabled(false);
			view.findViewById(R.id.editWidmung).setEnabled(false);

			view.findViewById(R.id.editInfo).setEnabled(false);
			view.findViewById(R.id.editInfo2).setEnabled(false);
			view.findViewById(R.id.editInfo3).setEnabled(false);
			view.findViewById(R.id.editInfo4).setEnabled(false);

			view.findViewById(R.id.btnInfo).setEnabled(false);
			view.findViewById(R.id.btnInfo2).setEnabled(false);
			view.findViewById(R.id.btnInfo3).setEnabled(false);
			view.findViewById(R.id.btnInfo4).setEnabled(false);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();


		// While the record cannot be printed yet, a countdown to BrzBis is shown and refreshed
		// every second, starting after 1 ms.
		if (!this.mandat.canPrintMandat()) {
			// A cancelled Timer cannot schedule again, so each start needs a new one.
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					try {
						// Seconds left until BrzBis: 90000 ms ahead gives 90, shown via
						// Tools.secToTime.
						final long seconds = (mandat.getBrzBis().getTime() - Calendar.getInstance().getTime().getTime()) / 1000;

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									// At zero or below the timer stops itself and the countdown
									// disappears. Exceptions are caught, so a tick after the
									// fragment has been detached is dropped.
									if (seconds <= 0) {
										timer.cancel();
										findViewById(R.id.textCountdown).setVisibility(View.GONE);
										return;
									}

									((TextView) findViewById(R.id.textCountdown)).setText(Tools.secToTime(seconds, true, true));
								}
								catch (Exception e) {}
							}
						});
					}
					catch (Exception e) { }
				}
			}, 1, 1000);
		}
		else {
			findViewById(R.id.textCountdown).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStop() {
		// Stops the countdown while the fragment is not visible; onStart creates a new one.
		timer.cancel();
		super.onStop();
	}

	/**
	 * The add, back and edit items share one flow: with changes, ask to save; Yes checks the
	 * Belegnummer block, saves, then navigates; No checks the block and navigates without saving.
	 * Without changes the block is checked, a backup made, then navigation. While the block check
	 * is pending nothing navigates here; onActivityResult later shows the list.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		KioskDialog messgebox;

		switch (item.getItemId()) {
			// Opens a new edit fragment with id -1, passing the current record.
			case R.id.menu_add: {
				if (this.hasChanges()) {
					messgebox = new KioskDialog(getActivity());

					messgebox.setMessage("Änderungen speichern?");
					messgebox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							if (checkBelegnummerBlock()) return;

							if (!save(false)) return;

							((MainActivity) getActivity()).showEditFragment(-1, mandat);
						}
					});
					messgebox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							if (checkBelegnummerBlock()) return;
							((MainActivity) getActivity()).showEditFragment(-1, mandat);
						}
					});
					messgebox.show();
				}
				else {
					if (checkBelegnummerBlock()) return true;

					createBackupAndCleanUp();
					((MainActivity) getActivity()).showEditFragment(-1, mandat);
				}

				break;
			}
			// Returns to the list.
			case R.id.menu_back: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " verlasse Bearbeitung");
				if (this.hasChanges()) {
					messgebox = new KioskDialog(getActivity());

					messgebox.setMessage("Änderungen speichern?");
					messgebox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							if (checkBelegnummerBlock()) return;

							if (!save(false)) return;

							((MainActivity) getActivity()).showListFragment(mandat);
						}
					});
					messgebox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							if (checkBelegnummerBlock()) return;
							((MainActivity) getActivity()).showListFragment(mandat);
						}
					});
					messgebox.show();
				}
				else {
					if (checkBelegnummerBlock()) return true;

					createBackupAndCleanUp();
					((MainActivity) getActivity()).showListFragment(mandat);
				}

				break;
			}
			// Photos for an already finished record.
			case R.id.menu_camera: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " starte Kameradialog");
				PhotoGridActivity.startInstance(getActivity(), this.mandat);
				break;
			}
			// Photos taken before the print, offered while editable when ui_photo_before_print is
			// on.
			case R.id.menu_camera_before_print: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " starte Kameradialog vor Ausdruck");
				PhotoGridActivity.startInstance(getActivity(), this.mandat, true);
				break;
			}
			// Every copy run makes a backup, copies the record, shows the list and opens the copy.
			// It is passed to checkBelegnummerBlock so that, when a new number block is required,
			// it runs only after BelegnummerActivity returns a valid number.
			case R.id.menu_copy: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " kopiere Mandat");

				// Types 0 and 1 copy to an app mode from the activity's copy options: a single
				// option is confirmed, several are offered as a list.
				if (mandat.getType() == 0 || mandat.getType() == 1) {
					final ArrayList<MainActivity.NavigatorEntry> copyOptions = ((MainActivity) getActivity()).getCopyOptions();

					if (copyOptions.size() == 1) {
						messgebox = new KioskDialog(getActivity());
						messgebox.setMessage("Wirklich kopieren?");
						messgebox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Runnable copyRun = new Runnable() {
									public void run() {
										createBackupAndCleanUp();

										int appType = copyOptions.get(0).getId();

										Mandat copy = MandatDataSource.getInstance().copy(mandat, MainActivity.getInstanceType(appType), true);
										((MainActivity)getActivity()).showListFragment(mandat);
										((MainActivity)getActivity()).showEditFragmentForAppMode(copy.getID(), appType);
									}
								};

								if (!checkBelegnummerBlock(copyRun)) {
									copyRun.run();
								}
							}
						});
						// The neutral No button with a null listener only closes the dialog.
						messgebox.setNeutralButton(R.string.no, null);
						messgebox.show();
					}
					else {
						String[] items = new String[copyOptions.size()];

						for (int i = 0; i < copyOptions.size(); i++) {
							items[i] = copyOptions.get(i).toString();
						}

						final AlertDialog.Builder selectionDialog = new AlertDialog.Builder(getActivity());
						selectionDialog.setTitle("Kopieren nach").setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								Runnable copyRun = new Runnable() {
									public void run() {
										createBackupAndCleanUp();

										int appType = copyOptions.get(which).getId();
										Mandat copy = MandatDataSource.getInstance().copy(mandat, MainActivity.getInstanceType(appType), true);
										((MainActivity)getActivity()).showListFragment(mandat);
										((MainActivity) getActivity()).showEditFragmentForAppMode(copy.getID(), appType);
									}
								};

								if (!checkBelegnummerBlock(copyRun)) {
									copyRun.run();
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).create().show();
					}
				}
				else {
					// Type 2 always copies into the mode for R.string.title_section5.
					Runnable copyRun = new Runnable() {
						public void run() {
							createBackupAndCleanUp();

							Mandat copy = MandatDataSource.getInstance().copy(mandat, MainActivity.getInstanceType(R.string.title_section5), true);
							((MainActivity)getActivity()).showListFragment(mandat);
							((MainActivity) getActivity()).showEditFragmentForAppMode(copy.getID(), R.string.title_section5);
						}
					};

					if (!checkBelegnummerBlock(copyRun)) {
						copyRun.run();
					}
				}

				break;
			}
			// Reopens the same record in a new edit fragment.
			case R.id.menu_edit: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " verlasse Bearbeitung");
				if (this.hasChanges()) {
					messgebox = new KioskDialog(getActivity());

					messgebox.setMessage("Änderungen speichern?");
					messgebox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							if (checkBelegnummerBlock()) return;

							if (!save(false)) return;

							((MainActivity) getActivity()).showEditFragment(mandat.getID());
						}
					});
					messgebox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							if (checkBelegnummerBlock()) return;
							((MainActivity) getActivity()).showEditFragment(mandat.getID());
						}
					});
					messgebox.show();
				}
				else {
					if (checkBelegnummerBlock()) return true;

					createBackupAndCleanUp();
					((MainActivity) getActivity()).showEditFragment(mandat.getID());
				}

				break;
			}
			// Starts the print gate chain with the default arguments.
			case R.id.menu_print: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " starte Druckvorgang");
				this.doPrintMenuAction();
				break;
			}
			// Finishing only works while editable; askForStatus then sets the final status, and
			// for type 2 that ends without printing.
			case R.id.menu_finish: {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " schließe Mandat ab");

				if (!this.canEdit) {
					Logger.u("Mandat bearbeiten", this.mandat.toString() + " Mandat bereist abgeschlossen");
				}
				else {
					this.askForStatus();
				}

				break;
			}
			// The chosen printer name becomes the last known printer, which the connection step in
			// doPrintMenuAction uses.
			case R.id.menu_print_setting: {
				PrinterDiscoverDialog discoverDialog = new PrinterDiscoverDialog(getActivity());
				discoverDialog.show(Tools.getLastKnowPrinter(getActivity()), new PrinterDiscoverDialog.PrinterDiscoverInterface() {
					public void onChanged(String printerName) {
						Log.i("PrinterDiscoverDialog", "callback returned printer " + printerName);
						Tools.setLastKnowPrinter(getActivity(), printerName);
					}

					public void onError(String errorMessage) {
						Log.e("PrinterDiscoverDialog", "callback returned " + errorMessage);
					}
				});
				break;
			}
			// Opens the Lueckentext selector as if it were tapped.
			case R.id.menu_lueckentext: {
				this.findViewById(R.id.editLueckentext).performClick();

				break;
			}
			// Type 1 edits its Lueckentext under the title "Konkretisierung"; other types edit
			// Info.
			case R.id.menu_notes: {
				final EditText input = new EditText(getActivity());
				input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
				input.setText(mandat.getInfo());
				input.setSingleLine(true);
				input.setImeOptions(EditorInfo.IME_ACTION_NONE);

				input.setFilters(new InputFilter[]{Consts.alphaNumericFilter});

				String title = "Notizen";

				if (this.mandat.getType() == 1) {
					input.setText(mandat.getLueckentext());
					title = "Konkretisierung";
				}

				KioskDialog dialog = new KioskDialog(getActivity());
				dialog.setTitle(title);
				dialog.setView(input);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getEditableText().toString();
						if (mandat.getType() == 1) {
							mandat.setLueckentext(value);
						}
						else {
							// save copies every info field from the form into the record, so the
							// new value goes into editInfo first; otherwise save would put the old
							// field text back.
							mandat.setInfo(value);
							((EditText) findViewById(R.id.editInfo)).setText(value);
						}
						save(false);

						((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				});
				dialog.show();

				input.requestFocus();
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				break;
			}

			// Edits Info2 for type 2; the value is mirrored into editInfo2 before saving for the
			// same reason as the notes.
			case R.id.menu_sicherstellung: {
				final EditText input = new EditText(getActivity());
				input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
				input.setText(mandat.getInfo2());
				input.setSingleLine(true);
				input.setImeOptions(EditorInfo.IME_ACTION_NONE);

				input.setFilters(new InputFilter[]{Consts.alphaNumericFilter});

				String title = "Sicherstellung";

				KioskDialog dialog = new KioskDialog(getActivity());
				dialog.setTitle(title);
				dialog.setView(input);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getEditableText().toString();
						mandat.setInfo2(value);
						((EditText) findViewById(R.id.editInfo2)).setText(value);
						save(false);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				});
				dialog.show();

				input.requestFocus();
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				break;
			}
		}

		// Every item counts as handled.
		return true;
	}

	private boolean doPrintMenuAction() {
		// The confirmation setting decides whether the "print now?" question is still to be asked.
		return this.doPrintMenuAction(false, false, Tools.getSetting("ui_confirm_before_print", false));
	}

	private boolean doPrintMenuAction(final boolean skipMobilePark, final boolean skipGps) {
		// Used on re-entry after the mobile parking and connection dialogs, with the confirmation
		// state taken from settings again.
		return this.doPrintMenuAction(skipMobilePark, skipGps, Tools.getSetting("ui_confirm_before_print", false));
	}

	/**
	 * Each gate either returns true after showing a dialog whose buttons re-enter this method with
	 * flags set, or lets the next gate run. skipMobilePark skips the mobile parking gate, skipGps
	 * skips its online test, and previewConfirmed true means the print question is still to be
	 * asked.
	 */
	private boolean doPrintMenuAction(final boolean skipMobilePark, final boolean skipGps, final boolean previewConfirmed) {
		// Each print request starts counting again, so print_twice in onPrintComplete gives
		// exactly one extra print.
		prints = 1;
		// save stores the form even when required fields are empty; a false result only stops the
		// print and leaves the error marks on the fields.
		if (!this.save(true, true)) {
			Logger.u("Mandat bearbeiten", this.mandat.toString() + " Druckvorgang abgebrochen. Nicht alle Pflichfelder gefüllt");
			return true;
		}

		// Before BrzBis the record cannot be printed; the toast shows the time from which printing
		// is possible.
		if (!this.mandat.canPrintMandat()) {
			Logger.u("Mandat bearbeiten", this.mandat.toString() + " Druckvorgang abgebrochen. Mandat kann noch nicht gedruckt werden");

			Toast.makeText(getActivity(), "Mandat kann noch nicht gedruckt werden\nDruck ist ab " + DateFormat.format("kk:mm", this.mandat.getBrzBis()) + " Uhr möglich", Toast.LENGTH_LONG).show();
			return true;
		}

		if (mandat.getType() == 1) {
			if (TextUtils.isEmpty(this.mandat.getLueckentext())) {
			}
		}

		// The mobile parking gate applies only when ui_mobilepark_muss and mode_mpark are on, for
		// type 1 or for type 0 with ui_mobilepark_rv, while editable and not skipped.
		if (Tools.getBooleanSetting("ui_mobilepark_muss", R.bool.ui_mobilepark_muss) & Tools.getBooleanSetting("mode_mpark", R.bool.mode_mpark) & (this.mandat.getType() == 1 || (this.mandat.getType() == 0 && Tools.getBooleanSetting("ui_mobilepark_rv", R.bool.ui_mobilepark_rv))) && this.canEdit && !skipMobilePark) {
			// Without a check yet: online, or with the online test skipped, the user is asked to
			// run the query; offline, the wireless settings or a skip is offered, and the skip
			// re-enters with skipGps true so the query question follows.
			if (!this.mandat.hasMobileParkCheck()) {
				if (Tools.isOnline(getActivity()) || skipGps) {
					if (Tools.getSetting("mode_gps_tracking", false)) {
						TrackingDataSource.getInstance().createEventEntry("data_on");
					}

					Logger.u("Mandat bearbeiten", this.mandat.toString() + " Druckvorgang abgebrochen. Mobileparkabfrage noch nicht durchgeführt");
					final KioskDialog mobileParkQuestionDialog = new KioskDialog(getActivity());
					mobileParkQuestionDialog.setMessage("Es wurde noch keine Mobileparkabfrage durchgeführt!\nJetzt durchführen?");
					mobileParkQuestionDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							// Query by zone from the Rayon id, region, plate and country, with
							// exact matching and the zone ignored.
							new DialogMobileParkingTask(getActivity()).execute(new ParkingRequest().zone(String.valueOf(mandat.getRayonID())).region(mandat.getPolizeilicherBezirk()).lp(mandat.getKennzeichen()).behavior(ParkingRequest.Behavior.EXACT).ignoreZone(true).countryCode(mandat.getLaenderkennzeichen()).build());
						}
					});
					mobileParkQuestionDialog.setNegativeButton("Nein", null);
					mobileParkQuestionDialog.show();
					return true;
				}
				else {
					if (Tools.getSetting("mode_gps_tracking", false)) {
						TrackingDataSource.getInstance().createEventEntry("data_off");
					}

					final AlertDialog.Builder mpGpsMessageBox = new AlertDialog.Builder(getActivity());

					mpGpsMessageBox.setMessage("Mobile Datenverbindung ist nicht aktiviert!");
					mpGpsMessageBox.setPositiveButton("Jetzt aktivieren", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							getActivity().startActivity(callGPSSettingIntent);
						}
					});
					mpGpsMessageBox.setNegativeButton("Überspringen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							doPrintMenuAction(skipMobilePark, true);
						}
					});
					mpGpsMessageBox.show();
					return true;
				}
			}

			// With a check already stored the query still runs again here; only the buttons of its
			// result dialog re-enter with skipMobilePark true.
			new DialogMobileParkingTask(getActivity()).execute(new ParkingRequest().zone(String.valueOf(mandat.getRayonID())).region(mandat.getPolizeilicherBezirk()).lp(mandat.getKennzeichen()).behavior(ParkingRequest.Behavior.EXACT).ignoreZone(true).countryCode(mandat.getLaenderkennzeichen()).build());
			return true;
		}

		// Answering Yes re-enters with previewConfirmed false, so the question is asked once per
		// request.
		if (previewConfirmed && this.canEdit) {
			KioskDialog previewDialog = new KioskDialog(getActivity());
			previewDialog.setTitle("Mandat drucken");
			previewDialog.setMessage("Möchten Sie dieses Mandat jetzt ausdrucken?");
			previewDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int c) {
					doPrintMenuAction(skipMobilePark, skipGps, false);
				}
			});
			previewDialog.setNegativeButton("Nein", null);
			previewDialog.show();

			return true;
		}

		// With GPS required and switched off, a tracking event is logged and the location settings
		// offered; printing must then be started again from the menu.
		if (Consts.ENABLE_GPS && !Tools.isGpsEnabled(getActivity())) {
			if (Tools.getSetting("mode_gps_tracking", false)) {
				TrackingDataSource.getInstance().createEventEntry("gps_off");
			}

			AlertDialog.Builder gpsMessageBox = new AlertDialog.Builder(getActivity());

			gpsMessageBox.setMessage("GPS ist nicht aktiviert!");
			gpsMessageBox.setPositiveButton("Jetzt aktivieren", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					getActivity().startActivity(callGPSSettingIntent);
				}
			});
			gpsMessageBox.show();

			return true;
		}
		else {
			if (Consts.ENABLE_GPS && Tools.getSetting("mode_gps_tracking", false)) {
				TrackingDataSource.getInstance().createEventEntry("gps_on");
			}
		}

		// Not connected: a background thread connects to the last known printer and, once
		// connected, re-enters on the UI thread so every gate runs again with the connection in
		// place.
		Logger.i("Print", "Ist ein Drucker verbunden? " + (printerService.isConnected() ? "JA" : "NEIN"));

		if (!printerService.isConnected()) {
			Logger.u("Mandat bearbeiten", this.mandat.toString() + " kein Drucker verbunden. Stelle Verbindung her");
			final KioskProgressDialog progressDialog = new KioskProgressDialog(getActivity());
			progressDialog.setMessage("Warte auf Drucker");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			(new Thread(new Runnable() {
				// The connect call runs off the UI thread, so the callbacks switch back to it for
				// dialogs and the next step.
				public void run() {
					printerService.connectWithAddress(Tools.getLastKnowPrinter(getActivity()), new BluetoothServiceInterface() {
						public void onConnecting(String device) {

						}

						public void onConnected(PrinterService service, String deviceName, String deviceAddresse) {
							Logger.u("Mandat bearbeiten", mandat.toString() + " verbunden mit " + deviceName + " (" + deviceAddresse + "). Starte Druckvorgang neu");

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									doPrintMenuAction(skipMobilePark, false, previewConfirmed);
									progressDialog.dismiss();
								}
							});
						}

						public void onError(final String message, final Exception exception) {
							Logger.u("Mandat bearbeiten", mandat.toString() + " Fehler bei der Verbindung mit dem Drucker: " + message);
							Logger.e("ConnectWithPrinter", "Device " + Tools.getLastKnowPrinter(getActivity()) + message, exception);

							BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
							// After a failed connection Bluetooth is switched off. If the adapter
							// accepts that, this thread polls every 200 ms until it reports it
							// off, and only then shows the error dialog.
							if (adapter.isEnabled()) {
								Logger.i("ConnectWithPrinter", "turning off bluetooth after error");
								if (adapter.disable()) {
									while (adapter.isEnabled()) {
										SystemClock.sleep(200);
									}
								}
								Logger.i("ConnectWithPrinter", "bluetooth is now off");
							}

							// A failed connection only shows its message; printing is not retried
							// automatically.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();

									KioskDialog dialog = new KioskDialog(getActivity());
									dialog.setTitle("Fehler bei der Verbindung");
									dialog.setMessage(message);
									dialog.setPositiveButton(android.R.string.ok, null);
									dialog.show();
								}
							});
						}

						public void onMessageReceived(byte[] message) {

						}

						public void onMessageSent(byte[] message) {

						}
					});
				}

			})).start();
		}
		else if (!this.canEdit) {
			// A finished record is printed again directly, without status, checksum or
			// confirmation steps.
			Logger.u("Mandat bearbeiten", this.mandat.toString() + " wiederholter Ausdruck");
			this.print();
		}
		else {
			Logger.u("Mandat bearbeiten", this.mandat.toString() + " prüfe Prüfziffer");
			Logger.i("QR-Print", "scannedBelegNr=" + this.scannedBelegNr);
			// A scanned QR code that matches the Belegnummer replaces the checksum entry once; the
			// value is cleared so the next print asks again.
			if (this.scannedBelegNr != null && this.scannedBelegNr.equals(this.mandat.getBelegnummer())) {
				this.scannedBelegNr = null;
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " Prüfziffer über QR code");
				this.askForStatus();
			}
			else if (mandat.getType() == 1 || mandat.getType() == 0) {
				// With Validate.NONE the checksum step is skipped for types 0 and 1.
				if (Tools.checksumProvider.getPrintValidate() == ChecksumProvider.Validate.NONE) {
					Logger.u("Mandat bearbeiten", this.mandat.toString() + " Prüfziffer nicht nötig (Validate=None)");
					this.askForStatus();
					return true;
				}

				// Digits only, with a Go action that presses OK.
				final EditText input = new EditText(getActivity());
				input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				input.setKeyListener(DigitsKeyListener.getInstance(false, false));
				input.setImeOptions(EditorInfo.IME_ACTION_GO);

				final KioskDialog dialog = new KioskDialog(getActivity());
				dialog.setTitle("Prüfziffer");
				dialog.setMessage("Prüfziffer für " + Tools.checksumProvider.getPrintDialogTitle(this.mandat.getBelegnummer()) + ":");
				dialog.setView(input);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getEditableText().toString();
						// The entry must be numeric and equal to getPrintChecksum of the
						// Belegnummer read as a long, so the Belegnummer has to be numeric here. A
						// wrong entry only shows a toast; a right one closes the dialog and moves
						// on to askForStatus.
						if (TextUtils.isEmpty(value) || !Tools.isNumeric(value) || Long.valueOf(value) != Tools.checksumProvider.getPrintChecksum(Long.valueOf(mandat.getBelegnummer()))) {
							Toast.makeText(getActivity(), "Prüfziffer falsch!", Toast.LENGTH_SHORT).show();
						}
						else {
							dialog.dismiss();

							Logger.u("Mandat bearbeiten", mandat.toString() + " richtige Prüfziffer eingegeben");
							askForStatus();
						}
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				});
				// Cancelling drops the printer connection made for this print.
				dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						printerService.disconnect();
					}
				});
				dialog.setNeutralButton("QR Scannen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Request code 1000 brings the scan to onActivityResult, which stores the
						// decoded number and starts the print chain again.
						Tools.startQrScan(getActivity(), 1000, MandatEditFragment.this);
					}
				});
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return true;
					}
				});
				dialog.show();

				input.requestFocus();
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			else if (mandat.getType() == 2) {
				// Type 2 has no checksum step.
				this.askForStatus();
			}
		}

		return true;
	}

	/**
	 * Compares the form with the record, treating empty and null as equal; the first difference
	 * returns canEdit, so a read-only record never reports changes.
	 */
	private boolean hasChanges() {
		// Vehicle fields count for types 0 and 1, and for type 2 only while the vehicle box is
		// checked.
		if (this.mandat.getType() == 0 || this.mandat.getType() == 1 || (this.mandat.getType() == 2 && ((CheckBox) this.getActivity().findViewById(R.id.checkBoxFahrzeug)).isChecked())) {
			if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editFzArt)).getItem()), nullIfEmpty(this.mandat.getAutotyp()))) return canEdit;
			if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editFzMarke)).getItem()), nullIfEmpty(this.mandat.getAutomarke()))) return canEdit;
			if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editFzFarbe)).getItem()), nullIfEmpty(this.mandat.getAutofarbe()))) return canEdit;
		}

		// Lueckentext is compared only for type 0.
		if (this.mandat.getType() == 0) {
			if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editLueckentext)).getItem()), nullIfEmpty(this.mandat.getLueckentext()))) return canEdit;
		}

		// For type 2 a confirmed Zeugen dialog counts as a change by itself; otherwise, with the
		// vehicle box checked, country, region and plate are compared.
		if (this.mandat.getType() == 2 && this.zugenEditWasOpen) {
			return canEdit;
		}
		else if (this.mandat.getType() == 2 && ((CheckBox) this.getActivity().findViewById(R.id.checkBoxFahrzeug)).isChecked()) {
			if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editLPCountry)).getItem()), nullIfEmpty(this.mandat.getLaenderkennzeichen()))) return canEdit;
			if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editLPRegion)).getItem()), nullIfEmpty(this.mandat.getPolizeilicherBezirk()))) return canEdit;
			if (!TextUtils.equals(nullIfEmpty(((EditText) this.findViewById(R.id.editLP)).getText().toString()), nullIfEmpty(this.mandat.getKennzeichen()))) return canEdit;
			if (!TextUtils.equals(nullIfEmpty(((EditText) this.findViewById(R.id.editLP)).getText().toString()), nullIfEmpty(this.mandat.getKennzeichen()))) return canEdit;
		}

		// The four info fields are compared for every type, Widmung only when ui_widmung is on.
		if (!TextUtils.equals(nullIfEmpty(((EditText) this.findViewById(R.id.editInfo)).getText().toString()), nullIfEmpty(this.mandat.getInfo()))) return canEdit;
		if (!TextUtils.equals(nullIfEmpty(((EditText) this.findViewById(R.id.editInfo2)).getText().toString()), nullIfEmpty(this.mandat.getInfo2()))) return canEdit;
		if (!TextUtils.equals(nullIfEmpty(((EditText) this.findViewById(R.id.editInfo3)).getText().toString()), nullIfEmpty(this.mandat.getInfo3()))) return canEdit;
		if (!TextUtils.equals(nullIfEmpty(((EditText) this.findViewById(R.id.editInfo4)).getText().toString()), nullIfEmpty(this.mandat.getInfo4()))) return canEdit;

		if (Tools.getBooleanSetting("ui_widmung", R.bool.ui_widmung)) if (!TextUtils.equals(nullIfEmpty(((FilterableAutocomplete) this.findViewById(R.id.editWidmung)).getItem()), nullIfEmpty(this.mandat.getWidmung()))) return canEdit;

		return false;
	}

	private String nullIfEmpty(String string) {
		return TextUtils.isEmpty(string) ? null : string;
	}

	protected boolean checkBelegnummerBlock() {
		return checkBelegnummerBlock(null);
	}

	// Opens the Belegnummer input when a new number block is required; returns true while that input is pending.
	protected boolean checkBelegnummerBlock(Runnable belegnummerBlockSuccessRunnable) {
		// Types 0 and 1 need a new block only when the record has left "VOR" during this session
		// and the checksum provider reports that the current number requires renewal.
		if (mandat.getType() == 1 || mandat.getType() == 0) {
			if (!mandat.getStatus().equals("VOR") && this.openStatus.equals("VOR") && Tools.checksumProvider.requiresRenew(mandat.getBelegnummer())) {
				this.belegnummerBlockSuccessRunnable = belegnummerBlockSuccessRunnable;

				Intent intent = new Intent(getActivity(), BelegnummerActivity.class);
				intent.putExtra("type", mandat.getType());
				startActivityForResult(intent, BelegnummerActivity.REQUEST_CODE);

				return true;
			}
		}
		else if (this.mandat.getType() == 2 && Arrays.asList(Mandat.PRINT_TYPES).contains(this.mandat.getStatus()) && this.mandat.getBelegnummer().endsWith(".20")) {
			// Type 2 needs a new block when its status is one of PRINT_TYPES and its Belegnummer
			// ends with ".20".
			this.belegnummerBlockSuccessRunnable = belegnummerBlockSuccessRunnable;

			Intent intent = new Intent(getActivity(), BelegnummerActivity.class);
			intent.putExtra("type", mandat.getType());
			startActivityForResult(intent, BelegnummerActivity.REQUEST_CODE);

			return true;
		}

		return false;
	}

	private boolean save(boolean validateFields) {
		// Defaults to clearing the stored Belegnummer of "VOR" records; every caller in this class
		// passes true.
		return this.save(validateFields, true);
	}

	/**
	 * Copies the form into the record, checks the required fields and writes the record. Autotyp
	 * is required for all types, make and colour for all but type 2. The fields are copied and
	 * stored even when a check fails.
	 */
	private boolean save(boolean validateFields, boolean overwriteBelegnummer) {
		((FilterableAutocomplete) this.findViewById(R.id.editFzArt)).setError(null);
		((FilterableAutocomplete) this.findViewById(R.id.editFzMarke)).setError(null);
		((FilterableAutocomplete) this.findViewById(R.id.editFzFarbe)).setError(null);
		((FilterableAutocomplete) this.findViewById(R.id.editLueckentext)).setError(null);

		// Starts true and only turns false, so one empty required field is enough to fail.
		boolean ok = true;
		
		this.mandat.setAutotyp(((FilterableAutocomplete) this.findViewById(R.id.editFzArt)).getItem());
		if (TextUtils.isEmpty(this.mandat.getAutotyp())) {
			if (validateFields) ((FilterableAutocomplete) this.findViewById(R.id.editFzArt)).setError("Pflichtfeld");
			ok = false;
		}
		
		this.mandat.setAutomarke(((FilterableAutocomplete) this.findViewById(R.id.editFzMarke)).getItem());

		if (TextUtils.isEmpty(this.mandat.getAutomarke()) && this.mandat.getType() != 2) {
			if (validateFields) ((FilterableAutocomplete) this.findViewById(R.id.editFzMarke)).setError("Pflichtfeld");
			ok = false;
		}
		
		this.mandat.setAutofarbe(((FilterableAutocomplete) this.findViewById(R.id.editFzFarbe)).getItem());

		if (TextUtils.isEmpty(this.mandat.getAutofarbe()) && this.mandat.getType() != 2) {
			if (validateFields) ((FilterableAutocomplete) this.findViewById(R.id.editFzFarbe)).setError("Pflichtfeld");
			ok = false;
		}

		HashMap<String, String> arrayMap = mandat.getTatbestandData(BaseDataResolver.getInstance());
		String lueckentextID = arrayMap.get("col_7");

		if (this.mandat.getType() == 0) {
		}

		// With ui_force_bemerkung on, &= lets all four checks run, so each empty required field
		// gets its own error mark.
		if (Tools.getBooleanSetting("ui_force_bemerkung", R.bool.ui_force_bemerkung)) {
			ok &= checkBemerkungNotEmpty(1, mandat.getTatbestandVSTVID(), ((EditText) findViewById(R.id.editInfo)));
			ok &= checkBemerkungNotEmpty(2, mandat.getTatbestandVSTVID(), ((EditText) findViewById(R.id.editInfo2)));
			ok &= checkBemerkungNotEmpty(3, mandat.getTatbestandVSTVID(), ((EditText) findViewById(R.id.editInfo3)));
			ok &= checkBemerkungNotEmpty(4, mandat.getTatbestandVSTVID(), ((EditText) findViewById(R.id.editInfo4)));
		}

		// Type 2 takes country, region and plate from the form with Kennzeichenart "N"; an
		// unchecked vehicle box clears all vehicle and plate values, overriding what was copied
		// above.
		if (this.mandat.getType() == 2) {
			this.mandat.setLaenderkennzeichen(((FilterableAutocomplete) this.findViewById(R.id.editLPCountry)).getItem());
			this.mandat.setPolizeilicherBezirk(((FilterableAutocomplete) this.findViewById(R.id.editLPRegion)).getItem());
			this.mandat.setKennzeichen(((EditText) this.findViewById(R.id.editLP)).getEditableText().toString());
			this.mandat.setKennzeichenart("N");

			if (!((CheckBox) this.getActivity().findViewById(R.id.checkBoxFahrzeug)).isChecked()) {
				this.mandat.setAutotyp(null);
				this.mandat.setAutomarke(null);
				this.mandat.setAutofarbe(null);
				this.mandat.setLaenderkennzeichen(null);
				this.mandat.setPolizeilicherBezirk(null);
				this.mandat.setKennzeichen(null);
			}
		}


		this.mandat.setInfo(((EditText) this.findViewById(R.id.editInfo)).getText().toString());
		this.mandat.setInfo2(((EditText) this.findViewById(R.id.editInfo2)).getText().toString());
		this.mandat.setInfo3(((EditText) this.findViewById(R.id.editInfo3)).getText().toString());
		this.mandat.setInfo4(((EditText) this.findViewById(R.id.editInfo4)).getText().toString());

		if (Tools.getBooleanSetting("ui_widmung", R.bool.ui_widmung)) {
			this.mandat.setWidmung(((FilterableAutocomplete) this.findViewById(R.id.editWidmung)).getItem());
		}

		// Remembered for the next new record's default vehicle type, see onCreateView.
		Tools.lastKfzArt = this.mandat.getAutotyp();

		// A "VOR" record is written with an empty Belegnummer, and the number is put back into the
		// in-memory record right after the write, so the form and later steps still see it.
		String nr = this.mandat.getBelegnummer();

		if (this.mandat.getStatus().equals("VOR") && overwriteBelegnummer) {
			this.mandat.setBelegnummer("");
		}

		Logger.u("Mandat bearbeiten", "save: " + this.mandat.toString() + "; checkFields = " + validateFields + ", clearBelegnummer = " + overwriteBelegnummer);

		MandatDataSource.getInstance().save(this.mandat);

		this.mandat.setBelegnummer(nr);

		// Without validation, success is reported even if required fields were empty.
		if (validateFields) {
			return ok;
		}
		else {
			return true;
		}
	}

	/**
	 * A filled field passes; an empty one passes only when no Bemerkungstexte exist for this
	 * Tatbestand and position, otherwise it is marked "Eingabe notwendig".
	 */
	private boolean checkBemerkungNotEmpty(int position, int vstvID, EditText editText) {
		editText.setError(null);

		if (!TextUtils.isEmpty(editText.getText().toString())) return true;

		String[] rows = BaseDataResolver.getInstance().getFilteredBemerkungstexte(vstvID, position, 1, false);

		if (rows == null || rows.length == 0) {
			return true;
		}
		else {
			editText.setError("Eingabe notwendig");
			return false;
		}
	}

	/**
	 * Sets the final status of a "VOR" record in memory and moves on to prepearePrint; a record in
	 * any other status goes straight to prepearePrint.
	 */
	public void askForStatus() {
		Logger.u("Mandat bearbeiten", this.mandat.toString() + " frage Art der Übertretung ab");
		if (this.mandat.getStatus().equals("VOR")) {
			// Type 1 takes its status from Tools.getRayonType for the record's Rayon.
			if (this.mandat.getType() == 1) {
				this.mandat.setStatus(Tools.getRayonType(this.mandat.getRayonID()));
				this.prepearePrint();
			}
			else if (this.mandat.getType() == 0) {
				// Type 0 lets the user pick from Mandat.MANDAT_TYPES when ui_ask_rv_status is on,
				// otherwise it uses "ORG".
				if (Tools.getBooleanSetting("ui_ask_rv_status", R.bool.ui_ask_rv_status)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Wählen Sie die Art der Verwaltungübertretung:");
					builder.setItems(Mandat.MANDAT_TYPES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mandat.setStatus(Mandat.MANDAT_TYPES[which]);
							prepearePrint();
						}
					});
					builder.create().show();
				}
				else {
					this.mandat.setStatus("ORG");
					this.prepearePrint();
				}
			}
			else if (this.mandat.getType() == 2) {
				HashMap<String, String> arrayMap = this.mandat.getTatbestandData(BaseDataResolver.getInstance());

				// For type 2, col_10 equal to "J" means the Tatbestand leads to status "ANZ" after
				// a confirmation; No leaves the record as it is.
				String notifiable = arrayMap.get("col_10");

				if (!TextUtils.isEmpty(notifiable) && notifiable.equals("J")) {
					KioskDialog messageBox = new KioskDialog(this.getActivity());
					messageBox.setTitle("Anzeigepflichtig");
					messageBox.setMessage("Der ausgehwählte Tatbestand ist anzeigepflichtig.\nFortfahren?");
					messageBox.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int c) {
							mandat.setStatus("ANZ");
							prepearePrint();
						}
					});

					messageBox.setNegativeButton("Nein", null);
					messageBox.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Wählen Sie die Art der Verwaltungübertretung:");
					builder.setItems(Mandat.ORDNUNGSWACHE_TYPES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mandat.setStatus(Mandat.ORDNUNGSWACHE_TYPES[which]);

							// A chosen status outside PRINT_TYPES closes the record without
							// printing: BrzBis is set to now, the Belegnummer to "0", and
							// onPrintComplete finishes as after a successful print.
							if (Arrays.asList(Mandat.PRINT_TYPES).contains(mandat.getStatus())) {
								prepearePrint();
							}
							else {
								mandat.setBrzBis(new Timestamp(Calendar.getInstance().getTimeInMillis()));
								mandat.setBelegnummer("0");
								MandatEditFragment.this.onPrintComplete(true, false);
							}
						}
					});
					builder.create().show();
				}
			}
		}
		else {
			this.prepearePrint();
		}
	}

	/**
	 * A number already in use stops the print while the status is null or "VOR", and the status
	 * goes back to "VOR". Otherwise BrzBis is set to now and the record saved before anything is
	 * printed; type 2 then completes without printing.
	 */
	public void prepearePrint() {
		if (!MandatDataSource.getInstance().canUseBelegnummer(this.mandat.getBelegnummer(), this.mandat.getType()) && (this.mandat.getStatus() == null || this.mandat.getStatus().equals("VOR"))) {
			Toast.makeText(getActivity(), "Belegnummer " + this.mandat.getBelegnummer() + " bereits benutzt", Toast.LENGTH_LONG).show();
			Logger.u("Mandat bearbeiten", "Belegnummer " + this.mandat.getBelegnummer() + " bereits benutzt");
			this.mandat.setStatus("VOR");
		}
		else {
			this.mandat.setBrzBis(new Timestamp(Calendar.getInstance().getTimeInMillis()));
			Logger.u("Mandat bearbeiten", this.mandat.toString() + " bereite Ausdruck vor. Bzr-Ende gespeichert");

			MandatDataSource.getInstance().save(this.mandat);

			if (this.mandat.getType() == 2) {
				this.onPrintComplete(true, false);
			}
			else {
				this.print();
			}
		}
	}

	/**
	 * prints counts the prints of the current request for print_twice; counter is the elapsed time
	 * in ms of the progress runnable.
	 */
	int prints = 1;
	int counter = 0;

	public void print() {
		// Reset so each print, including the second of print_twice, waits the full time again.
		counter = 0;
		String mandatTitel = "";

		// Only type 0 prints a title chosen by status; other statuses and types print with an
		// empty title.
		if (mandat.getType() == 0) {
			switch (this.mandat.getStatus()) {
				case "LV":
					mandatTitel = "Lenkerverständigung";
					break;
				case "ANZ":
					mandatTitel = "Anzeige";
					break;
				case "ORG":
					mandatTitel = "Organstrafverfügung";
					break;
			}
		}

		// The printer model is chosen from the connected device name; when none matches, an error
		// is shown and onPrintComplete(false, true) runs, which skips the retry dialog but still
		// resets the status and disconnects.
		final Printer printer = PrinterSelector.selectPrinter(getActivity(), printerService.getConnectedDeviceName());
		if( printer == null ) {
			KioskDialog messageBox = new KioskDialog(getActivity());
			messageBox.setTitle("Fehler");
			messageBox.setMessage("Kein Druckertyp erkannt!\n\nName: " + printerService.getConnectedDeviceName());
			messageBox.setPositiveButton(android.R.string.ok, null);
			messageBox.show();

			this.onPrintComplete(false, true);

			return;
		}

		// The product name is kept in the "gps" preferences as the last used printer.
		getActivity().getSharedPreferences("gps", Context.MODE_PRIVATE).edit().putString("last_used_printer", printer.getProductName()).apply();

		// Not cancellable, with a 0 to 100 bar driven by the handler below.
		final KioskProgressDialog progressDialog = new KioskProgressDialog(getActivity());
		progressDialog.setMessage("Drucken...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.show();

		// Shows progress for the printer's wait time, then reports the result of the write thread.
		final Handler handler = new Handler();
		// Runs on the thread that created the Handler, so it can update the dialog and call
		// onPrintComplete there.
		final Runnable progressRunnable = new Runnable() {
			public void run() {
				counter += 100;

				// counter grows by 100 on each 100 ms tick, so getWaitTime() is read as
				// milliseconds. With a wait time of 3000, the result is reported after 30 ticks at
				// the earliest, and at 1500 the dialog shows 50 %. The outcome is taken from
				// finalPrintState once the wait time is over and the write thread has ended.
				if (counter >= printer.getWaitTime() && printFinished) {
					progressDialog.setProgress(100);
					onPrintComplete(finalPrintState, false);
					progressDialog.dismiss();
					return;
				}

				// Keeps growing while the write thread is still busy: with a wait time of 3000,
				// counter 3500 gives 117.
				double percentage = counter * 100d / printer.getWaitTime();
				progressDialog.setProgress((int) Math.round(percentage));
				handler.postDelayed(this, 100);
			}
		};
		// First tick after 100 ms, matching the 100 ms step of counter.
		handler.postDelayed(progressRunnable, 100);

		// Cleared before the thread starts so the handler cannot pick up the result of an earlier
		// print.
		finalPrintState = false;
		printFinished = false;
		final String finalTitle = mandatTitel;
		(new Thread(new Runnable() {
			// Formats the record with the layout named in the printer_layout setting and sends it;
			// the write result becomes the print result.
			public void run() {
				boolean ok = false;
				try {
					Logger.u("Mandat bearbeiten", mandat.toString() + " erstelle Druckdaten");

					BasePrinterFormatter formatter = BasePrinterFormatter.getInstance(Tools.getSetting("printer_layout", getString(R.string.printer_layout)), printer);

					Logger.u("Mandat bearbeiten", mandat.toString() + " sende Druckdaten");
					ok = printerService.write(formatter.printMandat(mandat, finalTitle, Tools.getSetting("eort_text", null), BaseDataResolver.getInstance(), getActivity()), printer);

					// With print_as_photo on, the printed image is also saved as a JPEG named
					// after the Belegnummer with "A.jpg", replacing an older file, and tagged in
					// EXIF as type, Belegnummer and 1: type 0 and number 123 give "123A.jpg" and
					// "0:123:1".
					if (Tools.getBooleanSetting("print_as_photo", R.bool.print_as_photo)) {
						File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), mandat.getBelegnummer() + "A.jpg");
						if (file.exists()) file.delete();

						Logger.d("Ausdruck als Foto", "Speichere Ausdruck unter " + file.getPath());

						FileOutputStream photoOut = new FileOutputStream(file);
						try {
							printer.getBitmap().compress(Bitmap.CompressFormat.JPEG, Consts.PHOTO_QUALITY, photoOut);
						}
						finally {
							photoOut.close();
						}

						ExifInterface exif = new ExifInterface(file.getAbsolutePath());
						exif.setAttribute(ExifInterface.TAG_MODEL, mandat.getType() + ":" + mandat.getBelegnummer() + ":1");
						exif.saveAttributes();
					}

					printer.recycle();
				}
				catch (final Exception e) {
					progressDialog.dismiss();
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					ok = false;
				}

				Logger.u("Mandat bearbeiten", mandat.toString() + " Druckdaten" + (ok ? "" : " NICHT") + " erfolgreich übertragen");
				// The result is written before the finished flag; both are volatile, so a reader
				// that sees printFinished also sees this result.
				finalPrintState = ok;
				printFinished = true;
			}
		})).start();
	}

	/**
	 * Success runs up to three steps in order: a second print for print_twice, the "Ausdruck OK?"
	 * question when print_confirm is on and the record is editable, then locking and storing. With
	 * both settings on, the second print's success asks the question, and Ja re-enters with
	 * printConfirmed true to finish. Each early return keeps the printer connected for the step
	 * that follows.
	 */
	public void onPrintComplete(boolean success, boolean printConfirmed) {
		Logger.u("Mandat bearbeiten", this.mandat.toString() + " Ausdruck" + (success ? "" : " NICHT") + " erfolgreich. Bestätigt: " + printConfirmed );
		if (success) {
			if (Tools.getSetting("print_twice", false) && prints < 2) {
				Logger.u("Mandat bearbeiten", this.mandat.toString() + " zweiter Ausdruck wird gestartet");

				prints++;

				this.print();
				return;
			}
			else if (Tools.getSetting("print_confirm", false) && !printConfirmed && this.canEdit) {
				KioskDialog previewDialog = new KioskDialog(getActivity());
				previewDialog.setTitle("Drucken");
				previewDialog.setMessage("Ausdruck OK?");
				previewDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						onPrintComplete(true, true);
					}
				});
				previewDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Nein", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						// No returns an editable record to "VOR" and saves it, so it can be
						// printed again.
						if (canEdit) mandat.setStatus("VOR");
						save(false, true);

						printerService.disconnect();

						getActivity().invalidateOptionsMenu();
					}
				});
				previewDialog.setCancelable(false);
				previewDialog.show();

				Logger.u("Mandat bearbeiten", this.mandat.toString() + " frage nach Druckstatus");
				return;
			}
			else {
				// Success locks every input, including the type 2 person and plate fields.
				this.findViewById(R.id.editFzArt).setEnabled(false);
				this.findViewById(R.id.editFzMarke).setEnabled(false);
				this.findViewById(R.id.editFzFarbe).setEnabled(false);
				this.findViewById(R.id.editLueckentext).setEnabled(false);

				if (mandat.getType() == 2) {
					this.findViewById(R.id.editZeugen).setEnabled(false);
					this.findViewById(R.id.checkBoxFahrzeug).setEnabled(false);
					this.findViewById(R.id.editLPCountry).setEnabled(false);
					this.findViewById(R.id.editLPRegion).setEnabled(false);
					this.findViewById(R.id.editLP).setEnabled(false);
				}

				this.findViewById(R.id.editInfo).setEnabled(false);
				this.findViewById(R.id.editInfo2).setEnabled(false);
				this.findViewById(R.id.editInfo3).setEnabled(false);
				this.findViewById(R.id.editInfo4).setEnabled(false);

				this.findViewById(R.id.btnInfo).setEnabled(false);
				this.findViewById(R.id.btnInfo2).setEnabled(false);
				this.findViewById(R.id.btnInfo3).setEnabled(false);
				this.findViewById(R.id.btnInfo4).setEnabled(false);

				// Photos taken for a not yet printed record are handed to
				// PhotoGridActivity.finishPhotos under a blocking progress dialog.
				if (Tools.getSetting("ui_photo_vormerkung", false)) {
					KioskProgressDialog photoProgressDialog = new KioskProgressDialog(getActivity());
					photoProgressDialog.setMessage("Bearbeite Fotos...");
					photoProgressDialog.setCancelable(false);
					photoProgressDialog.show();
					PhotoGridActivity.finishPhotos(getActivity(), mandat);
					photoProgressDialog.dismiss();
				}

				// A location is fetched only while both coordinates are 0. When the request cannot
				// start, -1 is stored and finishing continues; when it starts, this call returns
				// and the callback stores the location, or -1 on null, then re-enters on the UI
				// thread with nonzero coordinates.
				if (Consts.ENABLE_GPS && mandat.getLat() == 0 && mandat.getLng() == 0) {
					Logger.u("Mandat bearbeiten", this.mandat.toString() + " hole GPS Daten");

					final KioskProgressDialog progressDialog = new KioskProgressDialog(getActivity());
					progressDialog.setMessage("Warte auf Koordinaten...");
					progressDialog.setCancelable(false);
					progressDialog.show();

					if (!(new TimedLocationRequest()).getLocation(MandatEditFragment.this.getActivity(), new TimedLocationRequest.LocationResult() {
						public void gotLocation(final Location location) {
							Log.i("onPrintComplete", "locationRequest got " + location);

							if (location == null) {
								mandat.setLat(-1);
								mandat.setLng(-1);
								mandat.setAccuracy(-1);
							}
							else {
								mandat.setLocation(location);
							}

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									onPrintComplete(true, false);
								}
							});
						}
					})) {
						mandat.setLat(-1);
						mandat.setLng(-1);
						mandat.setAccuracy(-1);

						progressDialog.dismiss();

						Log.i("onPrintComplete", "locationRequest error!");
					}
					else {
						return;
					}
				}

				// Reruns onPrepareOptionsMenu, which now finds the status past "VOR" and turns
				// canEdit off.
				getActivity().invalidateOptionsMenu();

				// With web sync, a record not yet exported takes the next transaction id and the
				// counter moves on: 41 goes to the record and the counter becomes 42.
				if (Tools.getSetting("sync_method", "usb").equals("web") && !this.mandat.isExported()) {
					this.mandat.setTransId(Tools.getTransId());
					Tools.setTransId(Tools.getTransId() + 1);
				}

				// Stores status, location and transaction id, then makes a backup.
				this.save(false);

				Tools.backup();
			}
		}
		else {
			// A failure shows the retry dialog unless the caller already reported it, as print
			// does for an unknown printer.
			if (!printConfirmed) {
				KioskDialog messageBox = new KioskDialog(this.getActivity());
				messageBox.setTitle("Druckerfehler");
				messageBox.setMessage("Fehler bei der Kommunikation mit dem Drucker!\n(Wenn dieser Fehler wiederholt auftritt, Drucker und MDE neustarten)");
				messageBox.setButton(DialogInterface.BUTTON_POSITIVE,"Wiederholen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						doPrintMenuAction();
					}
				});
				messageBox.setButton(DialogInterface.BUTTON_NEGATIVE,"Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						dialog.dismiss();
					}
				});

				messageBox.show();

			}
			// Only an editable record goes back to "VOR"; a failed reprint of a finished record
			// keeps its status.
			if (this.canEdit) mandat.setStatus("VOR");
			this.save(false, true);
		}

		// Reached after every outcome that did not return early, so each finished request drops
		// the printer connection.
		Logger.u("Mandat bearbeiten", this.mandat.toString() + " trenne Verbindung zum Drucker");
		printerService.disconnect();
	}


	public void onActivityResult(int requestCode, int resultCode,	Intent data) {
		// A valid number from BelegnummerActivity is stored as the new counter start, for type 2
		// per index derived from the Dienstnummer. The pending action then runs, or the list is
		// shown when there is none.
		if (requestCode == BelegnummerActivity.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String belegnummer = data.getExtras().getString("belegnummer");

				if (this.mandat.getType() == 2) {
					int index = Tools.getOrdnungswachenIndex(this.mandat.getDienstnummer());
					Tools.setBelegnummer(this.mandat.getType(), index, belegnummer);
				}
				else {
					Tools.setBelegnummer(this.mandat.getType(), belegnummer);
				}

				if (this.belegnummerBlockSuccessRunnable == null) {
					((MainActivity)getActivity()).showListFragment();
				}
				else {
					this.belegnummerBlockSuccessRunnable.run();
				}
			}
			else {
				// Any other result shows a toast and opens the input again, so the user cannot
				// leave without a valid number.
				Toast.makeText(getActivity(), "Ungültige Belegnummer", Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(getActivity(), BelegnummerActivity.class);
				intent.putExtra("type", this.mandat.getType());
				startActivityForResult(intent, BelegnummerActivity.REQUEST_CODE);
			}
		}
		else if (requestCode == 1000) {
			// Request 1000 is the QR scan: the decoded Belegnummer is stored and the print chain
			// restarts, where it can replace the checksum entry.
			if (resultCode == Activity.RESULT_OK) {
				String scanData = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();
				this.scannedBelegNr = Tools.resolveQrCode(scanData);

				Logger.i("QR-Print", "scannedBelegNr set to " + this.scannedBelegNr);

				this.doPrintMenuAction();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only logs and makes a backup with Tools.backup before leaving or copying.
	 */
	private void createBackupAndCleanUp() {
		Logger.u("Mandat bearbeiten", "Erstelle Sicherung");
		Logger.i("MandataEdit", "createBackupAndCleanUp");

		Tools.backup();
	}

	/**
	 * Runs a mobile parking query behind a blocking progress dialog, stores the result on the
	 * record and offers the next step.
	 */
	private class DialogMobileParkingTask extends MobileParkingTask {
		KioskProgressDialog dialog;

		DialogMobileParkingTask(Context context) {
			super(context);

			dialog = new KioskProgressDialog(context);
			dialog.setTitle("Mobilepark");
			dialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown before the query starts, and each progress message replaces its text.
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

			dialog.setMessage(progress[0]);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			String dialogMessage;
			// Results -1 and 3 mark the check as done; -1 takes its message from the provider's
			// list, 3 and every other result from getResultMessage. Any other result leaves the
			// check not done.
			if (result == -1) {
				dialogMessage = getProvider().getDialogMessage(list);
				mandat.setMobileParkCheck(true);
			}
			else if (result == 3) {
				dialogMessage = getResultMessage(result);
				mandat.setMobileParkCheck(true);
			}
			else {
				dialogMessage = getResultMessage(result);
				mandat.setMobileParkCheck(false);
			}

			// Time, result code and message are stored and saved whatever the result.
			mandat.setHandyparkenDate(new Timestamp(Calendar.getInstance().getTime().getTime()));
			mandat.setHandyparkenStatus(result);
			mandat.setHandyparkenMessage(dialogMessage);

			MandatDataSource.getInstance().save(mandat);

			dialog.dismiss();

			KioskDialog messageBox = new KioskDialog(getActivity());
			messageBox.setMessage(Html.fromHtml(dialogMessage));

			// With the check done the user can discard the record or print; printing re-enters
			// with both mobile parking and the online test skipped.
			if (mandat.hasMobileParkCheck()) {
				messageBox.setNeutralButton("Verwerfen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action is saved before the record is deleted and the list shown.
						mandat.setHandyparkenAktion("checked_delete");
						MandatDataSource.getInstance().save(mandat);
						MandatDataSource.getInstance().delete(mandat);
						((MainActivity)getActivity()).showListFragment(mandat);
					}
				});

				messageBox.setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						mandat.setHandyparkenAktion("checked_print");
						MandatDataSource.getInstance().save(mandat);
						doPrintMenuAction(true, true);
					}
				});
			}
			else {
				// Without a check the query can be repeated with the same request, or printing
				// forced.
				messageBox.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						mandat.setHandyparkenAktion("error_repeat");
						MandatDataSource.getInstance().save(mandat);

						new DialogMobileParkingTask(getActivity()).execute(paramater);
					}
				});
				messageBox.setNeutralButton(R.string.print_anyway, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int c) {
						mandat.setHandyparkenAktion("error_print");
						MandatDataSource.getInstance().save(mandat);

						// Marks the check as done in memory; the save at the start of
						// doPrintMenuAction stores it.
						mandat.setMobileParkCheck(true);
						doPrintMenuAction(true, true);
					}
				});
			}

			// Closing only stores the "exit" action; nothing is printed.
			messageBox.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int c) {
					mandat.setHandyparkenAktion("exit");
					MandatDataSource.getInstance().save(mandat);
				}
			});

			messageBox.show();
		}
	}
}
