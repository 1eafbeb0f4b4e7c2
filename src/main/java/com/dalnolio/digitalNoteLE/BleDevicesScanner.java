/*
 * Runs one Bluetooth LE scan with the given callback and posts itself to a main-looper handler, so
 * that after the scan period run() calls stop(). A caller can also call stop() early; it removes
 * that pending post, stops the scan and clears the flag, and can safely run a second time.
 */
package com.dalnolio.digitalNoteLE;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs one Bluetooth LE scan on the adapter for the scan period, or until stop().
 */
public class BleDevicesScanner implements Runnable {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback callback;
    private Handler handler = new Handler(Looper.getMainLooper());

    private int scanPeriod = 3000;
    private volatile boolean isScanning = false;

    public BleDevicesScanner(BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback callback) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.callback = callback;
    }

    /**
     * Only start() calls made after this take the new period; a scan already running keeps the
     * delay it posted.
     */
    public void setScanPeriod(int milliseconds) {
        scanPeriod = milliseconds;
    }

    public void start() {
        // The flag takes the result of startLeScan, so a refused start leaves it false, yet the
        // delayed stop is still posted.
        isScanning = bluetoothAdapter.startLeScan(callback);
        handler.postDelayed(this, scanPeriod);
    }

    public void stop() {
        handler.removeCallbacks(this);
        bluetoothAdapter.stopLeScan(callback);
        isScanning = false;
    }

    public boolean isScanning() {
        return isScanning;
    }

    @Override
    public void run() {
        stop();
    }
}
