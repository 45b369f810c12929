/*
 * Takes a value that is typed or scanned from a code, stores it as an "S" tracking entry and
 * schedules the tracking sync job. ButterKnife.bind in onCreateView hands the view fields and the
 * startQrScan, resetUI and submit handlers to AutomatenFragment_ViewBinding. A scan result comes
 * back through onActivityResult into editInput, and submit later reads it from there.
 */
package de.dallatix.gps.mde.ui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.TrackingDataSource;
import de.dallatix.gps.mde.db.TrackingSyncJobService;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.KioskDialog;

public class AutomatenFragment extends Fragment {
	
	EditText editInput;
	Button buttonSave;
	Button buttonReset;
	ImageButton buttonScanCode;

	private final int REQUEST_QR = 1001;
	private final int REQUEST_CAMERA = 1002;

	public AutomatenFragment() {
	}

	public static AutomatenFragment newInstance() {
		return new AutomatenFragment();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(false);

		View view = inflater.inflate(R.layout.input_automaten, container, false);
		// editInput and the buttons stay null until this call assigns them and attaches the click
		// handlers.
		ButterKnife.bind(this, view);
		return view;
	}
	
	/**
	 * forFragment sends the scan result to this fragment's onActivityResult rather than the
	 * activity's; the scanner uses CustomScannerActivity and can rotate.
	 */
	public void startQrScan(View view) {
		IntentIntegrator.forFragment(AutomatenFragment.this)
				.setOrientationLocked(false)
				.setCaptureActivity(CustomScannerActivity.class)
				.initiateScan();
	}
	
	public void resetUI(View view) {
		editInput.setText("");
	}
	
	/**
	 * Stores whatever text is present, including an empty string, then schedules the sync, shows a
	 * confirmation toast and clears the field for the next entry.
	 */
	public void submit(View view) {
		TrackingDataSource.getInstance().createValueEntry("S", editInput.getText().toString());
		Tools.scheduleSyncJob(getActivity(), TrackingSyncJobService.class);
		Toast.makeText(getActivity(), "Eintrag wurde gespeichert", Toast.LENGTH_SHORT).show();
		editInput.setText("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// parseActivityResult gives null for results that do not come from the scanner, and those
		// go to super. A scan with no contents leaves the current text as it is.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() != null) {
				editInput.setText(result.getContents());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On yes, hides layoutScan and shows layoutManually and the textViewErfassung label with
	 * "Manuelle Erfassung". The views are looked up in the activity, not in this fragment's view.
	 */
	private void askForManual(String message) {
		KioskDialog builder = new KioskDialog(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().findViewById(R.id.layoutScan).setVisibility(View.GONE);
				getActivity().findViewById(R.id.layoutManually).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.textViewErfassung).setVisibility(View.VISIBLE);
				((TextView) getActivity().findViewById(R.id.textViewErfassung)).setText("Manuelle Erfassung");
			}
		});
		builder.setNegativeButton(R.string.no, null);

		builder.show();
	}
}
