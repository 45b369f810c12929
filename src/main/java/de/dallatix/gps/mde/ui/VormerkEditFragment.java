/*
 * Builds the edit screen for one record of the Mandat type and saves it back. onCreate loads an
 * existing Mandat or starts a new one from the fragment arguments, and onCreateView inflates one
 * of two layouts by type and fills the widgets from settings and resolver data. The plate can also
 * be filled by an external OCR app, the quick input dialog, a QR scan or an NFC tag, which report
 * back through onActivityResult or callbacks. save copies the widgets into the Mandat, validates
 * them and runs list checks that may call save(true) again, and only then persists the record. The
 * list checks run as a chain of dialogs, and a negative click at any step calls discard.
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.TrackingDataSource;
import de.dallatix.gps.mde.mpark.ParkingRequest;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.DialogWhitelistTask;
import de.dallatix.gps.mde.tools.FilterableArrayAdapter;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.MobileParkingTask;
import de.dallatix.gps.mde.tools.OcrParser;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.helper.KeyValueItem;
import de.dallatix.gps.mde.widget.AdressenDialog;
import de.dallatix.gps.mde.widget.FilterableAutocomplete;
import de.dallatix.gps.mde.widget.FilterableSpinnerDialog;
import de.dallatix.gps.mde.widget.KioskDialog;
import de.dallatix.gps.mde.widget.KioskProgressDialog;
import de.dallatix.gps.mde.widget.TimeEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;

import org.acra.ACRA;

/**
 * ButterKnife fills the widget fields below in onCreateView, so no listener or helper may use them
 * before that call has run.
 */
public class VormerkEditFragment extends Fragment {
	@BindView(R.id.spinnerStrasseArt) Spinner spinnerStrasseArt;
	@BindView(R.id.textStrasseArtLabel) TextView textStrasseArtLabel;
	@BindView(R.id.checkBoxGegenueber) CheckBox checkBoxGegenueber;
	@BindView(R.id.editGegenueber) FilterableAutocomplete editGegenueber;
	@BindView(R.id.editZone) EditText editZone;
	@BindView(R.id.editStrasse) FilterableAutocomplete editStrasse;
	@BindView(R.id.editStrasseNr) EditText editStrasseNr;
	@BindView(R.id.editParkzeit) TimeEditText editParkzeit;
	@BindView(R.id.editParkzeitEnde) TimeEditText editParkzeitEnde;
	@BindView(R.id.editCaseType) EditText editCaseType;
	@BindView(R.id.editCaseDetailText) EditText editCaseDetailText;
	@BindView(R.id.editCaseDetail) EditText editCaseDetail;
	@BindView(R.id.tableRowErsatzTage) TableRow tableRowErsatzTage;
	@BindView(R.id.editErsatzTage) EditText editErsatzTage;
	
	// Kennzeichen
	@BindView(R.id.editLPCountry) FilterableAutocomplete editLPCountry;
	@BindView(R.id.editLPRegion) FilterableAutocomplete editLPRegion;
	@BindView(R.id.editLP) EditText editLP;
	@BindView(R.id.switchKennzeichenart) Switch switchKennzeichenart;

	// OW
	@BindView(R.id.spinnerAussteller) Spinner spinnerAussteller;
	@BindView(R.id.editNachname) EditText editNachname;
	@BindView(R.id.editVorname) EditText editVorname;
	@BindView(R.id.editDOB) EditText editDOB;
	@BindView(R.id.editWohnadresse) EditText editWohnadresse;
	@BindView(R.id.editPhone) EditText editPhone;
	@BindView(R.id.editAusweisArt) FilterableAutocomplete editAusweisArt;
	@BindView(R.id.editAusweisAusteller) FilterableAutocomplete editAusweisAusteller;
	@BindView(R.id.editAusweisNummer) EditText editAusweisNummer;
	@BindView(R.id.editFirma) EditText editFirma;
	@BindView(R.id.editFirmenbuchnummer) EditText editFirmenbuchnummer;
	@BindView(R.id.editFirmenkontakt) EditText editFirmenkontakt;
	
	@BindView(R.id.buttonParkscheine) Button buttonParkscheine;
	@BindView(R.id.tableRowParkscheine) TableRow tableRowParkscheine;
	
	@BindView(R.id.buttonQrCode) ImageButton buttonQrCode;
	@BindView(R.id.buttonOcr) ImageButton buttonOcr;
	
	@BindView(R.id.buttonHandypark) ImageButton buttonHandypark;
	
	// 0: ruhender Verkehr, 1: Kurzparkzone, 2: Ordnungswache
	private int type = 0;
	/**
	 * -1 marks a new record, which onCreate builds in memory; any other value is loaded from
	 * MandatDataSource.
	 */
	private long id = 0L;
	/**
	 * The record under edit. The quick input callback replaces it, and so does the object that
	 * MandatDataSource.save returns in save.
	 */
	private Mandat mandat;
	/**
	 * The last short country code that the country watcher wrote back into editLPCountry. When the
	 * watcher's own setText fires it again, the text matches this value and the watcher returns
	 * early, which stops the recursion.
	 */
	private String editLPCountryTextKurz = "";
	
	protected SparseArray<String> doubleInputValues = new SparseArray<>();
	/**
	 * Keyed by view id. The editLP entry is set true when the plate comes from a stored record, an
	 * OCR result or the quick input dialog, and false while an OCR result is still being parsed.
	 */
	protected SparseBooleanArray doubleInputValids = new SparseBooleanArray();
	
	/**
	 * Shown while the OCR app starts, then dismissed and cleared in onActivityResult once any OCR
	 * request code returns.
	 */
	private KioskProgressDialog ocrProgressDialog;
	/**
	 * Set by the reset-creation-time button. It makes save recompute BrzBis even when the
	 * Tatbestand did not change, and save clears it again afterwards.
	 */
	private boolean resetBrz = false;
	
	/**
	 * OCR_REQUEST_CODE marks an automatic launch from the quick input flow, and
	 * OCR_MANUAL_REQUEST_CODE a launch from the OCR button. The two decide whether results and
	 * errors go back to the quick input dialog.
	 */
	public static final int OCR_REQUEST_CODE = 5498;
	public static final int OCR_MANUAL_REQUEST_CODE = 5499;
	public static final String OCR_PACKAGE = "com.example.plateslibrary";
	public static final String OCR_CARRIDA_PACKAGE = "de.dallatix.mobilepark.ocr";
	/**
	 * The launch intent uses this action and is limited to one of the two package names above, so
	 * only that app receives it.
	 */
	public static final String OCR_ACTION = "android.intent.action.ASSIST";
	
	/**
	 * Kept so that discard can dismiss a quick input dialog that is still open.
	 */
	private QuickVormerkDialog quickVormerkDialog;
	
	/**
	 * When true, the next onCreateView for a new record skips the automatic OCR or quick input
	 * launch, and then resets the flag to false.
	 */
	public boolean modeSwitch = false;

	/**
	 * onCreate reads the arguments "type" and "id", so instances must be made here or be given the
	 * same argument keys.
	 */
	public static VormerkEditFragment newInstance(int type, long id) {
		VormerkEditFragment f = new VormerkEditFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putLong("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getInt("type");
		id = getArguments().getLong("id");
		// A new Mandat gets only its type here; onCreateView fills its other defaults.
		if (id == -1L) {
			mandat = new Mandat();
			mandat.setType(type);
		} else {
			mandat = MandatDataSource.getInstance().get(id, BaseDataResolver.getInstance());
		}
		// Without this call the framework would never call onCreateOptionsMenu or
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle("Vormerkung");
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the items the activity already added, so the two inflated menus are not stacked
		// on top of earlier ones.
		menu.clear(); 
	    inflater.inflate(R.menu.activity_main, menu);
	    inflater.inflate(R.menu.activity_main_add, menu);
	    menu.findItem(R.id.menu_camera).setVisible(false);
	    if (type == 2) {
	    	menu.findItem(R.id.menu_logout).setVisible(false);
	    	menu.findItem(R.id.menu_camera).setVisible(true);
	    } else {
	    	menu.findItem(R.id.menu_logout).setVisible(true);
	    	menu.findItem(R.id.menu_camera).setVisible(false);
	    }
	    // The photo setting overrides the per-type rule above, so the camera item shows for every
	    // type when it is enabled.
	    if (Tools.getSetting("ui_photo_vormerkung", false))
	    	menu.findItem(R.id.menu_camera).setVisible(true);
	}
	
	/**
	 * Kept as a field because the text watchers and onTatbestandChanged look up table rows by id
	 * long after onCreateView has returned.
	 */
	View view = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Types 0 and 1 share one layout; type 2 uses the layout with the person and company
		// fields.
		if (type == 1 || type == 0) {
			view = inflater.inflate(R.layout.input_vormerkung_edit, container, false);
		} else if (type == 2) {
			view = inflater.inflate(R.layout.input_vormerkung_edit_ow, container, false);
		}

		ButterKnife.bind(this, view);
		
		// Belegnummer
		if (view.findViewById(R.id.tableRowBelegnummer) != null) {
			if (Tools.getSetting("ui_belegnummer", false)) {
				view.findViewById(R.id.tableRowBelegnummer).setVisibility(View.VISIBLE);
				if (type == 1) {
					((TextView)view.findViewById(R.id.textBelegnummer)).setText("Eingegebene Belegnummer: "+Tools.getSetting("belegnummer_ui_kurzpark", ""));
				} else if (type == 0) {
					((TextView)view.findViewById(R.id.textBelegnummer)).setText("Eingegebene Belegnummer: "+Tools.getSetting("belegnummer_ui_ruhend", ""));
				} else {
					view.findViewById(R.id.tableRowBelegnummer).setVisibility(View.GONE);
				}
			} else {
				view.findViewById(R.id.tableRowBelegnummer).setVisibility(View.GONE);
			}
		}
		
		
		// The street-kind spinner stays hidden, but checkHausnummer and
		// setStrassenArtSpinnerByValue set its selection and save stores the selected item.
		final ArrayAdapter<String> strassenArtAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("StrassenArten", "_id"));
		spinnerStrasseArt.setAdapter(strassenArtAdapter);
		spinnerStrasseArt.setVisibility(View.GONE);
		textStrasseArtLabel.setVisibility(View.GONE);
		checkBoxGegenueber.setVisibility(View.GONE);
		view.findViewById(R.id.tableRowKzArt).setVisibility(View.VISIBLE);
		editCaseDetail.setVisibility(View.GONE);

