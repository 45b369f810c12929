/*
 * Base for kiosk-mode login screens. It sets the title from the version name and the full app
 * name, schedules the metric job and guards leaving with a confirmation or password dialog. It
 * handles the login menu items exit, sync, printer choice and login, and subclasses supply
 * attemptLogin, which the login item calls. The exit-password switch, the stored password and the
 * on-duty flag are read from the "gps" shared preferences.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.PrinterDiscoverDialog;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.KioskDialog;

public abstract class BaseLoginActivity extends KioskActivity {
	/**
	 * Int-keyed stores that are protected, so subclasses share them.
	 */
	protected SparseArray<String> doubleInputValues = new SparseArray<String>();
	protected SparseBooleanArray doubleInputValids = new SparseBooleanArray();

	public BaseLoginActivity() {
		super();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation, and yes finishes the activity. Returning true consumes the
		// key, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseLoginActivity.this);
			builder.setMessage(getString(R.string.dialog_confirmexit_message))
	       	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	           	public void onClick(DialogInterface dialog, int id) {
	           		finish();
	           	}
			})
			.setNegativeButton(R.string.no, null);
	    	builder.create().show();
	    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If a view has focus while the window does not, a posted task requests focus again after
		// this event and sets local window focus. The event itself is always passed on to super.
		final View focused = getCurrentFocus();
		if (focused != null && !this.hasWindowFocus()) {
			focused.post(new Runnable() {
				@Override
				public void run() {
					Logger.i("ViewRootImpl", "dispatchKeyEvent in BaseLoginActivity: requestFocus, setLocalFocus");
					focused.requestFocus();
					getWindow().setLocalFocus(true, true);
				}
			});
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        try {
			// The title is the versionName, " | ", then app_name_full; if the package lookup
			// fails, the default title stays.
			this.setTitle(getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " | " + getString(R.string.app_name_full));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        Tools.scheduleMetricJob(getApplicationContext());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_login, menu);
        // Exit and sync are forced visible whatever the menu resource sets.
        menu.findItem(R.id.menu_exit).setVisible(true);
        menu.findItem(R.id.menu_sync).setVisible(true);
        return true;
	}
	
	public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
	        
	        case R.id.menu_exit:
	        	// With ui_exit_password on, exit needs the admin_password stored in preferences.
	        	// Without it, the back-key confirmation is reused through onKeyDown with a null
	        	// event, which that branch never reads.
	        	if (getSharedPreferences("gps", Context.MODE_PRIVATE).getBoolean("ui_exit_password", false)) {
					 KioskDialog builder = new KioskDialog(BaseLoginActivity.this);
					    
					 builder.setTitle("Beenden");
					 builder.setMessage("Passwort:");
	
					 final EditText input = new EditText(BaseLoginActivity.this);
					    
					 input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	
					 input.setTransformationMethod(PasswordTransformationMethod.getInstance());
					 input.requestFocus();
					 builder.setView(input);
					 builder.setCancelable(false);
	
					 builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A wrong entry only shows a toast. A correct one turns off the
								// navigation-bar hiding and button disabling in Tools before
								// finishing.
								if (!input.getEditableText().toString().equals(getSharedPreferences("gps", Context.MODE_PRIVATE).getString("admin_password", "1234"))) {
									Toast.makeText(getApplication(), "Passwort war nicht richtig", Toast.LENGTH_LONG).show();
								} else {
									Tools.setNavigationBarHide(false);
									Tools.setDisableButtons(false);
									finish();
								}	
							}
	        			
	        		});
	        		
	       		builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									
							}
				  });
	        		
	    	    builder.show();
	        	} else {
	        		onKeyDown(KeyEvent.KEYCODE_BACK, null);
	        	}
        		return true;

	        case R.id.menu_sync:
	        	String msg = getString(R.string.dialog_manualsync_message);
	        	SharedPreferences prefs = getSharedPreferences("gps", Context.MODE_PRIVATE);
	        	
	        	// While im_dienst is true, the dienstende message is shown instead.
	        	if (prefs.getBoolean("im_dienst", false)) {
	        		msg = getString(R.string.dialog_manualsync_message_dienstende);
	        	}
	        	AlertDialog.Builder alert = new AlertDialog.Builder(BaseLoginActivity.this);
	        	alert.setMessage(msg)
	        		.setTitle(getString(R.string.dialog_manualsync_title))
	        		.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
			            public void onClick(DialogInterface dialog, int id) {
			            	// Yes starts SyncActivity for base data and Mandate with actionAfter
			            	// 3, then closes this screen.
			            	Intent intSync = new Intent(BaseLoginActivity.this, SyncActivity.class);
			            	intSync.putExtra("syncBasedata", true);
							intSync.putExtra("syncMandate", true);
			            	intSync.putExtra("actionAfter", 3);
			            	startActivity(intSync);
			            	finish();
			            }
			        })
			        .setNegativeButton(android.R.string.no, null);
			    alert.create().show();
        		return true;
        
	        case R.id.menu_print:
	        	PrinterDiscoverDialog ddl = new PrinterDiscoverDialog(BaseLoginActivity.this);
	        	// Opens with the last known printer preselected; onChanged saves the chosen MAC
	        	// address so the next call offers it again.
	        	ddl.show(Tools.getLastKnowPrinter(this), new PrinterDiscoverDialog.PrinterDiscoverInterface() {

					@Override
					public void onError(String errorMessage) {
						Log.e("PrinterDiscoverDialog", "callback returned " + errorMessage);
					}

					@Override
					public void onChanged(String macAddress) {
						Log.i("PrinterDiscoverDialog", "callback returned printer " + macAddress);
						Tools.setLastKnowPrinter(BaseLoginActivity.this, macAddress);
					}
	        		
	        	});
	        	return true;
	        	
        	case R.id.menu_login:
        		attemptLogin();
        		return true;
	        
	        default:
	        	break;
        }
				
        // Unhandled items return false without calling super.
        return false;
    }
	
	public abstract void attemptLogin();

	/**
	 * Empty here; subclasses may override it.
	 */
	protected void _onFocusChange(View view, boolean hasFocus) {
	}
}
