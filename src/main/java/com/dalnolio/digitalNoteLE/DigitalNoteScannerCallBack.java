/*
 * Lets a scanner report Bluetooth state and found devices through overridable methods, and records
 * the two status flags that the getters return.
 */
package com.dalnolio.digitalNoteLE;

import android.bluetooth.BluetoothDevice;

public abstract class DigitalNoteScannerCallBack {
	private boolean bluetoothStatus;
	private boolean bleScanStatus;
	
	public DigitalNoteScannerCallBack() {
		
	}
	
	/**
	 * An override that skips super leaves getBluetoothStatus stale. Both flags read false until
	 * they are first set.
	 */
	public void onBluetoothStatusChanged(boolean enabled) {
		bluetoothStatus = enabled;
	}
	
	public void onBLeScanStatusChanged(boolean scanning) {
		bleScanStatus = scanning;
	}
	
	public void onBLeDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
	}
	
	public void onRealTimeBLeDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
	}
	
	public void onRealTimeBLeDeviceFilterFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
	}
	
	public boolean getBluetoothStatus() {
		return bluetoothStatus;
	}
	
	public boolean getBLeScanStatus() {
		return bleScanStatus;
	}
}