		// Street obs
		if (Tools.getSetting("ui_street_obs", false)) {
			checkBoxGegenueber.setVisibility(View.VISIBLE);
		}
		// The setting holds a comma-separated list. For "x,y" the list becomes ["", "x", "y"], so
		// a blank first entry lets the user choose nothing, and this dropdown replaces the
		// checkbox.
		if (!TextUtils.isEmpty(Tools.getSetting("ui_gegenueber_text", ""))) {
			String[] gegenueberValues = Tools.getSetting("ui_gegenueber_text", "").split(",");
			// inject empty value
			if (!Arrays.asList(gegenueberValues).contains("")) {
				List<String> _filteredArray = new ArrayList<String>(Arrays.asList(gegenueberValues));
				_filteredArray.add(0, "");
				gegenueberValues = _filteredArray.toArray(new String[0]);
			}
			checkBoxGegenueber.setVisibility(View.GONE);
			editGegenueber.setVisibility(View.VISIBLE);
			view.findViewById(R.id.textGegenueberLabel).setVisibility(View.VISIBLE);
			editGegenueber.setAdapter(new FilterableArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, gegenueberValues), mandat.getGegenueberText());
		}
				
		// Parkplatz
		if (Tools.getSetting("mode_parkplatz", false)) {
			view.findViewById(R.id.tableRowParkzeit).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.textStrasseLabel)).setText("Straße/Parkplatz");
			
			view.findViewById(R.id.textStrasseNrLabel).setVisibility(View.GONE);
			editStrasseNr.setVisibility(View.GONE);
			checkBoxGegenueber.setVisibility(View.GONE);
			
			editGegenueber.setVisibility(View.GONE);
			view.findViewById(R.id.textGegenueberLabel).setVisibility(View.GONE);
			
			editStrasse.setHint("Straße/Parkplatz");
		}
		// Parkscheine
		if (Tools.getSetting("ui_parkscheine", false)) {
			tableRowParkscheine.setVisibility(View.VISIBLE);
			// Opens the ticket list with the current value under request code 9010, and
			// onActivityResult writes the returned value back into the Mandat.
			buttonParkscheine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent parkscheinActivity = new Intent(getActivity(), ParkscheinListActivity.class);
					parkscheinActivity.putExtra("value", mandat.getParkscheine());
					MainActivity.requiresHomelock = false;
					startActivityForResult(parkscheinActivity, 9010);
				}
			});
		} else if (tableRowParkscheine != null) {
			tableRowParkscheine.setVisibility(View.GONE);
		}
		final ArrayAdapter<String> strassenAdapter;
		String[] strassen;
		// With the zone filter on, the rayon row whose _id equals the "rayon" setting gives its
		// col_0, and only streets whose col_6 equals that value are offered.
		if (Tools.getBooleanSetting("ui_street_zone_filter", R.bool.ui_street_zone_filter)) {
			String[] rayonid = BaseDataResolver.getInstance().getData("Rayone", "col_0", new String[][]{{"_id", Tools.getSetting("rayon", "")}});
			strassen = BaseDataResolver.getInstance().getData("Strassen", "col_0", new String[][]{{"col_6", rayonid[0]}});
		} else {
			strassen = BaseDataResolver.getInstance().getData("Strassen", "col_0");
		}
		if (Tools.getSetting("ui_street_filter", false)) {
			strassenAdapter = new FilterableArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, strassen); 
		} else {
			strassenAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, strassen); 
		}
		editStrasse.setAdapter(strassenAdapter);
		// Blank text is ignored so that clearing the field does not wipe the remembered street.
		// Each non-blank change stores it in Tools.lastStreet and recomputes the street kind.
		editStrasse.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().equals(""))
					return;
				Tools.lastStreet = s.toString();
				checkHausnummer();
				// The Tatbestände offered depend on the chosen lot, so any earlier Tatbestand and
				// replacement days are cleared when the lot changes.
				if (Tools.getSetting("mode_parkplatz", false)) {
					editCaseType.setText("");
					editCaseDetail.setText("");
					editCaseDetailText.setText("");
					tableRowErsatzTage.setVisibility(View.GONE);
					editErsatzTage.setText("");
					
					if (Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer) && BaseDataResolver.getInstance().hasData("Parkplaetze")) {
						String[][] filter = new String[][]{{"col_0", editStrasse.getItem()}};
						String[] data = BaseDataResolver.getInstance().getData("Parkplaetze", "_id", filter);
						// A name found in Parkplaetze counts as a known lot, so the house number
						// field and label are hidden; otherwise they are shown.
						editStrasseNr.setVisibility((data.length > 0 ? View.GONE : View.VISIBLE));
						view.findViewById(R.id.textStrasseNrLabel).setVisibility((data.length > 0 ? View.GONE : View.VISIBLE));
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		if (editLPRegion != null) {
			editLPRegion.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Same blank guard as the street watcher; the last region is used to prefill
					// new records.
					if (s.toString().trim().equals(""))
						return;
					Tools.lastBezirk = s.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
		
		if (type == 1 || type == 0) {
			// Regions are at most three characters and typed in capitals without suggestions; the
			// ui_bezirk setting decides whether free text outside the list is accepted.
			editLPRegion.setCanHasCustomEntry(Tools.getBooleanSetting("ui_bezirk", R.bool.ui_bezirk));
			editLPRegion.setMaxLength(3);
			editLPRegion.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			editLPCountry.setMaxLength(5);
			editLPCountry.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getSortedData("Laender", "_id", "col_1", "col_0")));
			editLPCountry.setCanHasCustomEntry(false);
			// A dropdown entry contains a space, and its first token is the country code. After
			// handling an entry the watcher writes back only that code, which fires the watcher
			// again with text equal to editLPCountryTextKurz, so it stops at the check for a
			// missing space. Typed text without a space that differs from the last code clears the
			// region to "*" and locks it.
			editLPCountry.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!s.toString().contains(" ") && !TextUtils.equals(editLPCountryTextKurz, s.toString())) {
						editLPRegion.setAdapter(null);
						editLPRegion.setText("*");
						editLPRegion.setClickable(false);
						return;
					}
					if (!s.toString().contains(" "))
						return;
					String kennzeichenart = s.toString().split(" ")[0].trim();
					int laenderkennzeichenID = BaseDataResolver.getInstance().getIntID("Laender", new String[][]{{"col_1", kennzeichenart }});
					mandat.setLaenderkennzeichen(kennzeichenart);
					mandat.setLaenderkennzeichenID(laenderkennzeichenID);
					// Only "A" lets the user switch the plate kind. The switch starts checked
					// unless a stored kind other than "N" exists; any other country disables the
					// switch and forces it checked.
					if (kennzeichenart.equals("A")) {
						switchKennzeichenart.setEnabled(true);
						if (!TextUtils.isEmpty(mandat.getKennzeichenart())) {
							switchKennzeichenart.setChecked(mandat.getKennzeichenart().equals("N"));
						} else {
							switchKennzeichenart.setChecked(true);
						}
					} else {
						switchKennzeichenart.setEnabled(false);
						switchKennzeichenart.setChecked(true);
					}
					// Countries with districts get a region dropdown filtered by col_0 equal to
					// the code. It is sorted by col_3 descending first when that column exists,
					// then by name.
					if (BaseDataResolver.getInstance().hasBezirkeForCountry(kennzeichenart)) {
						ArrayAdapter<String> bezirkAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, 
								BaseDataResolver
									.getInstance()
									.getData(
										"Bezirke", 
										"col_1",
										BaseDataResolver.getInstance().isFieldExists("Bezirke", "col_3") ? "col_3 DESC, col_1 ASC" : "col_1 ASC", 
										new String[][]{{ "col_0", kennzeichenart }}
									)
								);
						editLPRegion.setAdapter(bezirkAdapter);
						editLPRegion.setClickable(true);
						editLPRegion.setText("");
						// For a new record the last region is prefilled only if it is still in
						// this country's list; otherwise it is cleared. An empty last region
						// counts as contained and leaves the field blank.
						if (mandat.getID() == -1 && getResources().getBoolean(R.bool.ui_last_bezirk)) {
							boolean isContained = false;
							for (int i = 0; i < bezirkAdapter.getCount(); i++) {
								if ("".equals(Tools.lastBezirk) || Tools.lastBezirk.equals(bezirkAdapter.getItem(i))) {
									isContained = true;
									break;
								}
							}
							if (!isContained) {
								Tools.lastBezirk = "";
							}
							editLPRegion.setText(Tools.lastBezirk);
						}
					} else {
						editLPRegion.setAdapter(null);
						editLPRegion.setText("*");
						editLPRegion.setClickable(false);
					}

					// editLPCountryTextKurz must be set before setText, because setText fires this
					// watcher again and the early return depends on that value.
					editLPCountryTextKurz = kennzeichenart;
					editLPCountry.setText(kennzeichenart);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
			editLP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					_onFocusChange(v, hasFocus);
					return;
				}
			});
			// Returning false leaves the IME action to its default handling after the focus step
			// has run.
			editLP.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					_onFocusChange(v, false);
					editLP.requestFocus();
					return false;
				}
			});
			// An unchecked switch locks the region to "*". save reads isClickable to decide
			// whether to store the typed region or "*".
			switchKennzeichenart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					editLPRegion.setClickable(isChecked);
					editLPRegion.setText(isChecked ? "" : "*");
				}
			});
			
			if (editParkzeit != null) {
				view.findViewById(R.id.tableRowParkzeit).setVisibility(Tools.getBooleanSetting("ui_parkzeit", R.bool.ui_parkzeit) ? View.VISIBLE : View.GONE);
			}
			if (editParkzeitEnde != null) {
				view.findViewById(R.id.tableRowParkzeitEnde).setVisibility(Tools.getBooleanSetting("ui_parkzeit_ende", R.bool.ui_parkzeit_ende) ? View.VISIBLE : View.GONE);
			} 
			
			// When the zone row is hidden, editZone is set to null, and getRayon and the
			// new-record defaults then use Tools.getRayon() instead.
			if (view.findViewById(R.id.tableRowZone) != null) {
				if (Tools.getBooleanSetting("ui_overwrite_zone", R.bool.ui_overwrite_zone))
					view.findViewById(R.id.tableRowZone).setVisibility(View.VISIBLE);
				else {
					view.findViewById(R.id.tableRowZone).setVisibility(View.GONE);
					editZone = null;
				}
			}
			if (view.findViewById(R.id.tableRowResetErstelltZeit) != null) {
				view.findViewById(R.id.tableRowResetErstelltZeit).setVisibility((Tools.getSetting("ui_reset_erstellzeit", false) ? View.VISIBLE : View.GONE));
				view.findViewById(R.id.buttonResetErstelltZeit).setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null creation time makes save stamp the time of the next save, and
						// resetBrz makes it recompute BrzBis from that new time.
						mandat.setErstellt(null);
						resetBrz = true;
						Toast.makeText(getActivity(), "Erstellzeit gelöscht!\nZeitpunkt wird beim Speichern der Vormerkung gesetzt", Toast.LENGTH_LONG).show();
					}
				});
			}
		} else if (type == 2) {
			editAusweisArt.setCanHasCustomEntry(false);
			editAusweisArt.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("ow_Ausweisarten", "col_0")));
			editAusweisAusteller.setCanHasCustomEntry(false);
			editAusweisAusteller.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("ow_AusstellendeBehoerde", "col_0")));
			spinnerAussteller.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getOrdnungswachenForSpinner()));
			// The address is edited as ContentValues in a dialog. On "Speichern" it is stored in
			// the Mandat and shown as street and number, postcode and town, then country, on three
			// lines.
			editWohnadresse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentValues wohnadresse = mandat.getWohnadresse();
					final AdressenDialog adressenDialog = new AdressenDialog(getActivity(), wohnadresse);
					adressenDialog.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mandat.setWohnadresse(adressenDialog.getValue());
							editWohnadresse.setText(
									mandat.getWohnadresse("strasse") + " " + mandat.getWohnadresse("nr") + "\n"
									+ mandat.getWohnadresse("plz") + " " + mandat.getWohnadresse("ort") + "\n"
									+ mandat.getWohnadresse("land")
							);
						}
					});
					adressenDialog.setNegativeButton("Abbrechen", null);
					adressenDialog.show();
				}
			});
			// formats the input as TT.MM.JJJJ while typing
			editDOB.addTextChangedListener(new TextWatcher() {
				private String current = "";
				private String ddmmyyyy = "TTMMJJJJ";
				Calendar cal = Calendar.getInstance();

				@Override
				public void afterTextChanged(Editable s) {
					// setText below fires this watcher again; comparing against current stops that
					// second call from reformatting.
					if (s.toString().equals(current))
						return;
					String clean = s.toString().replaceAll("[^\\d]", "");
					String cleanCurrent = current.replaceAll("[^\\d]", "");
					int cleanLength = clean.length();
					int selection = cleanLength;
					// account for the dots
					for (int i = 2; i <= cleanLength && i < 6; i += 2) {
						selection++;
					}
					// When the digits did not change, the user deleted a dot or placeholder, so
					// the cursor moves back one to step over it.
					if (clean.equals(cleanCurrent)) {
						selection--;
					}
					// Missing digits are padded from the placeholder. "120" becomes "120MJJJJ" and
					// is shown as "12.0M.JJJJ".
					if (clean.length() < ddmmyyyy.length()) {
						clean = clean + ddmmyyyy.substring(clean.length());
					} else {
						// With all eight digits present, the month is capped at 12 and the day at
						// that month's length in the calendar's current year. The year is clamped
						// to 1900–2100, so "31022023" becomes 28 or 29 February 2023.
						int day = Integer.parseInt(clean.substring(0, 2));
						int month = Integer.parseInt(clean.substring(2, 4));
						int year = Integer.parseInt(clean.substring(4, 8));
						if (month > 12) {
							month = 12;
						}
						cal.set(Calendar.MONTH, month - 1);
						if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
							day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						}
						if (year < 1900) {
							year = 1900;
						} else if (year > 2100) {
							year = 2100;
						}
						clean = String.format("%02d%02d%02d", day, month, year);
					}
					current = String.format("%s.%s.%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));
					editDOB.setText(current);
					editDOB.setSelection(selection >= current.length() ? current.length() : selection);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			// allow at most two lines
			editFirma.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// When Enter is released and the text already has two or more lines, the part
					// after the last newline is dropped. For "a\nb\n" that leaves "a\nb". Clearing
					// and appending puts the cursor at the end.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						EditText editText = (EditText) v;
						String text = editText.getText().toString();
						if (text.split("\\n").length >= 2) {
							String shortened = text.substring(0, text.lastIndexOf("\n"));
							editText.setText("");
							editText.append(shortened);
						}
					}
					return false;
				}
			});
		}

		// The button and all three Tatbestand fields open the same selection dialog, starting at
		// the first item.
		Button.OnClickListener tatbestandListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCaseTypeDialog(0);
			}
		};
		view.findViewById(R.id.buttonEditCase).setOnClickListener(tatbestandListener);
		editCaseDetailText.setOnClickListener(tatbestandListener);
		editCaseType.setOnClickListener(tatbestandListener);
		editCaseDetail.setOnClickListener(tatbestandListener);
		
		// The street must be picked from the adapter; free text is not accepted.
		editStrasse.setCanHasCustomEntry(false);

		List<InputFilter> inputFilters = new ArrayList<InputFilter>();
		inputFilters.add(Consts.alphaNumericFilter);
		inputFilters.add(new InputFilter.LengthFilter(10));
		// House numbers are limited to alphanumeric characters and at most ten of them.
		editStrasseNr.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
		editStrasseNr.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// For types 0 and 1, "next" jumps to the region dropdown when no region is chosen,
				// or else to the plate field. The action is consumed so the default focus move
				// does not run.
				if (actionId == EditorInfo.IME_ACTION_NEXT && (type == 1 || type == 0)) {
					if (TextUtils.isEmpty(editLPRegion.getItem())) {
						editLPRegion.performClick();
					} else {
						editLP.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
		editStrasseNr.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkHausnummer();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		if (buttonHandypark != null && Tools.getBooleanSetting("mode_mpark", R.bool.mode_mpark)) {
			buttonHandypark.setOnClickListener(new ImageButton.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a data connection the check cannot run, so the user is offered the
					// wireless settings instead, and the event is logged when GPS tracking is on.
					if (!Tools.isOnline(getActivity())) {
						if (Tools.getSetting("mode_gps_tracking", false)) {
							TrackingDataSource.getInstance().createEventEntry("data_off");
						}
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						dialog.setMessage("Mobile Datenverbindung ist nicht aktiviert!");
						dialog.setPositiveButton("Jetzt aktivieren", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							    Intent intent=new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							    getActivity().startActivity(intent);
							}
						});
						dialog.show();
						return;
					}
					if (Tools.getSetting("mode_gps_tracking", false)) {
						TrackingDataSource.getInstance().createEventEntry("data_on");
					}
					// The rayon is taken before the request, because both request paths read it
					// back from the Mandat.
					mandat.setRayonID(getRayon());
					if (TextUtils.isEmpty(editLPRegion.getItem()) || TextUtils.isEmpty(editLP.getEditableText().toString())) {
						Toast.makeText(getActivity(), "Kennzeichen muss eingegeben werden!", Toast.LENGTH_SHORT).show();
						return;
					}
					// With list checks enabled the request goes through checkLists first;
					// otherwise the exact plate is queried at once, ignoring the zone.
					if (Tools.getSetting("ui_check_list_on_mpark", false)) {
						checkLists(
								Tools.formatKennzeichen(editLPRegion.getItem(), editLP.getEditableText().toString()), 
								editLPRegion.getItem(), 
								editLP.getEditableText().toString()
						);
					} else {
						new DialogMobileParkingTask(getActivity()).execute(
								new ParkingRequest()
										.zone(String.valueOf(mandat.getRayonID()))
										.region(editLPRegion.getItem())
										.lp(editLP.getEditableText().toString())
										.behavior(ParkingRequest.Behavior.EXACT)
									    .ignoreZone(true)
										.countryCode(editLPCountry.getItem())
										.build()
						);
					}
				}
			});
			if (type == 1 && Tools.getBooleanSetting("ui_mobilepark", R.bool.ui_mobilepark)) {
				buttonHandypark.setVisibility(View.VISIBLE);
			}
			if (type == 0 && Tools.getBooleanSetting("ui_mobilepark_rv", R.bool.ui_mobilepark_rv)) {
				buttonHandypark.setVisibility(View.VISIBLE);
			}
		}
		
		// The scan result comes back in onActivityResult under the same request code that is
		// passed here.
		if (buttonQrCode != null && Tools.getSetting("sync_whitelist_server", false) && Tools.getSetting("sync_whitelist_qr", true)) {
			buttonQrCode.setOnClickListener(v -> Tools.startQrScan(getActivity(), 195543262, this));
			buttonQrCode.setVisibility(View.VISIBLE);
		}

		if (buttonOcr != null) {
			boolean show = Tools.getSetting("ocr_enable", false) && Tools.getSetting("ocr_valid", false);
			if (show) {
				buttonOcr.setVisibility(View.VISIBLE);
				buttonOcr.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) {
						startOCR(true);
					}
				});
			} else {
				buttonOcr.setVisibility(View.GONE);
			}
		}
		
		if (Tools.getSetting("ui_last_hausnummer", false)) {
			editStrasseNr.setText(Tools.lastStreetNr);
		}
		if (!Tools.getBooleanSetting("ui_hausnummer", R.bool.ui_hausnummer)) {
			editStrasseNr.setVisibility(View.GONE);
			view.findViewById(R.id.textStrasseNrLabel).setVisibility(View.GONE);
		}
		
		// A new record gets the last street back only if it is still in the adapter; an empty last
		// street also passes. If the adapter holds exactly one street, that street is used
		// instead.
		if (mandat.getID() == -1) {
			ListAdapter adapter = editStrasse.getAdapter();
			boolean isContained = false;
			for (int i = 0; i < adapter.getCount(); i++) {
				if ("".equals(Tools.lastStreet) || Tools.lastStreet.equals(adapter.getItem(i))) {
					isContained = true;
					break;
				}
			}
			if (!isContained) {
				Tools.lastStreet = "";
			}
			editStrasse.setText(Tools.lastStreet);
			if (adapter.getCount() == 1) {
				editStrasse.setText(adapter.getItem(0).toString());
			}
			if (type == 1 || type == 0) {
				if (Tools.getBooleanSetting("ui_last_country", R.bool.ui_last_country)) {
					boolean isCountryContained = false;
					for (int i = 0; i < editLPCountry.getAdapter().getCount(); i++) {
						// A country counts as present when an entry starts with the code and a
						// space: "D" matches an entry beginning "D ". Otherwise, or when the
						// setting is off, the country falls back to "A".
						if ("".equals(Tools.lastCountry) || editLPCountry.getAdapter().getItem(i).toString().startsWith(Tools.lastCountry+" ")) {
							isCountryContained = true;
							break;
						}
					}
					if (!isCountryContained) {
						Tools.lastCountry = "A";
					}
				} else {
					Tools.lastCountry = "A";
				}
				editLPCountry.setSelectionText(Tools.lastCountry, false);
				
				spinnerStrasseArt.setSelection(2);
				// New records take their officer number, country, country id, kind "N" and rayon
				// from the current session and settings.
				mandat.setDienstnummer(Tools.getDienstnummer(type));
				mandat.setLaenderkennzeichen(Tools.lastCountry);
				mandat.setLaenderkennzeichenID(BaseDataResolver.getInstance().getIntID("Laender", new String[][]{{"col_1", mandat.getLaenderkennzeichen() }}));
				mandat.setKennzeichenart("N");
				if (editZone != null) {
					editZone.setText(String.valueOf(Tools.getRayon()));
				}
				mandat.setRayonID(Tools.getRayon());
				if (tableRowErsatzTage != null) {
					tableRowErsatzTage.setVisibility(View.GONE);
				}
				// In quick input mode a new record opens OCR straight away when it is enabled and
				// licensed, and the quick input dialog otherwise.
				if (Tools.getSetting("ui_quick_input", false)) {
					if (!modeSwitch) { // skip OCR or quick input if modeSwitch is set
						if (Tools.getSetting("ocr_enable", false) && Tools.getSetting("ocr_valid", false)) {
							startOCR(false);
						} else {
							startQuickInput(false);
						}
					}
					modeSwitch = false;
				}
				KeyValueItem[] tatbestande = BaseDataResolver.getInstance().getTatbesteande(type);
				// The item text has the form "<number> <words>". The number goes to the type
				// field, the item id to the detail field, and the rest of the words to the detail
				// text.
				if (tatbestande.length == 1) {
					// set initial Tatbestand if only one is available
					KeyValueItem kvi = tatbestande[0];
					String[] tatbestandItem = kvi.getText().split(" ");
					int nummer = Integer.valueOf(tatbestandItem[0]);
					editCaseType.setText(String.valueOf(nummer));
					editCaseDetail.setText(String.valueOf(kvi.getId()));
					editCaseDetailText.setText(TextUtils.join(" ", Arrays.copyOfRange(tatbestandItem, 1, tatbestandItem.length)).trim());
					onTatbestandChanged();
				}
			}
		} else {
			// A stored record's plate counts as confirmed. The street adapter is rebuilt the same
			// way as above so that the stored street can be passed in as the current selection.
			doubleInputValids.put(R.id.editLP, true);
			setStrassenArtSpinnerByValue(mandat.getStrassenArt());
			String[] strassen_;
			if (Tools.getBooleanSetting("ui_street_zone_filter", R.bool.ui_street_zone_filter)) {
				String[] rayonid = BaseDataResolver.getInstance().getData("Rayone", "col_0", new String[][]{{"_id", Tools.getSetting("rayon", "")}});
				strassen_ = BaseDataResolver.getInstance().getData("Strassen", "col_0", new String[][]{{"col_6", rayonid[0]}});
			} else {
				strassen_ = BaseDataResolver.getInstance().getData("Strassen", "col_0");
			}
			ArrayAdapter<String> strassenAdapter_;
			if (Tools.getSetting("ui_street_filter", false)) {
				strassenAdapter_ = new FilterableArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, strassen_); 
			} else {
				strassenAdapter_ = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, strassen_); 
			}
			editStrasse.setAdapter(strassenAdapter_, mandat.getStrasse());
			editStrasseNr.setText(mandat.getHausnummer());
			if (type == 1 || type == 0) {
				editLPCountry.setSelectionText(mandat.getLaenderkennzeichen(), false, " ");
				editLPRegion.setSelectionText(mandat.getPolizeilicherBezirk());
				editLP.setText(mandat.getKennzeichen());
				if (editZone != null) {
					editZone.setText(String.valueOf(mandat.getRayonID()));
				}
			} else if (type == 2) {
				editNachname.setFilters(new InputFilter[]{Consts.alphaNumericFilter});
				editNachname.setText(mandat.getNachname());
				editVorname.setFilters(new InputFilter[]{Consts.alphaNumericFilter});
				editVorname.setText(mandat.getVorname());
				editDOB.setText(mandat.getDob());
				editWohnadresse.setText(
					String.format("%s %s\n%s %s\n%s", 
							mandat.getWohnadresse("strasse"),
							mandat.getWohnadresse("nr"),
							mandat.getWohnadresse("plz"), 
							mandat.getWohnadresse("ort"), 
							mandat.getWohnadresse("land")
					)
				);
				editPhone.setText(mandat.getPhone());
				if (!TextUtils.isEmpty(mandat.getAusweisart()))
					editAusweisArt.setSelectionText(mandat.getAusweisart(), false);
				if (!TextUtils.isEmpty(mandat.getAusweisausteller()))
					editAusweisAusteller.setSelectionText(mandat.getAusweisausteller(), false);
				editAusweisNummer.setText(mandat.getAusweisnummer());
				editFirma.setText(mandat.getFirma());
				editFirmenbuchnummer.setText(mandat.getFirmenbuchnummer());
				editFirmenkontakt.setText(mandat.getFirmenkontakt());
				setAusstellerSpinnerByValue(String.valueOf(mandat.getDienstnummer()));
			}
			if (editParkzeit != null) {
				editParkzeit.setText(mandat.getParkzeit());
			}
			if (editParkzeitEnde != null) {
				editParkzeitEnde.setText(mandat.getParkzeitEnde());
			}
			
			// Replacement days are shown only in parking-lot mode, and only for a lot that exists
			// in Parkplaetze when that table has data.
			if (Tools.getSetting("mode_parkplatz", false)) {
				if (BaseDataResolver.getInstance().hasData("Parkplaetze")) {
					String[][] filter = new String[][]{{"col_0", mandat.getStrasse()}};
					String[] data = BaseDataResolver.getInstance().getData("Parkplaetze", "_id", filter);
					if (data.length > 0) {
						tableRowErsatzTage.setVisibility(View.VISIBLE);
						editErsatzTage.setText(String.valueOf(mandat.getErsatzTage()));
					}
				} else {
					tableRowErsatzTage.setVisibility(View.VISIBLE);
					editErsatzTage.setText(String.valueOf(mandat.getErsatzTage()));
				}
			} else if (tableRowErsatzTage != null) {
				tableRowErsatzTage.setVisibility(View.GONE);
			}
			// The stored VSTV id finds the Tatbestand row, whose col_0, _id and col_2 fill the
			// number, id and text fields.
			HashMap<String, String> tatbestandData = BaseDataResolver.getInstance().getRow("TatBestaende", mandat.getTatbestandVSTVID());
			editCaseType.setText(tatbestandData.get("col_6"));
			editCaseDetail.setText(tatbestandData.get("_id"));
			editCaseType.setText(tatbestandData.get("col_0"));
			editCaseDetail.setText(tatbestandData.get("_id"));
			editCaseDetailText.setText(!TextUtils.isEmpty(tatbestandData.get("col_2")) ? tatbestandData.get("col_2").trim() : "");
			checkBoxGegenueber.setChecked(mandat.isGegenueber());
			// disable input for this vormerkung if it was not copied
			if (!mandat.isCopied()) {
				editStrasse.setEnabled(false);
				spinnerStrasseArt.setEnabled(false);
				editStrasseNr.setEnabled(false);
				checkBoxGegenueber.setEnabled(false);
				view.findViewById(R.id.buttonEditCase).setEnabled(false);
				editCaseType.setEnabled(false);
				editCaseDetail.setEnabled(false);
				editCaseDetailText.setEnabled(false);
				// ui_edit_kz decides whether plate fields stay editable on a stored record. Under
				// ui_edit_any most fields are re-enabled, but the plate fields still follow
				// ui_edit_kz.
				if (type == 1 || type == 0) {
					if (!Tools.getBooleanSetting("ui_edit_kz", R.bool.ui_widmung)) {
						editLPCountry.setEnabled(false);
						editLPRegion.setEnabled(false);
						editLP.setEnabled(false);
						buttonOcr.setEnabled(false);
						switchKennzeichenart.setEnabled(false);
					}
					if (editParkzeit != null) {
						editParkzeit.setEnabled(false);
					}
					if (editParkzeitEnde != null) {
						editParkzeitEnde.setEnabled(false);
					}
					if (buttonParkscheine != null) {
						buttonParkscheine.setEnabled(false);
					}
				} else if (type == 2) {
					spinnerAussteller.setEnabled(false);
					editNachname.setEnabled(false);
					editVorname.setEnabled(false);
					editDOB.setEnabled(false);
					editWohnadresse.setEnabled(false);
					editPhone.setEnabled(false);
					editAusweisArt.setEnabled(false);
					editAusweisAusteller.setEnabled(false);
					editAusweisNummer.setEnabled(false);
					editFirma.setEnabled(false);
					editFirmenbuchnummer.setEnabled(false);
					editFirmenkontakt.setEnabled(false);
				}
				if (Tools.getSetting("ui_edit_any", false)) {
					editStrasse.setEnabled(true);
					spinnerStrasseArt.setEnabled(true);
					editStrasseNr.setEnabled(true);
					checkBoxGegenueber.setEnabled(true);
					editLPCountry.setEnabled(true);
					editLPRegion.setEnabled(true);
					editLP.setEnabled(true);
					buttonOcr.setEnabled(true);
					switchKennzeichenart.setEnabled(true);
					if (editParkzeit != null) {
						editParkzeit.setEnabled(true);
					}
					if (editParkzeitEnde != null) {
						editParkzeitEnde.setEnabled(true);
					}
					if (buttonParkscheine != null) {
						buttonParkscheine.setEnabled(true);
					}
					if (!Tools.getSetting("ui_edit_kz", false)) {
						editLPCountry.setEnabled(false);
						editLPRegion.setEnabled(false);
						editLP.setEnabled(false);
						buttonOcr.setEnabled(false);
						switchKennzeichenart.setEnabled(false);
					}
					view.findViewById(R.id.buttonEditCase).setEnabled(true);
					editCaseType.setEnabled(true);
					editCaseDetail.setEnabled(true);
					editCaseDetailText.setEnabled(true);
				}
			}
		}
		
		
		Logger.u("Vormerkung", mandat.toString()+" öffne Vormerkung");

		return view;
	}

	/**
	 * Runs blacklist, hotlist, local whitelist and server whitelist in that order, each step
	 * starting the next from its dialog listener. A negative click at any step discards the
	 * record. When mobile-parking providers exist the query runs; otherwise the success dialog
	 * appears only if every step reported 0, which the local checks pass when they found nothing.
	 */
	private void checkLists(String fullKennzeichen, String polizeilicherBezirk, String kennzeichen) {
		checkBlackList(fullKennzeichen, (dialog, which) -> {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				discard();
				return;
			}
			checkHotlist(fullKennzeichen, (dialog1, which1) -> {
				if (which1 == DialogInterface.BUTTON_NEGATIVE) {
					discard();
					return;
				}
				checkWhiteList(fullKennzeichen, (dialog2, which2) -> {
					if (which2 == DialogInterface.BUTTON_NEGATIVE) {
						discard();
						return;
					}
					new DialogWhitelistTask(getActivity(), type, (dialog3, which3) -> {
						if (which3 == DialogInterface.BUTTON_NEGATIVE) {
							discard();
							return;
						}
						DialogMobileParkingTask dmpt = new DialogMobileParkingTask(getActivity());
						if (dmpt.getProvider().size() > 0) {
							dmpt.execute(
									new ParkingRequest()
											.zone(String.valueOf(mandat.getRayonID()))
											.region(polizeilicherBezirk)
											.lp(kennzeichen)
											.behavior(ParkingRequest.Behavior.EXACT)
											.ignoreZone(true)
											.countryCode(mandat.getLaenderkennzeichen())
											.build()
							);
						} else if (which == 0 && which1 == 0 && which2 == 0 && which3 == 0) {
							new AlertDialog.Builder(getActivity())
									.setTitle("Kennzeichen erfolgreich geprüft")
									.setMessage("Keine Einträge gefunden")
									.setPositiveButton(android.R.string.ok, null)
									.setCancelable(false)
									.create()
									.show();
						}
					}, (messages, title, listener) -> {
						showInfoDialog(messages, title, 0, listener);
					}).execute(
							new String[]{"Kennzeichen", fullKennzeichen}
					);
				});
			});
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == 9010 && resultCode == Activity.RESULT_OK) {
			mandat.setParkscheine(data.getStringExtra("value"));
			// Only records that are already stored are saved at once; a new record keeps the
			// tickets until save.
			if (mandat.getID() != -1) {
				MandatDataSource.getInstance().save(mandat);
			}
		}
		if (requestCode == OCR_REQUEST_CODE || requestCode == OCR_MANUAL_REQUEST_CODE) {
			// The progress dialog from startOCR is dismissed for every OCR return, including
			// failures, before the result is checked.
			if (ocrProgressDialog != null && ocrProgressDialog.isShowing()) {
				ocrProgressDialog.dismiss();
				ocrProgressDialog = null;
			}
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The OCR app can report cancellation as OK with data "CANCELED", so that case is
				// handled as an error.
				if ("CANCELED".equals(data.getDataString())) {
					showOcrError(0, data, requestCode == OCR_MANUAL_REQUEST_CODE ? true : false);
					return;
				}
				OcrParser.ParserCallback parserCallback = new OcrParser.ParserCallback() {
					@Override
					public void handleOCRParse(String lpCountry, String lpRegion, String lp) {
						handleOCRParseResult(lpCountry, lpRegion, lp, requestCode == OCR_MANUAL_REQUEST_CODE ? true : false, (Uri)data.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
					}

					@Override
					public void onParseError(String lpCountry, String lpRegion) {
						String errorMessage;
						// A null region means the country itself could not be handled; otherwise
						// the region was not recognised.
						if (lpRegion == null) {
							errorMessage = "Ausländisches Kennzeichen "+lpCountry+"kann nicht verarbeitet werden!\nBitte manuell erfassen";
						} else {
							errorMessage = "Kennzeichen "+lpRegion+" kann nicht verarbeitet werden!\nBitte manuell erfassen";
						}
						new AlertDialog.Builder(getActivity())
							.setTitle("Kennzeichenerkennung")
							.setMessage(errorMessage)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// In the automatic quick input flow the error leads back to
									// the quick input dialog; after a manual start it only closes.
									if (Tools.getSetting("ui_quick_input", false) && requestCode == OCR_REQUEST_CODE) {
										startQuickInput(false);
									} else {
										dialog.dismiss();
									}
								}
							})
							.create()
							.show();
					}
				};
				// The plate is marked unconfirmed until handleOCRParseResult or the quick input
				// dialog sets it again.
				doubleInputValids.put(R.id.editLP, false);
				// The result may come as a data string or in extras, and each goes to its own
				// OcrParser entry point.
				if (data.getDataString() != null) {
					OcrParser.handleOcr(data.getDataString(), getActivity(), parserCallback);
				} else {
					OcrParser.handleOcr(data, parserCallback);
				}
			} else {
				showOcrError(resultCode, data, requestCode == OCR_MANUAL_REQUEST_CODE ? true : false);
			}
		}
		if (requestCode == 195543262 && resultCode == Activity.RESULT_OK) {
			String qrCodeId = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();
			Logger.i("QR-Code", "result: "+qrCodeId);
			// The whitelist task and its dialogs are started on the UI thread.
			getActivity().runOnUiThread(() -> {
				new DialogWhitelistTask(getActivity(), type, null, (messages, title, listener) -> {
					showInfoDialog(messages, title, 0, listener);
				}).execute(
						new String[]{"QR_Code_ID", qrCodeId}
				);
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * In the automatic quick input flow the values go into the Mandat and the quick input dialog
	 * opens with fromOcr true. Otherwise they fill the widgets, and the mobile-parking check
	 * starts by itself when its button is visible.
	 */
	private void handleOCRParseResult(String lpCountry, String lpRegion, String lp, boolean isManual, Uri output) {
		Logger.i("OCR", "handleOCRParseResult: lpCountry=" + lpCountry + ", lpRegion=" + lpRegion + ", lp=" + lp + ", manualStart=" + isManual);
		if (Tools.getSetting("ui_quick_input", false) && !isManual) {
			mandat.setLaenderkennzeichen(lpCountry);
			mandat.setKennzeichen(lp);
			
			String kennzeichenart = mandat.getLaenderkennzeichen();
			if (BaseDataResolver.getInstance().hasBezirkeForCountry(kennzeichenart)) {
				mandat.setPolizeilicherBezirk(lpRegion);
			} else {
				// Countries without districts store "*" as region, matching what save stores for a
				// locked region.
				mandat.setPolizeilicherBezirk("*");
			}
			startQuickInput(true);
		} else {
			// The trailing " X" gives the country watcher a space, so it takes the first token as
			// the code and sets up the region field. That happens before the region and plate are
			// written.
			editLPCountry.setText(lpCountry+" X");
			
			if (BaseDataResolver.getInstance().hasBezirkeForCountry(lpCountry)) {
				editLPRegion.setText(lpRegion);
				editLP.setText(lp);
			} else {
				editLPRegion.setText("*");
				// Without districts the region field is locked to "*" and any recognised region is
				// put in front of the plate: region "W" with plate "12345" gives "12345" preceded
				// by "W", that is "W12345".
				if ("*".equals(lpRegion)) {
					editLP.setText(lp);
				} else {
					editLP.setText(lpRegion+lp);
				}
			}
			
			doubleInputValids.put(R.id.editLP, true);
			if (buttonHandypark != null && buttonHandypark.getVisibility() == View.VISIBLE) {
				buttonHandypark.performClick();
			}
		}
		// The photo from the OCR app is copied to a temp file in the cache, then drawn into the
		// record's pictures folder. The file name is the GUID, the next index character and the
		// photo extension, and the size is capped by photo_max_size. Errors are only printed, and
		// the temp file is always deleted.
		if (output != null) {
			File tmpFile = null;
			try {
				Log.i("OCR-Photo", "handleOCRParseResult: uri=" + output);
				// create a temporary file
				tmpFile = File.createTempFile("temp", null, getActivity().getCacheDir());
	
				// Write it to disk
				try (InputStream in = getActivity().getContentResolver().openInputStream(output);
						OutputStream out = new FileOutputStream(tmpFile)) {
					byte[] buff = new byte[8 * 1024];
					int len;
					while ((len = in.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
				}
				char prefix = PhotoGridActivity.getNextIndex(getActivity(), mandat.getGUID());
				File photo = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), mandat.getGUID() + prefix + Consts.PHOTO_EXT);
				SharedPreferences prefs = getActivity().getSharedPreferences("gps", Context.MODE_PRIVATE);
				int photoMaxSize = Integer.valueOf(prefs.getString("photo_max_size", String.valueOf(Consts.PHOTO_SIZE)));
				// apply logo in image and save file
				Log.i("OCR-Photo", "handleOCRParseResult: drawTextInImage - tempFile=" + tmpFile +", output=" + photo);
				Tools.drawTextInImage(tmpFile, photo, null, photoMaxSize, true);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (tmpFile != null) {
					tmpFile.delete();
				}
			}
		}
	}

	/**
	 * getAppVersion returns -1 for a package that is not installed, so this is true when either
	 * OCR app is present.
	 */
	private boolean hasAnyOcrApp() {
		long version_carrida = Tools.getAppVersion(getActivity(), OCR_CARRIDA_PACKAGE);
		long version_plateslibrary = Tools.getAppVersion(getActivity(), OCR_PACKAGE);
		return version_carrida != -1 || version_plateslibrary != -1;
	}

	private void startOCR(boolean manualStart) {
		startOCR(manualStart, null);
	}

	/**
	 * With no package given and both apps installed, the user picks one and the method runs again
	 * with that package. In that case version stays -1 and is only logged.
	 */
	private void startOCR(boolean manualStart, String ocrPackage) {
		long version = -1;
		if(ocrPackage == null) {
			long version_carrida = Tools.getAppVersion(getActivity(), OCR_CARRIDA_PACKAGE);
			long version_plateslibrary = Tools.getAppVersion(getActivity(), OCR_PACKAGE);
			if (version_carrida != -1 && version_plateslibrary != -1) {
				new AlertDialog.Builder(getActivity())
						.setTitle("App wählen")
						.setItems(new CharSequence[]{"MobilePark ALPR", "Plateslibrary"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										startOCR(manualStart, OCR_CARRIDA_PACKAGE);
										break;
									case 1:
										startOCR(manualStart, OCR_PACKAGE);
										break;
								}
							}
						})
						.show();
				return;
			} else if (version_carrida != -1) {
				ocrPackage = OCR_CARRIDA_PACKAGE;
				version = version_carrida;
			} else if (version_plateslibrary != -1) {
				ocrPackage = OCR_PACKAGE;
				version = version_plateslibrary;
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle("Kennzeichenerkennung")
						.setMessage("App nicht installiert!")
						.setPositiveButton(android.R.string.ok, null)
						.create()
						.show();
				return;
			}
		}
		
		// The license is checked after choosing the app, so an unlicensed device still sees the
		// chooser first.
		if (!Tools.getSetting("ocr_valid", false)) {
			new AlertDialog.Builder(getActivity())
				.setTitle("Kennzeichenerkennung")
				.setMessage(
					"Dieses Gerät hat keine gültige Lizenz für die Kennzeichenerkennung!"
				)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
			return;
		}
		
		ocrProgressDialog = new KioskProgressDialog(getActivity());
		ocrProgressDialog.setMessage("Starte Kennzeichenerkennung");
		ocrProgressDialog.setCanceledOnTouchOutside(false);
		ocrProgressDialog.show();

		Logger.d("OCR", "Starte "+ocrPackage+" mit version "+version);
		// The intent carries the device serial, the license key and a temp file URI for the photo.
		// The request code records whether this was a manual start.
		Intent startIntent = new Intent(OCR_ACTION);
		startIntent.setPackage(ocrPackage);
		startIntent.putExtra("serial", Consts.getSerial(getActivity()));
		startIntent.putExtra("license_key", Tools.getSetting("ocr_license_key", ""));
		startIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(PhotoGridActivity.getTempFile(getActivity())));
		startActivityForResult(startIntent, manualStart ? OCR_MANUAL_REQUEST_CODE : OCR_REQUEST_CODE);
	}
	
	/**
	 * onSaved replaces the Mandat and refreshes the plate widgets. onCanceled restarts automatic
	 * OCR when its flag is set, or else returns to the list. onHandypark runs the list checks with
	 * region "*".
	 */
	private void startQuickInput(boolean fromOcr) {
		quickVormerkDialog = new QuickVormerkDialog(mandat, fromOcr,
				new QuickVormerkDialog.OnMandatCallback() {
					@Override
					public void onSaved(Mandat mandat) {
						VormerkEditFragment.this.mandat = mandat;
						editLPCountry.setSelectionText(mandat.getLaenderkennzeichen(), false);
						editLPRegion.setSelectionText(mandat.getPolizeilicherBezirk());
						editLP.setText(mandat.getKennzeichen());
						doubleInputValids.put(R.id.editLP, true);
					}

					@Override
					public void onCanceled(boolean manualStart) {
						if (manualStart) {
							startOCR(false);
						} else {
							((MainActivity) getActivity()).showListFragment();
						}
					}

					@Override
					public void onDienstende() {
						((MainActivity) getActivity()).onDienstende();
					}

					@Override
					public void onHandypark(String kennzeichen) {
						checkLists(kennzeichen, "*", kennzeichen);
					}
				});
		quickVormerkDialog.show(getFragmentManager(), "quick_vormerk_mode");
	}

	private void showOcrError(int resultCode, final Intent data, boolean isManualStart) {
		// In the automatic quick input flow an OCR failure opens the quick input dialog. Otherwise
		// a dialog shows the result status and the data string, with "NULL" or "NULL-STRING" when
		// either is missing.
		if (Tools.getSetting("ui_quick_input", false) && !isManualStart) {
			startQuickInput(false);
		} else {
			String result = "UNKNOWN";
			switch (resultCode) {
				case Activity.RESULT_OK:
					result = "OK";
					break;
				case Activity.RESULT_CANCELED:
					result = "CANCELED";
					break;
				default:
					break;
			}
	
			String message = "";
			if (data == null) {
				message = "NULL";
			} else {
				if (data.getDataString() == null) {
					message = "NULL-STRING";
				} else {
					message = data.getDataString();
				}
			}

			new AlertDialog.Builder(getActivity())
				.setTitle("Kennzeichenerkennung")
				.setMessage(
					"Keine Daten empfangen!\n(Status: "+result+", "+"Data: "+message+")\n\n" + 
					"Bitte manuell erfassen"
				)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
		}
	}

	private void showCaseTypeDialog(int checkedItem) {
		final FilterableArrayAdapter<KeyValueItem> adapter = new FilterableArrayAdapter<KeyValueItem>(getActivity(), R.layout.filterable_spinner_dropdown_item);
		KeyValueItem[] tatbestande = BaseDataResolver.getInstance().getTatbesteande(type);
		// In parking-lot mode a lot must be chosen first, because the Tatbestände offered depend
		// on it.
		if (Tools.getSetting("mode_parkplatz", false)) {
			if (TextUtils.isEmpty(editStrasse.getItem())) {
				Toast.makeText(getActivity(), "Zuerst Parkplatz auswählen", Toast.LENGTH_SHORT).show();
				return;
			}
			if (BaseDataResolver.getInstance().hasData("Parkplaetze")) {
				String[][] filter = new String[][]{{"col_0", editStrasse.getItem()}};
				String[] data = BaseDataResolver.getInstance().getData("Parkplaetze", "_id", filter);
				// A lot that cannot be found or parsed keeps -1, and then every Tatbestand is
				// offered.
				int parkplatzID = -1;
				if (data != null && data.length > 0) {
					try {
						parkplatzID = Integer.parseInt(data[0]);
					} catch (Exception e) { }
				}
				if (parkplatzID == -1) {
					adapter.addAll(tatbestande);
				} else {
					List<KeyValueItem> newTatbestande = new ArrayList<KeyValueItem>(); 
					for (KeyValueItem tatbestand : tatbestande) {
						// Keeps Tatbestände tied to this lot plus those with extra id -1, which
						// apply to every lot.
						if (tatbestand.getExtraId() == parkplatzID || tatbestand.getExtraId() == -1) {
							newTatbestande.add(tatbestand);
						}
					}
					adapter.addAll(newTatbestande);
				}
			} else {
				// filter Tatbestande by Parkplatzname
				List<KeyValueItem> newTatbestande = new ArrayList<KeyValueItem>();
				// Without the lot table, lot-specific texts end in " (<lot name>)". Texts without
				// "(" apply everywhere, and matching texts are kept after cleaning.
				String parkplatzName = " ("+editStrasse.getItem()+")";
				for (KeyValueItem tatbestand : tatbestande) {
					if (!tatbestand.getText().contains("(") ) {
						newTatbestande.add(tatbestand);
					} else if (tatbestand.getText().endsWith(parkplatzName)) {
						tatbestand.setText(Tools.cleanTatbestandsText(tatbestand.getText()));
						newTatbestande.add(tatbestand);
					}
				}
				// A single match is treated as too narrow, and the full list is offered instead.
				if (newTatbestande.size() == 1) {
					adapter.addAll(tatbestande);
				} else {
					adapter.addAll(newTatbestande);
				}
			}
		} else {
			adapter.addAll(tatbestande);
		}
		FilterableSpinnerDialog tbDialog = new FilterableSpinnerDialog(getActivity(), checkedItem, adapter, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The picked item is passed on as the Tatbestand; the detail step then fills
					// the fields.
					KeyValueItem tatbestand = adapter.getItem(which);
					// Detail Input Dialog start here
					showCaseDetailDialog(tatbestand, 0);
				}
			}
		, false);
		
		tbDialog.show(false);
	}

	/**
	 * Types 0 and 1 take the chosen item directly. Type 2 opens a second dialog listing the col_2
	 * texts of every Tatbestand with this number, and the chosen text is mapped back to its id.
	 */
	private void showCaseDetailDialog(KeyValueItem tatbestand, int checkedItem) {
		String[] tatbestandItem = tatbestand.getText().split(" ");
		final int nummer = Integer.valueOf(tatbestandItem[0]);
		FilterableArrayAdapter<String> adapter = null;
		final FilterableArrayAdapter<String> adapter_final;
		
		if (type == 1 || type == 0) {
			editCaseType.setText(String.valueOf(nummer));
			editCaseDetail.setText(String.valueOf(tatbestand.getId()));
			editCaseDetailText.setText(TextUtils.join(" ", Arrays.copyOfRange(tatbestandItem, 1, tatbestandItem.length)).trim());
			// With the lot table, a lot's col_7 gives the default replacement days, and "-1" or a
			// missing value hides the row. Without the table the row is shown only for Tatbestand
			// number 5.
			if (Tools.getSetting("mode_parkplatz", false) && BaseDataResolver.getInstance().hasData("Parkplaetze")) {
				tableRowErsatzTage.setVisibility(View.VISIBLE);
				String[][] filter = new String[][]{{"col_0", editStrasse.getItem()}};
				String[] data = BaseDataResolver.getInstance().getData("Parkplaetze", "col_7", filter);
				if (data != null && data.length > 0 && !"-1".equals(data[0])) {
					editErsatzTage.setText(data[0]);
				} else {
					tableRowErsatzTage.setVisibility(View.GONE);
					editErsatzTage.setText("");
				}
			} else if (Tools.getSetting("mode_parkplatz", false) && nummer == 5) {
				tableRowErsatzTage.setVisibility(View.VISIBLE);
			} else if (tableRowErsatzTage != null) {
				tableRowErsatzTage.setVisibility(View.GONE);
			}
			onTatbestandChanged();
			
		} else if (type == 2) {
			adapter = new FilterableArrayAdapter<String>(
					getActivity(), R.layout.filterable_spinner_dropdown_item,
					BaseDataResolver.getInstance().getData(
							"TatBestaende",
							"col_2", 
							new String[][]{
								{ 
									BaseDataResolver.getTatbesteandeFilter(type), 
									String.valueOf(nummer)
								}
							}
					)
			);
			adapter_final = adapter;
			FilterableSpinnerDialog tbDialog = new FilterableSpinnerDialog(getActivity(), checkedItem, adapter_final,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tatbestandText = adapter_final.getItem(which);
						// The id is found again by looking up the chosen text in col_2.
						int tatbestandID = BaseDataResolver.getInstance().getIntID("TatBestaende", new String[][]{{"col_2", tatbestandText }});
						editCaseType.setText(String.valueOf(nummer));
						editCaseDetail.setText(String.valueOf(tatbestandID));
						editCaseDetailText.setText(tatbestandText);
						dialog.dismiss();

						onTatbestandChanged();
					}
				}
			, false);
			
			tbDialog.show(true);
		}
	}
	
	/**
	 * Runs only when the detail field holds a numeric id. The parking time row is shown when the
	 * Tatbestand's col_10 is "J" or the ui_parkzeit setting is on; otherwise the time is cleared
	 * in both the widget and the Mandat.
	 */
	final void onTatbestandChanged() {
		editCaseDetailText.setError(null);
		String detailText = editCaseDetail.getEditableText().toString();
		if (!TextUtils.isEmpty(detailText) && Tools.isNumeric(detailText)) {
			int vstvID = Integer.valueOf(detailText);
			HashMap<String, String> tatbestand = BaseDataResolver.getInstance().getRow("TatBestaende", vstvID);
			if (editParkzeit != null) {
				boolean hasParkzeit_mandatory = TextUtils.equals("J", tatbestand.get("col_10"));
				view.findViewById(R.id.tableRowParkzeit).setVisibility(hasParkzeit_mandatory ? View.VISIBLE : View.GONE);
				if (!hasParkzeit_mandatory) {
					if (Tools.getBooleanSetting("ui_parkzeit", R.bool.ui_parkzeit)) {
						view.findViewById(R.id.tableRowParkzeit).setVisibility(View.VISIBLE);
					} else {
						editParkzeit.setText("");
						mandat.setParkzeit(null);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true for every item, so no other handler sees the selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				save(false);
				break;
			case R.id.menu_delete:
				new AlertDialog.Builder(getActivity())
					.setMessage("Vormerkung wirklich verwerfen?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							discard();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create()
					.show();
				break;
			case R.id.menu_vl:
				((MainActivity)getActivity()).showListFragment();
				break;
			case R.id.menu_camera:
				if (type == 2) {
					PhotoGridActivity.startUnassignedCameraIntent(getActivity());
				} else {
					PhotoGridActivity.startInstance(getActivity(), mandat, true);
				}
				break;
		}
		return true;
	}
	
	/**
	 * Closes any open quick input dialog and deletes the record if it was stored. Photos are
	 * removed too when the resource flag is set, and then a fresh edit fragment for a new record
	 * (-1) is opened.
	 */
	private void discard() {
		Logger.u("Vormerkung", mandat.toString()+" Vormerkung wurde verworfen");
		if (quickVormerkDialog != null) {
			quickVormerkDialog.dismiss();
			quickVormerkDialog = null;
		}
		if (mandat.getID() != -1) {
			MandatDataSource.getInstance().delete(mandat);
		}
		if (getResources().getBoolean(R.bool.discard_photo_on_delete)) {
			PhotoGridActivity.discardPhotos(getActivity(), mandat);
		}
		((MainActivity)getActivity()).showEditFragment(-1L);
	}
	
	/**
	 * Always returns true, so callers only use it as a trigger. With ignoreWarnings true the list
	 * checks are skipped; the whitelist paths call it that way after the user confirms. Field
	 * errors build up in formatError so that several fields can be marked in one pass.
	 * errorMessageShown counts errors that carry their own message, and the generic toast appears
	 * only when that count is 0.
	 */
	private boolean save(final boolean ignoreWarnings) {
		editStrasse.setError(null);
		if (editLP != null) {
			editLP.setError(null);
		}
		if (editLPRegion != null) {
			editLPRegion.setError(null);
		}
		editCaseDetailText.setError(null);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("gps", Context.MODE_PRIVATE);
		Boolean formatError = false;
		int errorMessageShown = 0;
		
		Logger.u("Vormerkung", mandat.toString()+" Vormerkung wird gespeichert");
		
		// With the restv2 sync version the record gets a URL for its place of creation.
		if (prefs.getString("sync_version", "rest").equals("restv2")) {
			mandat.setEOrt(Tools.getEOrtUrl("/mandate"));
		}
		if (mandat.getType() == -1) {
			mandat.setType(type);
		}
			
		try {
			mandat.setStatus("VOR");
			mandat.setCopied(false);
			mandat.setRayonID(getRayon());
		    if (spinnerStrasseArt.getAdapter().getCount() > 0) {
		    	String selectedItem = spinnerStrasseArt.getSelectedItem().toString();
				mandat.setStrassenArt(selectedItem);
		    } else {
		    	mandat.setStrassenArt("");
		    }
			if (TextUtils.isEmpty(editStrasse.getItem())) {
				editStrasse.setError("Pflichtfeld");
				formatError |= true;
				Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - editStrasse");
			}
			
			mandat.setStrasse(editStrasse.getItem());
			mandat.setHausnummer(editStrasseNr.getEditableText().toString());
			if (type == 1 || type == 0) {
				mandat.setLaenderkennzeichen(editLPCountry.getItem());
				Tools.lastCountry = editLPCountry.getItem();
				// Only "A" and "D" store a plate kind: "N" when the switch is checked and "A" when
				// it is not. Other countries store an empty string.
				if (mandat.getLaenderkennzeichen().equals("A") || mandat.getLaenderkennzeichen().equals("D")) {
					mandat.setKennzeichenart(switchKennzeichenart.isChecked() ? "N" : "A");
				} else {
					mandat.setKennzeichenart("");
				}
				// A locked region field means the country has no districts or the switch is off,
				// so "*" is stored.
				if (editLPRegion.isClickable()) {
					mandat.setPolizeilicherBezirk(editLPRegion.getItem());
				} else {
					mandat.setPolizeilicherBezirk("*");
				}
				mandat.setKennzeichen(editLP.getEditableText().toString());

				if (tableRowErsatzTage != null && tableRowErsatzTage.getVisibility() == View.VISIBLE) {
					try {
						editErsatzTage.setError(null);
						mandat.setErsatzTage(Integer.valueOf(editErsatzTage.getEditableText().toString()));
					} catch (NumberFormatException nfe) {
						editErsatzTage.setError("Pflichtfeld");
						errorMessageShown += 1;
						formatError |= true;
					}
				} else {
					mandat.setErsatzTage(0);
				}
				
				// A duplicate plate stops saving before the other checks, though the Mandat fields
				// set above stay changed. "Verwerfen" opens a new edit fragment without deleting
				// anything.
				if (Tools.getBooleanSetting("ui_warn_duplicate", R.bool.ui_warn_duplicate) && MandatDataSource.getInstance().hasVormerkungWithKennzeichen(mandat, mandat.getKennzeichenWithCountry())) {
					KioskDialog builder = new KioskDialog(getActivity());
					builder.setTitle("Achtung");
					builder.setMessage("Für dieses Kennzeichen existiert bereis eine Vorerfassung!");
					builder.setPositiveButton("Bearbeiten", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setNeutralButton("Verwerfen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity)getActivity()).showEditFragment(-1);
						}
					});
					builder.show();
					return true;
				}
				Tools.lastStreetNr = editStrasseNr.getText().toString();
			} else if (type == 2) {
				mandat.setDienstnummer(
						Tools.getDienstnummerOw(spinnerAussteller.getSelectedItemPosition()+1)
				);
				mandat.setNachname(editNachname.getEditableText().toString());
				mandat.setVorname(editVorname.getEditableText().toString());
				mandat.setDob(editDOB.getEditableText().toString());
				mandat.setPhone(editPhone.getEditableText().toString());
				mandat.setAusweisart(editAusweisArt.getItem());
				mandat.setAusweisausteller(editAusweisAusteller.getItem());
				mandat.setAusweisnummer(editAusweisNummer.getEditableText().toString());
				mandat.setFirma(editFirma.getEditableText().toString());
				mandat.setFirmenbuchnummer(editFirmenbuchnummer.getEditableText().toString());
				mandat.setFirmenkontakt(editFirmenkontakt.getEditableText().toString());
			}
			
			if (editParkzeit != null) {
				String parkzeitText = editParkzeit.getEditableText().toString();
				// The empty placeholder counts as no time. A partly typed time fails with its own
				// message.
				if (TextUtils.equals(parkzeitText, TimeEditText.HHMMdot) || TextUtils.isEmpty(parkzeitText)) {
					mandat.setParkzeit("");
				} else {
					if (!editParkzeit.isValid()) {
						editParkzeit.setError("Eingabe unvollständig");
						errorMessageShown += 1;
						Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - editParkzeit is "+parkzeitText);
						formatError = true;
					} else {
						mandat.setParkzeit(parkzeitText);
					}
				}
			}

			if (editParkzeitEnde != null) {
				String parkzeitEndeText = editParkzeitEnde.getEditableText().toString();
				if (TextUtils.equals(parkzeitEndeText, TimeEditText.HHMMdot) || TextUtils.isEmpty(parkzeitEndeText)) {
					mandat.setParkzeitEnde("");
				} else {
					if (!editParkzeitEnde.isValid()) {
						editParkzeitEnde.setError("Eingabe unvollständig");
						errorMessageShown += 1;
						formatError = true;
						Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - editParkzeitEnde is "+parkzeitEndeText);
					} else {
						mandat.setParkzeitEnde(parkzeitEndeText);
					}
				}
			}
			
			if (editParkzeit != null && editParkzeitEnde != null 
					&& Tools.getBooleanSetting(prefs, "ui_parkzeit", R.bool.ui_parkzeit)) {
				// A parking end time needs a start time, and the start must come strictly before
				// the end. The check is a string compare, so it orders times correctly only when
				// both share the same zero-padded form: "09:30" before "10:00" passes, and equal
				// times fail.
				if(Tools.getBooleanSetting(prefs, "ui_parkzeit_ende", R.bool.ui_parkzeit_ende) 
					&& TextUtils.isEmpty(mandat.getParkzeit())
					&& !TextUtils.isEmpty(mandat.getParkzeitEnde())) {
					editParkzeit.setError("Pflichtfeld wenn Parkzeit Ende gesetzt ist");
					formatError = true;
					Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - editParkzeit if editParkzeitEnde");
				}
				if(Tools.getBooleanSetting(prefs, "ui_parkzeit_ende", R.bool.ui_parkzeit_ende) 
						&& !TextUtils.isEmpty(mandat.getParkzeit())
						&& !TextUtils.isEmpty(mandat.getParkzeitEnde())) {
					
					if (mandat.getParkzeit().compareTo(mandat.getParkzeitEnde()) >= 0) {
						editParkzeitEnde.setError("Wert muss nach Erl. Parkzeit sein");
						errorMessageShown += 1;
						formatError = true;
						Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - editParkzeit nach editParkzeitEnde");
					}
				}
			}

			String fieldTatbestandInput = editCaseDetail.getEditableText().toString();
			if (TextUtils.isEmpty(fieldTatbestandInput)) {
				editCaseDetailText.setError("Pflichtfeld");
				formatError = true;
				Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - tatbestandInput");
			}

			try {
				// An empty or non-numeric Tatbestand throws NumberFormatException here, and the
				// catch below turns that into formatError.
				int mandat_vstvID = Integer.valueOf(fieldTatbestandInput);
				int tatbestand_beforeVSTV = mandat.getTatbestandVSTVID();
				mandat.setTatbestandVSTVID(mandat_vstvID);
				mandat.setGegenueber(checkBoxGegenueber.isChecked());
				if (editGegenueber != null) {
					mandat.setGegenueberText(editGegenueber.getItem());
				}

				// The creation time is stamped when it is missing, or when this is the first
				// Tatbestand set (0 means none yet). If ui_parkzeit_overwrite is on and a parking
				// time exists, the stamp becomes today at that hour and minute, with seconds set
				// to 0.
				Calendar cal = Calendar.getInstance();
				// set erstellt if: is new mandat
				if (mandat.getErstellt() == null ||
					// or: if tatbestand_beforeVSTV was not set before (0 == not set) and new tatbestand is set
					tatbestand_beforeVSTV == 0 && mandat_vstvID != 0
				) {
					mandat.setErstellt(new Timestamp(cal.getTimeInMillis()));
					if (editParkzeit != null && prefs.getBoolean("ui_parkzeit_overwrite", true)) {
						// Parkzeit has priotity to Erstelldatum if set
						if (!TextUtils.isEmpty(mandat.getParkzeit())) {
							try {
								Logger.d("Vormerkung", mandat.toString() + " Erstellt is replaced by Parkzeit for ui_parkzeit_overwrite");
								cal = Calendar.getInstance();
								String[] part = mandat.getParkzeit().split(":");
								cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(part[0]));
								cal.set(Calendar.MINUTE, Integer.valueOf(part[1]));
								cal.set(Calendar.SECOND, 0);
								mandat.setErstellt(new Timestamp(cal.getTimeInMillis()));
							} catch (Exception e) {
								e.printStackTrace();
								ACRA.getErrorReporter().handleSilentException(e);
							}
						}
					}
				}

				// BrzBis is the creation time plus the Tatbestand's col_3 in minutes: 10:00 plus
				// "15" gives 10:15. If ui_parkzeit_overwrite is off and ui_parkzeit_bzr is on, the
				// parking time's hour and minute replace those of the creation time first, so
				// "08:40" gives 08:55.
				if (mandat_vstvID != tatbestand_beforeVSTV || resetBrz) {
					HashMap<String, String> data = mandat.getTatbestandData(BaseDataResolver.getInstance());
					cal = Calendar.getInstance();
					cal.setTime(mandat.getErstellt());
					if (!prefs.getBoolean("ui_parkzeit_overwrite", true)
							&& !TextUtils.isEmpty(mandat.getParkzeit())) {
						// Parkzeit has priotity to BRZBis if set
						if (prefs.getBoolean("ui_parkzeit_bzr", true)) {
							try {
								Logger.d("Vormerkung", mandat.toString()+" BrzBis is replaced by Parkzeit for ui_parkzeit_bzr");
								String[] part = mandat.getParkzeit().split(":");
								cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(part[0]));
								cal.set(Calendar.MINUTE, Integer.valueOf(part[1]));
								cal.set(Calendar.SECOND, 0);
							} catch (Exception e) {
								e.printStackTrace();
								ACRA.getErrorReporter().handleSilentException(e);
							}
						}
					}
					cal.add(Calendar.MINUTE, Integer.valueOf(data.get("col_3")));
					mandat.setBrzBis(new Timestamp(cal.getTimeInMillis()));
					resetBrz = false;
				}
			} catch (NumberFormatException nfe) {
				formatError = true;
			}
			
			if (TextUtils.isEmpty(mandat.getStrasse())) {
				Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - getStrasse");
				formatError = true;
			}
			if (type == 1 || type == 0) {
				if (TextUtils.isEmpty(mandat.getPolizeilicherBezirk())) {
					if (editLPRegion != null) {
						editLPRegion.setError("Pflichtfeld");
					}
					Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - getPolizeilicherBezirk");
					formatError = true;
				}
				if (TextUtils.isEmpty(mandat.getKennzeichen())) {
					editLP.setError("Pflichtfeld");
					Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - getKennzeichen");
					formatError = true;
				}
			}
			
			if (formatError) {
				if (errorMessageShown == 0) {
					Toast.makeText(getActivity(), "Alle Pflichtfelder müssen gefüllt werden", Toast.LENGTH_SHORT).show();
				}
				Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - not valid");
				return true;
			}
			
			// The blacklist and hotlist dialogs only inform the user and do not stop saving.
			if (!ignoreWarnings && (type == 1 || type == 0)) {
				String[] info = BaseDataResolver.getInstance().checkBlackList(mandat.getFullKennzeichen());
				if (info != null) {
					showInfoDialog(info, "Hinweis zum Fahrzeug", "OK");
				}
				if (BaseDataResolver.getInstance().checkHotList(mandat.getFullKennzeichen())) {
					showInfoDialog("Notorischer Parksünder!", "Hinweis zum Fahrzeug", "OK", null);
				}
				// The server whitelist runs asynchronously, so save returns here. The callback
				// calls save(true) on a 0 result or a positive click.
				if (prefs.getBoolean("sync_whitelist_server", false)) {
					new DialogWhitelistTask(getActivity(), type, (dialog, which) -> {
						if (which == 0 || which == DialogInterface.BUTTON_POSITIVE) {
							save(true);
						}
					}, (messages, title, listener) -> {
						showInfoDialog(messages, title, "Weiter", "Bearbeiten", 0, listener);
					}).execute(
						new String[]{"Kennzeichen", Tools.formatKennzeichen(editLPRegion.getItem(), editLP.getEditableText().toString())}
					);
					return true;
				} else {
					info = BaseDataResolver.getInstance().checkWhiteList(mandat.getFullKennzeichen(), type);
					if (info != null && info.length > 0) {
						// With ui_whitelist_stop on, a whitelist hit only shows the messages and
						// the record is not saved. Otherwise "Weiter" saves and the negative
						// button discards.
						if (Tools.getSetting("ui_whitelist_stop", false)) {
							showInfoDialog(info, "Kennzeichen "+mandat.getFullKennzeichen()+": ", "OK");
						} else {
							showInfoDialog(info, "Kennzeichen "+mandat.getFullKennzeichen()+": ", 0, (dialog, which) -> {
								if (which == DialogInterface.BUTTON_NEGATIVE) {
									discard();
									return;
								}
								save(true);
							});
						}
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.u("Vormerkung", mandat.toString()+" Vormerkung enthält nicht alle Pflichtfelder. Speichern abgebrochen - "+e.getMessage());
			Toast.makeText(getActivity(), "Alle Pflichtfelder müssen gefüllt werden", Toast.LENGTH_LONG).show();
			return true;
		}

		// The Mandat is replaced by the object save returns, so the detail fragment opens with the
		// stored id.
		mandat = MandatDataSource.getInstance().save(mandat);

		MainActivity activity = (MainActivity)getActivity();
		activity.showMandatFragment(mandat.getID());
		Logger.u("Vormerkung", mandat.toString()+" Vormerkung erfolgreich gespeichert");

		return true;
	}
	
	/**
	 * A hit shows each message in turn and passes the final click to listener. No hit calls
	 * listener at once with a null dialog and which 0, which checkLists reads as "nothing found".
	 */
	private void checkBlackList(String kennzeichen, DialogInterface.OnClickListener listener) {
		String[] info = BaseDataResolver.getInstance().checkBlackList(kennzeichen);
		if (info != null) {
			showInfoDialog(info, "Hinweis zum Fahrzeug", 0, listener);
		} else {
			listener.onClick(null, 0);
		}
	}

	private void checkHotlist(String kennzeichen, DialogInterface.OnClickListener listener) {
		if (BaseDataResolver.getInstance().checkHotList(kennzeichen)) {
			showInfoDialog(new String[]{"Notorischer Parksünder!"}, "Hinweis zum Fahrzeug", 0, listener);
		} else {
			listener.onClick(null, 0);
		}
	}

	private void checkWhiteList(String kennzeichen, DialogInterface.OnClickListener listener) {
		// With server whitelisting on, the local list is skipped, because DialogWhitelistTask
		// checks the server next in the chain.
		if (Tools.getSetting("sync_whitelist_server", false)) {
			listener.onClick(null, 0);
			return;
		}
		String[] info = BaseDataResolver.getInstance().checkWhiteList(kennzeichen, type);
		if (info != null && info.length > 0) {
			showInfoDialog(info, "Kennzeichen "+kennzeichen+": ", 0, listener);
		} else {
			listener.onClick(null, 0);
		}
	}

	/**
	 * The dialog cannot be cancelled, so one of its buttons must be pressed to move on.
	 */
	private void showInfoDialog(String info, String title, String positiveText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(info)
				.setPositiveButton(positiveText, listener)
				.setCancelable(false)
				.create()
				.show();
	}
	private void showInfoDialog(String[] infoMessages, String title, String positiveText) {
		showInfoDialog(infoMessages, title, positiveText, null);
	}

	/**
	 * Opens one dialog per message all at once, so they stack, and each gets the same listener.
	 */
	private void showInfoDialog(String[] infoMessages, String title, String positiveText, DialogInterface.OnClickListener listener) {
		for (String info : infoMessages) {
			showInfoDialog(info, title, positiveText, listener);
		}
	}

	private void showInfoDialog(String[] infoMessages, String title, int index, DialogInterface.OnClickListener listener) {
		showInfoDialog(infoMessages, title, "Weiter", "Verwerfen", index, listener);
	}

	/**
	 * Messages are shown one after another. "Weiter" opens the next index, and on the last message
	 * it calls listener. The negative button calls listener at once. With three messages, two
	 * clicks move ahead and the third reaches listener with BUTTON_POSITIVE.
	 */
	private void showInfoDialog(String[] infoMessages, String title, String positiveText, String negativeText, int index, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(infoMessages[index])
			.setPositiveButton(positiveText, (di, which) -> {
				if (index < infoMessages.length-1) {
					showInfoDialog(infoMessages, title, index+1, listener);
				} else {
					listener.onClick(di, which);
				}
			})
			.setNegativeButton(negativeText, listener)
			.setCancelable(false)
			.create()
			.show();
	}

	/**
	 * Runs only when both the street and the number are set and the street has a row. A number
	 * inside the row's range selects the street kind from col_1, and any other number selects "G".
	 * Failures are ignored.
	 */
	private void checkHausnummer() {
		try {
			String tmpStrasse = editStrasse.getItem();
			String tmpStrasseNr = editStrasseNr.getEditableText().toString();
			
			HashMap<String, String> data = BaseDataResolver.getInstance().getRow("Strassen", new String[][]{{"col_0", tmpStrasse}});
			
			if (data.size() > 0 && tmpStrasseNr.length() > 0) {
				if (doesHausnummerExsits(data, tmpStrasseNr)) {
					setStrassenArtSpinnerByValue(data.get("col_1"));
				} else {
					setStrassenArtSpinnerByValue("G");
				}
			}
		} catch (Exception e) { 
		}

	}

	/**
	 * Even numbers are checked against col_2..col_3 and odd ones against col_4..col_5, both ends
	 * included. For 14 with col_2 "2" and col_3 "20" the result is true. A non-numeric number or
	 * bound gives false.
	 */
	private boolean doesHausnummerExsits(HashMap<String, String> data, String hausnummer) {
		int nummer;
		try {
			nummer = Integer.valueOf(hausnummer);
		} catch (Exception e) {
			return false;
		}
		
		if (nummer % 2 == 0) {
			// gerade
			if (!Tools.isNumeric(data.get("col_2")))
				return false;
			if (!Tools.isNumeric(data.get("col_3")))
				return false;
			return nummer >= Integer.valueOf(data.get("col_2")) && nummer <= Integer.valueOf(data.get("col_3"));
		} else {
			// ungerade
			if (!Tools.isNumeric(data.get("col_4")))
				return false;
			if (!Tools.isNumeric(data.get("col_5")))
				return false;
			return nummer >= Integer.valueOf(data.get("col_4")) && nummer <= Integer.valueOf(data.get("col_5"));
		}
	}

	/**
	 * Selects the first entry that equals the value exactly; with no match the selection stays as
	 * it is.
	 */
	private void setStrassenArtSpinnerByValue(String artValue) {
		if (spinnerStrasseArt.getAdapter() == null)
			return;
		for (int i = 0; i < spinnerStrasseArt.getAdapter().getCount(); i++) {
			if (spinnerStrasseArt.getAdapter().getItem(i).equals(artValue)) {
				spinnerStrasseArt.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Selects the first entry whose text starts with the value; with no match the selection stays
	 * as it is.
	 */
	private void setAusstellerSpinnerByValue(String artValue) {
		if (spinnerAussteller.getAdapter() == null)
			return;
		for (int i = 0; i < spinnerAussteller.getAdapter().getCount(); i++) {
			if (spinnerAussteller.getAdapter().getItem(i).toString().startsWith(artValue)) {
				spinnerAussteller.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Only logs the focus state; both editLP listeners send their events here.
	 */
	protected void _onFocusChange(View v, boolean hasFocus) {
		Log.i("_onFocusChange", "hasFocus="+hasFocus);
	}
	
	/**
	 * Reads the zone field when it is shown. Text that is not an integer, such as "abc", marks the
	 * field and returns Tools.getRayon(), which is also used when the field is hidden.
	 */
	private int getRayon() {
		if (editZone != null) {
			int rayonError = 0;
			editZone.setError(null);
			try {
				rayonError = Integer.valueOf(editZone.getText().toString());
			} catch (NumberFormatException nfe) {
				editZone.setError("Ungültige Eingabe");
				rayonError = Tools.getRayon();
			}
			return rayonError;
		} else {
			return Tools.getRayon();
		}
	}

    /**
     * The tag id becomes lower-case hex and is checked against the server whitelist. The task and
     * its dialogs are started on the UI thread.
     */
    public void onTagDiscovered(Tag tag) {
        String nfcTagId = getHex(tag.getId()).toLowerCase();
        Logger.i("NFC", "onTagDiscovered: "+nfcTagId);
		getActivity().runOnUiThread(() -> {
			new DialogWhitelistTask(getActivity(), type, null, (messages, title, listener) -> {
				showInfoDialog(messages, title, 0, listener);
			}).execute(
					new String[]{"NFC_Tag_ID", nfcTagId}
			);
		});
    }

    static final String HEXES = "0123456789ABCDEF";

    /**
     * Writes each byte as two upper-case hex digits, high nibble first: {0x0A, 0xFF} gives "0AFF".
     * Null input returns null.
     */
    public static String getHex( byte[] raw ) {
        if ( raw == null ) {
            return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

	/**
	 * Wraps the mobile-parking query in a progress dialog that cannot be cancelled and whose
	 * message follows the progress updates. A result of -1 means the providers answered, and any
	 * other code is shown as an error message. Colour styles are used when ui_mpark_color is on,
	 * and a provider may replace the chosen style. "Verwerfen" discards the record.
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
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			dialog.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			super.onPostExecute(resultCode);
			String message;
			boolean validOverride;
			if (resultCode != -1) {
				message = getResultMessage(resultCode);
				validOverride = false;
			} else {
				message = getProvider().getDialogMessage(list);
				validOverride = getProvider().isAnyValid();
			}
			dialog.dismiss();
			AlertDialog.Builder builder;
			if (context.getSharedPreferences("gps", Context.MODE_PRIVATE).getBoolean("ui_mpark_color",true)) {
				int style;
				if (resultCode != -1) {
					style = R.style.HandypakenDialog_Error;
				} else if (validOverride) {
					style = R.style.HandypakenDialog_Valid;
				} else {
					style = R.style.HandypakenDialog_Invalid;
				}
				int overrideStyle = getProvider().getThemeOverride(list, style);
				if (overrideStyle != -1) {
					style = overrideStyle;
				}
				builder = new AlertDialog.Builder(context, style);
			} else {
				builder = new AlertDialog.Builder(context);
			}
			builder
				.setMessage(Html.fromHtml(message))
				.setPositiveButton("Weiter", null)
				.setNegativeButton("Verwerfen", (dialog, which) -> discard())
				.show();
		}
	}
}
