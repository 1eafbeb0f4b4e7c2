/*
 * Scans for Bluetooth LE devices and reports results, Bluetooth on/off changes and scan start/stop
 * to a DigitalNoteScannerCallBack. The platform's scan callback arrives in onLeScan, which calls
 * the callback's real-time methods at once and also posts a message to mHandler. mHandler is
 * created on the thread that builds the scanner and relays each message to the matching callback
 * method there. discoverDevice and setBluetoothAdapterEnable each start a helper thread that polls
 * state every 200 ms and posts a message when that state changes.
 */
package com.dalnolio.digitalNoteLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.dalnolio.digitalNote.DigitalNoteConnectorInfo;

public class DigitalNoteScanner extends DigitalNoteConnectorInfo implements BluetoothAdapter.LeScanCallback {
	private Context context;
	
	private BluetoothAdapter bluetoothAdapter;
	private BleDevicesScanner scanner;
				
	/**
	 * Scan length in milliseconds, handed to BleDevicesScanner each time discoverDevice runs, so
	 * setScanPeriod affects only scans started later.
	 */
	private int scanPeriod = 3000;
	
	private DigitalNoteScannerCallBack callback;
	
	public static final int SCAN_TYPE_AUTO = 9090;
	public static final int SCAN_TYPE_SEARCH = 8080;
	
	public DigitalNoteScanner(Context context, DigitalNoteScannerCallBack callback) {
		this.context = context;

		this.callback = callback;
		
		final BluetoothManager bluetoothManager =
		        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		
		scanner = new BleDevicesScanner(bluetoothAdapter, this);
		
	}
	
	public boolean isBLESupport() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}
	
	
	/**处理搜索结果回调
	 * 
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan record is turned into hex (two characters per byte), so more than 16
			// characters means more than 8 bytes, and substrings 10–12 and 12–14 are the bytes at
			// index 5 and 6, compared with fixed values.
			if (byteArrayToHexStr(scanRecord).length() > 16 && 
				byteArrayToHexStr(scanRecord).substring(10, 12).equals("50") &&
				byteArrayToHexStr(scanRecord).substring(12, 14).equals("44")) {
				
				if (device.getName() != null) {
					callback.onRealTimeBLeDeviceFilterFound(device, rssi, scanRecord);
					mHandler.obtainMessage(HANDLER_SEARCH_DEVICE_FOUND, rssi, 0, new Object[] {device, scanRecord}).sendToTarget();
				}
				
			}
			
			if (device.getName() != null) {
				callback.onRealTimeBLeDeviceFound(device, rssi, scanRecord);
				mHandler.obtainMessage(HANDLER_SEARCH_DEVICE_FOUND, rssi, 0, new Object[] {device, scanRecord}).sendToTarget();
			}
	}
	
	private String byteArrayToHexStr(byte[] b) {
        if (b == null) {
            return null;
        }

        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[b.length * 2];
        int v;
        for (int j = 0; j < b.length; j++) {
            // Masking with 0xFF makes the signed byte 0–255, so byte -1 gives 255 and becomes "FF"
            // instead of a negative index into hexArray.
            v = b[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);

    }
	
	
	
	public void setScanPeriod(int milliseconds) {
		scanPeriod = milliseconds;
	}
	
	public boolean discoverDevice() {
		if (!isBLEEnabled()) {
			mHandler.obtainMessage(HANDLER_BT_STATUS_CHANGE, 0, 0).sendToTarget();
			return false;
		} else {
			// arg1 1 reports scanning as started; the handler turns it into true.
			mHandler.obtainMessage(HANDLER_SCAN_STATUS_CHANGE, 1, 0).sendToTarget();

			scanner.setScanPeriod(scanPeriod);
			scanner.start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Polls every 200 ms until the scanner's own period ends; the finally
						// block posts the stopped message even if the wait is interrupted.
						while (scanner.isScanning()) {
							Thread.sleep(200);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					} finally {
						mHandler.obtainMessage(HANDLER_SCAN_STATUS_CHANGE, 0, 0).sendToTarget();
					}
				}
			}).start();
		}
		return true;
	}
	
	public boolean isBLEEnabled() {
		return bluetoothAdapter.isEnabled();
	}
	
	public boolean isScanning() {
		return scanner.isScanning();
	}
	
	/**
	 * Posts the stopped message directly, so the discoverDevice watcher thread may post a second
	 * one when it sees scanning end.
	 */
	public void stopDiscover() {
		scanner.stop();
		
		mHandler.obtainMessage(HANDLER_SCAN_STATUS_CHANGE, 0, 0).sendToTarget();

	}
	
	public void setBluetoothAdapterEnable(boolean enable) {
		if (enable) {
			bluetoothAdapter.enable();
			new Thread(new Runnable() {
				@Override
				public void run() {
					int time = 0;
					// Waits at most 10 checks of 200 ms, about 2 seconds; if the adapter is still
					// off by then, no message is sent.
					while (time < 10) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
						time++;
						if (isBLEEnabled()) {
							mHandler.obtainMessage(HANDLER_BT_STATUS_CHANGE, 1, 0).sendToTarget();
							break;
						}
					}
				}
			}).start();
		} else {
			bluetoothAdapter.disable();
			
			mHandler.obtainMessage(HANDLER_BT_STATUS_CHANGE, 0, 0).sendToTarget();
		}
	}
	
	private final int HANDLER_SEARCH_DEVICE_FOUND = 9901;
	private final int HANDLER_BT_STATUS_CHANGE = 9902;
	private final int HANDLER_SCAN_STATUS_CHANGE = 9903;
	/**
	 * Runs on the looper of the thread that created the scanner; arg1 carries the on/off flag, and
	 * for found devices it carries rssi while obj holds the device and scan record.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SEARCH_DEVICE_FOUND:
				Object[] found = (Object[]) msg.obj;
				callback.onBLeDeviceFound((BluetoothDevice) found[0], msg.arg1, (byte[]) found[1]);
				break;
			case HANDLER_BT_STATUS_CHANGE:
				callback.onBluetoothStatusChanged(msg.arg1 != 0);
				break;
			case HANDLER_SCAN_STATUS_CHANGE:
				callback.onBLeScanStatusChanged(msg.arg1 != 0);
				break;
				
			}

		}
	};
}
