/*
 * Walks the user through choosing and testing a Bluetooth printer with kiosk dialogs. With a MAC,
 * show offers a test print, a change of printer, or closing. With null, it asks for a MAC to type
 * in or starts a device scan. Both the test and the scan connect through PrinterService, whose
 * callbacks drive a progress dialog and call doTestPrint once connected. A successful scan reports
 * the new address through PrinterDiscoverInterface.onChanged and reopens show with it. Dialog
 * changes from connection callbacks are posted with runOnUiThread, so they run on the UI thread
 * whichever thread delivers the callback.
 */
package de.dallatix.gps.mde.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.dallatix.btprint.connection.BluetoothServiceInterface;
import com.dallatix.btprint.connection.PrinterService;
import com.dallatix.btprint.printer.Printer;
import com.dallatix.btprint.utils.PrinterSelector;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.widget.KioskDialog;
import de.dallatix.gps.mde.widget.KioskProgressDialog;

public class PrinterDiscoverDialog {

    /**
     * Activity used to build the dialogs, load strings and assets, and post work with
     * runOnUiThread.
     */
    private Activity mContext;

    public PrinterDiscoverDialog( Activity ctx )
    {
        mContext = ctx;
    }

    /**
     * Each call creates its own progress dialog, shared by the connection callbacks of that call.
     * It is shown on onConnecting and dismissed after the test print, an unsupported printer or an
     * error.
     */
    public void show( String mac, final PrinterDiscoverInterface callback )
    {
        final KioskProgressDialog progressDialog = new KioskProgressDialog( mContext );
        progressDialog.setMessage( mContext.getString( R.string.printer_waiting_for_connection ) );
        if ( mac != null )
        {
            final KioskDialog confirmDialog = new KioskDialog( mContext );
            confirmDialog.setMessage( mContext.getString( R.string.printer_current_printer, mac ) );
            // Connects straight to the given MAC for a test print; this path never calls the
            // callback, so the stored printer stays as it is.
            confirmDialog.setPositiveButton( mContext.getString( R.string.printer_test ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    new PrinterService( mContext, new BluetoothServiceInterface() {
                        @Override
                        public void onMessageSent( byte[] message ) {}

                        @Override
                        public void onMessageReceived( byte[] message ) {}

                        @Override
                        public void onConnecting( String address ) {
                            mContext.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            } );
                        }

                        @Override
                        public void onConnected( PrinterService gatt, String name, String address ) {
                            try {
                                doTestPrint( name, gatt );
                                mContext.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                } );
                            } catch( final PrinterSelector.UnsupportedPrinterException e ) {
                                // doTestPrint throws before writing when no printer type matches,
                                // so the connection is closed here; the error dialog adds the
                                // reported name and MAC.
                                gatt.disconnect();
                                mContext.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        final KioskDialog dialog = new KioskDialog( mContext );
                                        dialog.setTitle( "Fehler" );
                                        dialog.setMessage( e.getMessage() + "\n\nName: " + name + "\nMAC: " + address );
                                        dialog.setPositiveButton( android.R.string.ok, null );
                                        dialog.show();
                                    }
                                } );
                            }
                        }

                        // Errors are logged with their exception, and the message is shown as a
                        // long toast after the progress dialog closes.
                        @Override
                        public void onError( final String message, Exception e ) {
                            Log.e( "Printer", "onError: " + message, e );
                            mContext.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText( mContext, message, Toast.LENGTH_LONG ).show();
                                }
                            } );
                        }
                    } ).connectWithAddress( mac );
                }
            } );
            // Clears the stored choice with onChanged(null) first, then reopens the dialog in its
            // MAC-entry form.
            confirmDialog.setNeutralButton( R.string.printer_change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    callback.onChanged( null );
                    show( null, callback );
                }
            } );
            confirmDialog.setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                }
            } );
            confirmDialog.show();
        } else {
            final EditText editText = new EditText( mContext );
            final KioskDialog searchDialog = new KioskDialog( mContext );
            searchDialog.setMessage( mContext.getString( R.string.printer_mac_label ) );
            searchDialog.setView( editText );
            // A MAC for which Tools.validateAndFormatMac returns null only shows a toast. An
            // accepted one is reported in the returned formatted form, and the dialog is not
            // reopened.
            searchDialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    String newMac = Tools.validateAndFormatMac( editText.getText().toString() );
                    if ( newMac == null )
                        Toast.makeText( mContext.getApplication(), "Ungültige Mac-Adresse", Toast.LENGTH_LONG ).show();
                    else
                        callback.onChanged( newMac );
                }
            } );
            // Scan path: startDeviceScan runs with the title "Drucker wählen:", and once a device
            // connects, the same test print runs before the address is accepted.
            searchDialog.setNegativeButton( mContext.getString( R.string.printer_search ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    PrinterService printBT = new PrinterService( mContext );
                    printBT.startDeviceScan( "Drucker wählen:", new BluetoothServiceInterface() {
                        @Override
                        public void onConnecting( String address ) {
                            mContext.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            } );
                        }

                        @Override
                        public void onConnected( PrinterService gatt, String name, final String address ) {
                            try {
                                doTestPrint( name, gatt );
                                mContext.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        // The address is reported through onChanged only after the
                                        // test print succeeded, then show(address) reopens the
                                        // confirm form for the new printer.
                                        callback.onChanged( address );
                                        show( address, callback );
                                    }
                                } );
                            } catch( final PrinterSelector.UnsupportedPrinterException e ) {
                                gatt.disconnect();
                                mContext.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        final KioskDialog dialog = new KioskDialog( mContext );
                                        dialog.setTitle( "Fehler" );
                                        dialog.setMessage( e.getMessage() + "\n\nName: " + name + "\nMAC: " + address );
                                        dialog.setPositiveButton( android.R.string.ok, null );
                                        dialog.show();
                                    }
                                } );
                            }
                        }

                        @Override
                        public void onError( final String message, Exception e ) {
                            Log.e( "Printer", "onError: " + message, e );
                            mContext.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText( mContext, message, Toast.LENGTH_LONG ).show();
                                }
                            } );
                        }

                        @Override
                        public void onMessageSent( byte[] message ) {}

                        @Override
                        public void onMessageReceived( byte[] message ) {}
                    } );
                }
            } );
            searchDialog.show();
        }
    }

    /**
     * Picks a Printer implementation from the device name via PrinterSelector, then draws the
     * printer_testprint text with the device manufacturer, model, display build and serial. It
     * writes the document over gatt and disconnects. A null printer throws
     * UnsupportedPrinterException before anything is written, leaving the connection open for the
     * caller to close.
     */
    private void doTestPrint( String name, PrinterService gatt ) throws PrinterSelector.UnsupportedPrinterException
    {
        Printer printer = PrinterSelector.selectPrinter( mContext, name );
        if ( printer == null )
            throw new PrinterSelector.UnsupportedPrinterException( "Kein Druckertyp erkannt!" );
        printer.getPaint().setTypeface( Typeface.createFromAsset( mContext.getAssets(), "font/tahoma.ttf" ) );
        printer.drawString( mContext.getString( R.string.printer_testprint,
                "1.17.8.a2dfcc23", Build.MANUFACTURER, Build.MODEL, Build.DISPLAY, de.dallatix.gps.mde.tools.Consts.getSerial( mContext ) ) );
        gatt.write( printer.getDocumentData(), printer );
        try {
            // The connection stays open for five seconds after the document is handed to write. An
            // interrupt only cuts the wait short, and the disconnect below still runs.
            Thread.sleep( 5000 );
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }
        gatt.disconnect();
    }

    /**
     * onChanged carries the new formatted MAC, or null when the user asks to choose another
     * printer.
     */
    public static interface PrinterDiscoverInterface
    {
        public void onChanged( final String newMac );
        public void onError( final String message );
    }
}
