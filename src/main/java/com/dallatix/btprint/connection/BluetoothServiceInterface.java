package com.dallatix.btprint.connection;

/**
 * Callbacks of a printer connection. They arrive off the UI thread.
 */
public interface BluetoothServiceInterface {
    void onConnecting(String address);

    void onConnected(PrinterService service, String deviceName, String deviceAddress);

    void onError(String message, Exception e);

    void onMessageSent(byte[] message);

    void onMessageReceived(byte[] message);
}
