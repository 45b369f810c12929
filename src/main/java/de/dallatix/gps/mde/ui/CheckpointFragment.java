/*
 * Records a checkpoint visit in one of two ways. Scanning a QR code that matches the base data
 * marks the checkpoint as OK. The manual path needs a camera photo, a location picked from the
 * base data and a damage type. onActivityResult fills the shared `values` map and `image` file
 * from the scanner or camera. The save button waits for a location with a timeout, then saveVisit
 * stamps the photo, stores the row and calls resetUI to restore the initial scan-only screen.
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.CheckpointDataSource;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.TimedLocationRequest;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.FilterableAutocomplete;
import de.dallatix.gps.mde.widget.KioskDialog;
import de.dallatix.gps.mde.widget.KioskProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;
import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;
import jim.h.common.android.lib.zxing.integrator.IntentResult;

public class CheckpointFragment extends Fragment {

    /**
     * Row being built for the checkpoint table. On a valid scan, onActivityResult puts qr_daten
     * and zustand here, and saveVisit adds the rest. resetUI clears it, so a cancelled entry
     * leaves nothing behind for the next one.
     */
    private ContentValues values;
    /**
     * Created on each save click and kept in a field so the location callback and saveVisit can
     * change its message and dismiss it.
     */
    private KioskProgressDialog saveDialog;

    public static CheckpointFragment newInstance() {
        return new CheckpointFragment();
    }

    public CheckpointFragment() {
        values = new ContentValues();
    }

	/**
	 * Request codes that onActivityResult uses to tell a QR scan result from a camera result.
	 */
	private final int REQUEST_QR = 1001;
	private final int REQUEST_CAMERA = 1002;
	/**
	 * Photo to be stamped on save. Null means no photo yet, which the Next button checks before
	 * the manual entry can go on.
	 */
	private File image = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu hides every options item while this fragment is shown. It only takes
		// effect because onCreateView calls setHasOptionsMenu(true).
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

	    // Inflate the checkpoint input layout.
	    final View rootView = inflater.inflate(
	            R.layout.input_checkpoint, container, false);

	    // Starting state shows only the scan section. The manual section appears after the user
	    // agrees in askForManual, and the save section after a valid scan or a validated manual
	    // entry.
	    rootView.findViewById(R.id.layoutManually).setVisibility(View.GONE);
	    rootView.findViewById(R.id.layoutSave).setVisibility(View.GONE);
        rootView.findViewById(R.id.textViewErfassung).setVisibility(View.GONE);
        rootView.findViewById(R.id.buttonScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner is told to use the light and to save its snapshot to the same temp
                // path the camera uses. The request code goes both into the config and to
                // startActivityForResult, so the result arrives as REQUEST_QR.
                ZXingLibConfig zXingLibConfig = new ZXingLibConfig();
                zXingLibConfig.useFrontLight = true;
                zXingLibConfig.requestCode = REQUEST_QR;
                zXingLibConfig.saveImagePath = getTempFile();
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                intent.putExtra("zxingLibConfig", zXingLibConfig);

                startActivityForResult(intent, zXingLibConfig.requestCode);
            }
        });
        rootView.findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

	    ((Spinner) rootView.findViewById(R.id.spinnerAussteller)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getOrdnungswachenForSpinner()));
	    ((FilterableAutocomplete) rootView.findViewById(R.id.editTextCheckpoint)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getData("ow_CheckPoint_Standorte", "col_0")));
        ((FilterableAutocomplete) rootView.findViewById(R.id.editTextZustand)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{"Gestohlen", "Zerkratzt", "Übersprüht"}));

        rootView.findViewById(R.id.buttonCheckpointNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual entry is checked in order: photo, then location, then damage type. The
                // first missing one shows a toast and stops the click, so later checks are not
                // reached.
                if (image == null) {
                    Toast.makeText(getActivity(), "Es wurde noch kein Foto erstellt", Toast.LENGTH_SHORT).show();
                    return;
                }

                String nummer = ((FilterableAutocomplete) getActivity().findViewById(R.id.editTextCheckpoint)).getItem();
                if (TextUtils.isEmpty(nummer)) {
                    Toast.makeText(getActivity(), "Es wurde noch keine Örtlichkeit ausgewählt", Toast.LENGTH_SHORT).show();
                    return;
                }

                nummer = ((FilterableAutocomplete) getActivity().findViewById(R.id.editTextZustand)).getItem();
                if (TextUtils.isEmpty(nummer)) {
                    Toast.makeText(getActivity(), "Es wurde noch keine Art der Beschädigung ausgewählt", Toast.LENGTH_SHORT).show();
                    return;
                }

                // After validation the photo button and both fields are locked and the save
                // section shown. This keeps the values saveVisit reads later equal to what was
                // just checked. resetUI unlocks them again.
                rootView.findViewById(R.id.buttonCheckpointNext).setVisibility(View.GONE);
                rootView.findViewById(R.id.buttonCheckpointCancel2).setVisibility(View.GONE);
                rootView.findViewById(R.id.layoutSave).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.buttonPhoto).setEnabled(false);
                rootView.findViewById(R.id.editTextCheckpoint).setEnabled(false);
                rootView.findViewById(R.id.editTextZustand).setEnabled(false);
            }
        });
        rootView.findViewById(R.id.buttonCheckpointSave).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(View view) {

                // Not cancelable, so the user cannot start a second save or change the screen
                // while waiting for coordinates.
                saveDialog = new KioskProgressDialog(getActivity());
                saveDialog.setMessage("Warte auf Koordinaten...");
                saveDialog.setCancelable(false);
                saveDialog.show();

                TimedLocationRequest timedLocationRequest = new TimedLocationRequest();
                // A false return from getLocation means no request was started, so the save runs
                // at once with a null location, which saveVisit stores as 0/0. Otherwise the
                // result is posted with runOnUiThread, because saveVisit reads views and updates
                // the dialog.
                if (!timedLocationRequest.getLocation(getActivity(), new TimedLocationRequest.LocationResult() {
                    @Override
                    public void gotLocation(final Location location) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveDialog.setMessage("Speichern...");
                                saveVisit(location);
                            }
                        });
                    }
                })) {
                    saveDialog.setMessage("Speichern...");
                    saveVisit(null);
                }
            }
        });
        rootView.findViewById(R.id.buttonCheckpointCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUI();
            }
        });
        rootView.findViewById(R.id.buttonCheckpointCancel2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUI();
            }
        });

	    return rootView;
	    }

    /**
     * Puts the screen back to the scan-only state with fields enabled and empty. It also drops the
     * photo and every collected value, so a new scan or manual entry starts from nothing.
     */
    private void resetUI() {
        ((EditText) getActivity().findViewById(R.id.editTextAnmerkung)).setText("");
        ((FilterableAutocomplete) getActivity().findViewById(R.id.editTextCheckpoint)).setText("");
        getActivity().findViewById(R.id.editTextCheckpoint).setEnabled(true);
        ((FilterableAutocomplete) getActivity().findViewById(R.id.editTextZustand)).setText("");
        getActivity().findViewById(R.id.editTextZustand).setEnabled(true);
        getActivity().findViewById(R.id.buttonPhoto).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.buttonPhoto).setEnabled(true);
        getActivity().findViewById(R.id.buttonCheckpointNext).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.buttonCheckpointCancel2).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.layoutManually).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layoutSave).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layoutScan).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.textViewErfassung).setVisibility(View.GONE);
        image = null;
        values.clear();
    }

    public void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = Uri.fromFile(getTempFile());
        if (Build.VERSION.SDK_INT >= 24) {
            fileUri = FileProvider.getUriForFile(getActivity(),
                "de.dallatix.mobilepark.mde.provider", getTempFile());
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        try {
            // Without a camera app a toast is shown, and `image` stays as it was.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Kamera konnte nicht geladen werden", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the same path on every call, a fixed name in the app's own Pictures directory, so
     * each new photo or scan overwrites the previous temp file.
     */
    private File getTempFile() {
        return new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "checkpoint-temp" + Consts.PHOTO_EXT);
    }

    /**
     * Completes `values` with timestamp, issuer number, coordinates and note. For a manual entry
     * it also finds qr_daten by location name and takes the damage type. It then draws the
     * location name onto the photo in a permanent file, removes the temp file and stores the row.
     */
    public void saveVisit(Location loc) {

        Date now = Calendar.getInstance().getTime();

        values.put("erstellt", new Timestamp(now.getTime()).toString());
        // Spinner positions are zero-based while getDienstnummerOw is given a one-based number, so
        // the first entry passes 1.
        values.put("dienstnummer", Tools.getDienstnummerOw( ((Spinner) getActivity().findViewById(R.id.spinnerAussteller)).getSelectedItemPosition() + 1 ) );

        if (loc == null) {
            values.put("lat", 0);
            values.put("lng", 0);
        } else {
            values.put("lat", loc.getLatitude());
            values.put("lng", loc.getLongitude());
        }

        // Optionaler Text einfügen
        values.put("anmerkung", ((EditText) getActivity().findViewById(R.id.editTextAnmerkung)).getEditableText().toString());

        // A missing qr_daten marks the manual path. The scan path has already set qr_daten and
        // zustand in onActivityResult, so this lookup (col_0 location name to col_2 code) runs
        // only for manual entries.
        if (!values.containsKey("qr_daten")) {
            String nummer = ((FilterableAutocomplete) getActivity().findViewById(R.id.editTextCheckpoint)).getItem();
            String[] entry = BaseDataResolver.getInstance().getData("ow_CheckPoint_Standorte", "col_2", new String[][]{{"col_0", nummer}} );
            values.put("qr_daten", entry[0]);
            values.put("zustand", ((FilterableAutocomplete) getActivity().findViewById(R.id.editTextZustand)).getItem());
        }

		try {
			Paint paint = new Paint();
			paint.setColor(0xFFFF0000);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(36);
			// Name is prefix, code, "_", day month two-digit year, "_", hour (kk, 01–24) minutes
			// seconds, then the extension. Two saves of the same code within one second map to the
			// same name.
			File saveFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), Consts.PHOTO_CHECKPOINT_PREFIX + values.getAsString("qr_daten") + "_" + DateFormat.format("ddMMyy", now) + "_" + DateFormat.format("kkmmss", now) + Consts.PHOTO_EXT);

            // Reverse lookup from code (col_2) to location name (col_0), giving the text drawn
            // onto the photo.
            String[] ortBeschreibung = BaseDataResolver.getInstance().getData("ow_CheckPoint_Standorte", "col_0", new String[][]{{"col_2", values.getAsString("qr_daten")}} );

            Tools.drawTextInImage(
					image,
					saveFile,
					ortBeschreibung[0],
					true
			);

            // cleanup
            if (getTempFile().exists()) {
                // The temp file is removed only after the stamped copy has been written.
                getTempFile().delete();
            }

            // Save Entry
			CheckpointDataSource.getInstance().save(-1L, values);

            // On success the dialog closes and resetUI returns the screen to the scan state for
            // the next checkpoint.
            Toast.makeText(getActivity(), "Checkpoint wurde gespeichert!", Toast.LENGTH_LONG).show();

            saveDialog.dismiss();
            values.clear();
            resetUI();

		} catch (OutOfMemoryError | NullPointerException e2) {
            // On failure the dialog closes but `values`, `image` and the save section stay as they
            // are, so Save can be pressed again. The retry skips the manual lookup because
            // qr_daten is already present.
            saveDialog.dismiss();
            Toast.makeText(getActivity(), "Fehler beim Bearbeiten des Fotos", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            saveDialog.dismiss();
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles only scan and camera results. A cancelled camera leaves `image` unchanged, and
		// only a cancelled scan offers manual entry.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_QR) {
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				// The scanner result names the file holding its snapshot, which becomes the photo
				// for this visit.
				image = new File(result.getBitmap());

                String qrData = Tools.resolveCheckpointQrCode(result.getContents());
                // A code that matches no location discards the snapshot and offers manual entry
                // instead, so an unknown code is never stored.
                if ( BaseDataResolver.getInstance().getData("ow_CheckPoint_Standorte", "col_0", new String[][]{{"col_2", qrData}} ).length == 0 ) {
                    image = null;
                    askForManual("Ungültiger QR-Code erkannt!\nSoll der Checkpoint manuell erfasst werden?");
                    return;
                }
				values.put("qr_daten", qrData);
				// A valid scan skips the manual checks and goes straight to the save section with
				// the state preset to OK.
				values.put("zustand", "OK");

				getActivity().findViewById(R.id.layoutScan).setVisibility(View.GONE);
				getActivity().findViewById(R.id.layoutManually).setVisibility(View.GONE);
				getActivity().findViewById(R.id.layoutSave).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.textViewErfassung).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.textViewErfassung)).setText("Automatiche Erfassung");
			} else if (requestCode == REQUEST_CAMERA) {
                // The camera has written into the temp file, which now serves as the photo.
                image = getTempFile();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == REQUEST_QR) {
				askForManual("QR-Scan nicht erfolgreich!\nSoll der Checkpoint manuell erfasst werden?");
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Yes switches from the scan layout to manual entry. No has no listener, so the dialog just
	 * closes and the scan layout stays.
	 */
	private void askForManual(String text) {
		KioskDialog alert = new KioskDialog(getActivity());
		alert.setMessage(text);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				getActivity().findViewById(R.id.layoutScan).setVisibility(View.GONE);
				getActivity().findViewById(R.id.layoutManually).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.textViewErfassung).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.textViewErfassung)).setText("Manuelle Erfassung");
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
}
