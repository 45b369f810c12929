/*
 * Opens and holds one Bluetooth RFCOMM connection to a printer and reports each step through a
 * BluetoothServiceInterface callback. connectWithAddress stores the callback and runs connect on a
 * new thread. connect either accepts the placeholder at once or opens the socket, keeps its output
 * stream and starts a daemon reader that passes received bytes to the callback. write sends a
 * rendered document over the kept stream in packets sized by the Printer, and disconnect closes
 * the socket. The callback, socket, stream and connected flag are instance state that these
 * threads share.
 */
package com.dallatix.btprint.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import com.dallatix.btprint.printer.Printer;
import com.dallatix.btprint.ui.DeviceDiscoveryDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth SPP connection to a printer. The placeholder address 00:00:00:00:00:00 stands for the
 * Dummy printer and connects without Bluetooth.
 */
public class PrinterService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String DUMMY_ADDRESS = "00:00:00:00:00:00", DUMMY_NAME = "Dummy";

    private final Context context;
    /**
     * Replaced by every connectWithAddress(mac, cb); the reader thread and write report to
     * whichever callback is current at that moment.
     */
    private BluetoothServiceInterface callback;
    private BluetoothSocket socket;
    private OutputStream out;
    private String deviceName;
    /**
     * Set true by connect on success or for the placeholder, and false by disconnect; write
     * refuses to send while it is false.
     */
    private boolean connected;

    public PrinterService(Context context) {
        this.context = context;
    }

    public PrinterService(Context context, BluetoothServiceInterface callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Needs a callback given to the constructor or to an earlier connect, because connect calls it
     * straight away.
     */
    public void connectWithAddress(String mac) {
        connectWithAddress(mac, callback);
    }

    public void connectWithAddress(final String mac, final BluetoothServiceInterface cb) {
        callback = cb;
        // connect blocks in socket.connect, so it runs on its own thread and reports only through
        // the callback.
        new Thread(() -> connect(mac)).start();
    }

    private void connect(String mac) {
        callback.onConnecting(mac);
        // The placeholder matches by address or by name; no socket or stream is made, so write
        // later sends nothing yet still reports success.
        if (DUMMY_ADDRESS.equals(mac) || DUMMY_NAME.equals(mac)) {
            deviceName = DUMMY_NAME;
            connected = true;
            callback.onConnected(this, DUMMY_NAME, mac);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Stops before getRemoteDevice, which needs a well-formed address, and also when the
        // device has no Bluetooth adapter.
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            callback.onError("Kein gültiger Drucker: " + mac, null);
            return;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
            // Waits at most 100 × 100 ms = 10 s for the adapter to switch on; the connect attempt
            // goes ahead even if it has not.
            for (int i = 0; i < 100 && !adapter.isEnabled(); i++) SystemClock.sleep(100);
        }
        // Discovery slows an RFCOMM connect down, so it is stopped before the socket opens.
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            deviceName = device.getName();
            connected = true;
            startReader(socket.getInputStream());
        } catch (IOException e) {
            // Closes a half-opened socket and clears the stream and flag before the error is
            // reported.
            disconnect();
            callback.onError("Verbindung zu " + mac + " fehlgeschlagen", e);
            return;
        }
        callback.onConnected(this, deviceName, mac);
    }

    private void startReader(final InputStream in) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // read returns -1 at end of stream and throws once disconnect closes the socket;
                // each chunk of up to 256 bytes is copied because the buffer is reused.
                for (int n; (n = in.read(buffer)) > 0; ) callback.onMessageReceived(Arrays.copyOf(buffer, n));
            } catch (IOException e) {
                // closed by disconnect
            }
        });
        // A daemon thread does not hold the process open while it waits in read.
        reader.setDaemon(true);
        reader.start();
    }

    /** Shows the Bluetooth search; the chosen device is connected with cb. */
    public void startDeviceScan(String title, final BluetoothServiceInterface cb) {
        DeviceDiscoveryDialog dialog = new DeviceDiscoveryDialog(context, (parent, view, position, id) -> {
            // Each list entry is "name\naddress"; the second line is the MAC that goes to connect.
            String[] item = ((String) parent.getItemAtPosition(position)).split("\n");
            connectWithAddress(item[1], cb);
        });
        dialog.setTitle(title);
        dialog.show();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getConnectedDeviceName() {
        return deviceName;
    }

    /** Writes the document in packets of the printer's maximum size; false when not connected or on error. */
    public boolean write(byte[] data, Printer printer) {
        if (!connected) return false;
        if (out != null) {
            // A size of zero or less sends the whole document in one write; for 1000 bytes with
            // packet 256 the writes are 256, 256, 256 and 232.
            int packet = printer.getMaxPacketSize() > 0 ? printer.getMaxPacketSize() : data.length;
            try {
                for (int i = 0; i < data.length; i += packet) out.write(data, i, Math.min(packet, data.length - i));
                out.flush();
            } catch (IOException e) {
                return false;
            }
        }
        // Also reached when there is no stream (the placeholder printer), so the callback sees the
        // data as sent.
        callback.onMessageSent(data);
        return true;
    }

    public void disconnect() {
        // Cleared first so write stops at once; closing the socket also ends the reader thread
        // through its IOException.
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
        socket = null;
        out = null;
    }
}
