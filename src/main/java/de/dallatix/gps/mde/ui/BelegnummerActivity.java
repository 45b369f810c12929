/*
 * A dialog-style activity that asks for a Belegnummer and returns it to its caller. It returns
 * RESULT_OK with the extra "belegnummer", or RESULT_CANCELED on back. Type 2 accepts any number
 * that Tools.formatOwBelegnummer can format and hides the checksum field; other types run
 * validateInput against the checksum provider's input length and validation mode. A QR scan fills
 * the number in through onActivityResult, and OK is still needed to submit it.
 */
package de.dallatix.gps.mde.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.checksum.ChecksumProvider;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;

public class BelegnummerActivity extends KioskActivity {
	public static final int REQUEST_CODE = 5000;	
	public static final String EXTRA_TYPE = "type";

	boolean isValid = false;
	int type;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_belegnummer);
		
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		// Callers must pass an extras Bundle, since getExtras() is dereferenced directly; the type
		// falls back to 1 if the key is missing.
		this.type = getIntent().getExtras().getInt(EXTRA_TYPE, 1);
		
		// Types 0 and 1 only clear the field. Type 2 also submits on the IME Go action and hides
		// the checksum views.
		if (this.type == 1) {
			((EditText)findViewById(R.id.editBelegNr)).setText("");
		}		
		else if (this.type == 0) {
			((EditText)findViewById(R.id.editBelegNr)).setText("");
		}		
		else if (this.type == 2) {
			((EditText)findViewById(R.id.editBelegNr)).setText("");
			((EditText)findViewById(R.id.editBelegNr)).setOnEditorActionListener(new TextView.OnEditorActionListener() {		
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_GO) {
						onOkClick(null);
						return true;
					}		
					return false;
				}
		    });	
			findViewById(R.id.textChecksum).setVisibility(View.GONE);
			findViewById(R.id.editChecksum).setVisibility(View.GONE);
		}		
		
		// With validation mode NONE, the checksum input is hidden whatever the type.
		if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.NONE) {
			findViewById(R.id.textChecksum).setVisibility(View.GONE);
			findViewById(R.id.editChecksum).setVisibility(View.GONE);
		}
		
		findViewById(R.id.editBelegNr).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					EditText editText = (EditText) v;
					// Puts the cursor at the end, so typing continues after a number that is
					// already present.
					editText.setSelection(editText.getEditableText().toString().length());
				}
			}
		});
		
		findViewById(R.id.editBelegNr).requestFocus();
		
		((EditText)findViewById(R.id.editChecksum)).setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onOkClick(null);
					return true;
				}		
				return false;
			}
	    });	
	}
	
	public void onBackPressed() {
		// The cancelled result is set before finishing so the caller gets it.
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}
	
	public void onQrClick(View v) {
		// Request code 1001 is the one that onActivityResult checks for.
		Tools.startQrScan(this, 1001, null);
	}
	
	public void onOkClick(View v) {
		String number = ((EditText)findViewById(R.id.editBelegNr)).getEditableText().toString();
		// For type 2 a number that formatOwBelegnummer accepts is returned in its formatted form.
		if (this.type == 2) {
			// A null result rejects the number; the dialog stays open and no field error is set.
			if (Tools.formatOwBelegnummer(number) == null) {
				this.isValid = false;
			} else {
				this.isValid = true;
				returnValue(Tools.formatOwBelegnummer(number));
			}
			
		} else {
			ValidationResult validationResult = validateInput();
			// If validation is not done, the error is already shown on the failing field and the
			// dialog stays open.
			if (validationResult.done) {
				returnValue(validationResult.value);
			}
		}		
	}
	
	/**
	 * Input-Data is valid, if the entered data (belegNr + checksum) matches.
	 * Not valid, if in DIALOG-Mode checksums do not match.
	 */
	private ValidationResult validateInput() {
		final EditText belegNrEdit = findViewById(R.id.editBelegNr);
		final EditText checksumEdit = findViewById(R.id.editChecksum);
		belegNrEdit.setError(null);
		checksumEdit.setError(null);
		
		String belegNr = belegNrEdit.getEditableText().toString();
		String checksum = checksumEdit.getEditableText().toString();
		
		// belegNr must be all digits and, unless the input length is -1 (any length), exactly that
		// long; with length 8, "1234567" is rejected.
		if (Tools.isNumeric(belegNr) && (Tools.checksumProvider.getInputLength() == -1 ? true 
				: belegNr.length() == Tools.checksumProvider.getInputLength())) {
			// In DIALOG mode the checksum must be numeric and equal the provider's login checksum
			// for the number read as a long.
			if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.DIALOG) {
				if (!Tools.isNumeric(checksum)) {
					checksumEdit.setError(getString(R.string.invalid_input));
					return new ValidationResult(false);
				} else {
					if (Long.valueOf(checksum).longValue() == Tools.checksumProvider.getLoginChecksum(Long.valueOf(belegNr).longValue())) {
						return new ValidationResult(true, belegNr);
					} else {
						checksumEdit.setError(getString(R.string.invalid_input));
						return new ValidationResult(false);
					}
				}
			} else if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.NONE) {
				// In NONE mode the provider's login checksum serves as a pass test: only a return
				// value of 1 accepts the number.
				if (Tools.checksumProvider.getLoginChecksum(Long.parseLong(belegNr)) == 1) {
					return new ValidationResult(true, belegNr);	
				} else {
					belegNrEdit.setError(getString(R.string.invalid_input));
					return new ValidationResult(false);
				}
			} else {
				// Any other mode accepts a number of the right form with no checksum check.
				return new ValidationResult(true, belegNr);
			}
		} else {
			belegNrEdit.setError(getString(R.string.invalid_input));
			return new ValidationResult(false);
		}
	}
	
	private void returnValue(String belegNr) {
		// A null number yields RESULT_CANCELED; either way the activity finishes.
		if (belegNr == null) {
			setResult(RESULT_CANCELED);
			Log.d("Belegnummer", "returnValue: RESULT_CANCELED");
		} else {
			Intent data = new Intent();
			data.putExtra("belegnummer", belegNr);
			setResult(RESULT_OK, data);
			Log.d("Belegnummer", "returnValue: RESULT_OK with \"" + belegNr + "\"");
		}
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (resultCode == RESULT_OK && requestCode == 1001) {
			// resolveQrCode turns the scanned contents into a number. On null, a toast is shown
			// and the method returns before super is called.
			String value = Tools.resolveQrCode(IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents());
			if (value == null) {
				Toast.makeText(this, R.string.toast_invalid_qrcode, Toast.LENGTH_SHORT).show();
				return;
			}
			
			((EditText)findViewById(R.id.editBelegNr)).setText(value);
			this.isValid = true;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * done true means value holds the accepted number; results with done false leave value null.
	 */
	private class ValidationResult {
		public String value = null;
		public boolean done = false;

		/**
		 * Constructor for a result without value
		 * 
		 * @param done
		 *            Flag, if the input is validated = done
		 */
		public ValidationResult(boolean done) {
			this.done = done;
		}

		/**
		 * Constructor for a result with value
		 * 
		 * @param done
		 *            Flag, if the input is validated = done
		 * @param value
		 *            The validated input
		 */
		public ValidationResult(boolean done, String value) {
			this.value = value;
			this.done = done;
		}
	}
}
