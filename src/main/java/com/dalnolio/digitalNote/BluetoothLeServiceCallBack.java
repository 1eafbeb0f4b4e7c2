/*
 * Defines a callback class whose four methods all have empty bodies, so a subclass overrides only
 * the BLE notifications it needs to handle.
 */
package com.dalnolio.digitalNote;

import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothLeServiceCallBack {  
	
	public void bluetoothServiceCommandNotifyCallBack(BluetoothGattCharacteristic characteristic) {
	}
	
	public void bluetoothServiceRealTimeCallBack(BluetoothGattCharacteristic characteristic) {
	}
	
	public void bluetoothServiceFileTransferCallBack(BluetoothGattCharacteristic characteristic) {
	}
	
	public void bluetoothServiceStatusCallBack(String bleStatus) {
	}
}
