/*
 * Shows a dialog that lists nearby Bluetooth devices found by discovery and passes the tapped row
 * to a listener supplied by the caller. show() registers one receiver for the found and finished
 * broadcasts, turns the adapter on if needed, builds the list and buttons, and then starts a scan.
 * The receiver appends each new device as a three-line row and re-enables the search button when
 * the scan ends. doDiscovery() restarts a scan, or shows a message linking to location settings if
 * starting fails. onStop() cancels any running scan and unregisters the receiver, so show() must
 * have run before the dialog stops.
 */
package com.dallatix.btprint.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatix.btprint.utils.PrinterSelector;

public class DeviceDiscoveryDialog extends AlertDialog {


	/**
	 * Called after the dialog has been dismissed; its position argument indexes the rows in
	 * mNewDevicesArrayAdapter.
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	/**
	 * Assigned in show() and null until then, which is why onStop() checks it before use.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Holds the row strings and is recreated on every show(), so results from an earlier showing
	 * are dropped.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle when a device was found
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Maps the advertised name to a printer key, or to null when no name rule matches,
				// in which case the label falls back to Unknown.
				String key = PrinterSelector.selectByName(device.getName());
				String printerDisplayString = key == null ? "Unknown" : PrinterSelector.getProductName(key);
                // The row text also serves as the duplicate key, so a device reported again with
                // the same name is skipped, while a changed name adds a second row.
                String deviceAddress = device.getName() + "\n" + device.getAddress() + "\n" + printerDisplayString;
                // Add the name, address and printer type to the list, once per device
				if(mNewDevicesArrayAdapter.getPosition(deviceAddress) == -1)
                	mNewDevicesArrayAdapter.add(deviceAddress);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Re-enables the search button that doDiscovery() disabled while the scan was
				// running.
				setMessage(getContext().getString(android.R.string.search_go) + "... " + getContext().getString(android.R.string.ok));
				getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    };

    public DeviceDiscoveryDialog(Context context, AdapterView.OnItemClickListener onItemClickListener) {
        super(context);
        this.onItemClickListener = onItemClickListener;
    }


	@Override
	public void show() {

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Both registrations share mReceiver, so the single unregisterReceiver call in onStop()
        // removes both.
        getContext().registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getContext().registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter and wait until it is enabled
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is off, enabling is requested and the thread spins until it reports
        // enabled, because the startDiscovery() call at the end of show() needs an enabled
        // adapter.
        if(!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
            while(!mBtAdapter.isEnabled()) {}
        }

        mNewDevicesArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        ListView newDevicesListView = new ListView(getContext());
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        // A tap stops the scan and closes the dialog before forwarding, so the caller's listener
        // runs with no discovery in progress.
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			   // Cancel discovery before handing the selection on
			   mBtAdapter.cancelDiscovery();

           	   dismiss();
               onItemClickListener.onItemClick(adapterView, view, i, l);
           }
        });
        setView(newDevicesListView);
        setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				cancel();
			}
		});
        // The label and this handler make the button exist; once the dialog is shown, the View
        // listener set in onShow takes over.
        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(android.R.string.search_go), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				doDiscovery();
			}
		});
		// Replace the button's listener so the dialog stays open when searching again
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						doDiscovery();
					}
				});
			}
		});
		setMessage(getContext().getString(android.R.string.search_go) + "...");
		// Must come before doDiscovery(), because getButton() only returns the button after the
		// dialog has been shown.
		super.show();
		doDiscovery();
    }

	/**
	 * Cancels any ongoing scan, then lets startDiscovery() decide the outcome. On success, the
	 * search button stays disabled until the finished broadcast arrives. On failure, the message
	 * gets a tappable phrase that opens location settings, and the button is re-enabled so the
	 * user can retry.
	 */
	private void doDiscovery() {

		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		if(mBtAdapter.startDiscovery()) {
			setMessage(getContext().getString(android.R.string.search_go) + "...");
			getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		} else {
			setMessage(createLink("Suche nicht möglich!\n\nBitte Standort verwenden einschalten", "Standort verwenden", new ClickableSpan() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                }
            }));
            ((TextView)findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

			getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
	}

	@Override
    protected void onStop() {

        // Make sure we're not doing discovery anymore
        super.onStop();
        // mBtAdapter is still null if the dialog stops without show() having run.
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        getContext().unregisterReceiver(mReceiver);
    }

	/**
	 * The span runs from the first occurrence of link to the end of its last occurrence. For
	 * example, with message "ab xy cd" and link "xy", indexOf gives 3 and lastIndexOf gives 3 + 2
	 * = 5, so the span covers [3,5). If link is absent, the start is -1 and setSpan rejects the
	 * range.
	 */
	public static SpannableString createLink(String message, String link, ClickableSpan onClick) {
		SpannableString ss = new SpannableString(message);
		ss.setSpan(onClick, message.indexOf(link), message.lastIndexOf(link) + link.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

}
