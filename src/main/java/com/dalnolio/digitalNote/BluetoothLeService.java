/*
 * An Android bound service that owns one BLE GATT connection to the note device and relays its
 * events to a single callback object. A client binds, gets the instance through LocalBinder, calls
 * initialize with a BluetoothLeServiceCallBack, then calls connect with a MAC address. The GATT
 * callback reports connection changes. When service discovery succeeds, it turns on real-time and
 * command notifications before announcing discovery, and it routes later notifications to the
 * callback by characteristic UUID. Outgoing data goes through writeCharacteristic, either as one
 * write or as a background thread that sends a packet list one at a time. The volatile flags
 * isWritingBLE and isTransferBigFile are cleared in onCharacteristicWrite and pace those writes,
 * and transfer progress and outcome are sent as broadcast Intents rather than through the
 * callback.
 */
package com.dalnolio.digitalNote;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalnolio.compress.DigitalNoteBLEPacket;
import com.dalnolio.compress.DigitalNoteInfo;
import com.dalnolio.model.DeviceInformation;
import com.dalnolio.model.ULog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	private final static String TAG = "DEVIN";
	private static final boolean D = true;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Public and static, so the device last resolved by connect is visible without a bound
	 * instance; getDviceName, getMACADDRESS and getDeviceStatus dereference it, so connect must
	 * have run first.
	 */
	public static BluetoothDevice mDevice;
	/**
	 * Kept so that connect can tell whether the existing GATT handle already belongs to the
	 * requested address and can be reused.
	 */
	private static String mBluetoothDeviceAddress;
	@SuppressWarnings("unused")
	private static String mBluetoothDeviceName;

	@SuppressWarnings("unused")
	private DeviceInformation deviceInformation;

	private boolean isNotifyCommand = false;
	private boolean isNotifyRealTime = false;
	/**
	 * These notify flags are set as soon as a descriptor write is issued, not when the device
	 * confirms it, because onDescriptorWrite does nothing.
	 */
	private boolean isNotifyUpload = false;
	private boolean isStopNotifyRealTime = false;
	private boolean isStopNotifyUpload = false;

	/**
	 * Set just before a single characteristic write, or for the whole span of a packet-list
	 * transfer. It is cleared by onCharacteristicWrite for any characteristic other than the
	 * upload-write one, and at the end of the transfer thread; volatile because the transfer
	 * thread polls it while GATT callbacks clear it on another thread.
	 */
	private volatile boolean isWritingBLE = false;

	/**
	 * True while one packet of a packet-list transfer awaits its write callback; the completion
	 * for CHARACTERISTIC_UPLOAD_WRITE clears it, which lets the transfer thread send the next
	 * packet.
	 */
	private volatile boolean isTransferBigFile = false;

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	/**
	 * Static, so it is shared across instances and readable through the static getConnectionState;
	 * it holds the three STATE_ constants above, not BluetoothProfile values.
	 */
	private static int mConnectionState = STATE_DISCONNECTED;

	private BluetoothLeServiceCallBack bluetoothLeServiceCallBack;
	private boolean firstConnect = false;
	@SuppressWarnings("unused")
	private boolean isAskToUploadFile = false;

	/**
	 * The connection and discovery actions are handed as plain strings to
	 * bluetoothServiceStatusCallBack, not broadcast.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.dalnolio.btLE.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_CONNECTING = "com.dalnolio.btLE.ACTION_GATT_CONNECTING";
	public final static String ACTION_GATT_DISCONNECTED = "com.dalnolio.btLE.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dalnolio.btLE.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.dalnolio.btLE.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.dalnolio.btLE.EXTRA_DATA";

	public final static String DEVICE_INFORMATION = "com.dalnolio.btLE.DEVICE_INFORMATION";
	public final static String BATTERY_UPDATE = "com.dalnolio.btLE.BATTERY_UPDATE";
	public final static String COMMAND_NOTIFY = "com.dalnolio.btLE.COMMAND_NOTIFY";
	public final static String NOTIFY_REAL_TIME = "com.dalnolio.btLE.NOTIFY_REAL_TIME";
	public final static String NOTIFY_UPLOAD = "com.dalnolio.btLE.NOTIFY_UPLOAD";
	public final static String NOTIFY_UPLOAD_STOP = "com.dalnolio.btLE.NOTIFY_UPLOAD_STOP";
	public final static String NOTIFY_REAL_TIME_STOP = "com.dalnolio.btLE.NOTIFY_REAL_TIME_STOP";
	public final static String NOTIFY_DATA_UPLOAD = "com.dalnolio.btLE.NOTIFY_DATA_UPLOAD";

	public final static String ACTION_GATT_SERVICES_READY = "com.dalnolio.btLE.ACTION_GATT_SERVICES_READY";

	/**
	 * The send actions are broadcast as Intents by the packet-list writer; ACTION_GATT_SEND_SIZE
	 * carries the zero-based index of the packet just written as an int under EXTRA_DATA, while
	 * COMPLETE and FAIL carry no extra.
	 */
	public final static String ACTION_GATT_SEND_COMPLETE = "com.dalnolio.btLE.ACTION_GATT_SEND_COMPLETE";
	public final static String ACTION_GATT_SEND_SIZE = "com.dalnolio.btLE.ACTION_GATT_SEND_SIZE";
	public final static String ACTION_GATT_SEND_TOTAL_SIZE = "com.dalnolio.btLE.ACTION_GATT_SEND_TOTAL_SIZE";
	public final static String ACTION_GATT_SEND_FAIL = "com.dalnolio.btLE.ACTION_GATT_SEND_FAIL";

	/**
	 * Receives events for the handle created in connect; the handlers dereference
	 * bluetoothLeServiceCallBack, so initialize must have stored it before any connection.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			ULog.i(TAG, "onConnectionStateChange = " + newState);

			// The status argument is not examined, so any move to DISCONNECTED, whatever its
			// cause, yields ACTION_GATT_DISCONNECTED. Discovery is not started here; it begins
			// only when discoverService is called or when writeCharacteristic finds its service
			// missing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				firstConnect = true;
				mConnectionState = STATE_CONNECTED;

				ULog.i(this, "STATE_CONNECTED");
				bluetoothLeServiceCallBack.bluetoothServiceStatusCallBack(ACTION_GATT_CONNECTED);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				bluetoothLeServiceCallBack.bluetoothServiceStatusCallBack(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			ULog.i(TAG, "onServicesDiscovered:");
			// On success the loops only log the service, characteristic and descriptor tree. A
			// failed discovery is only logged and reported to no one.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				ULog.i(this, "onServicesDiscovered");
				List<BluetoothGattService> gattServices = gatt.getServices();

				for (BluetoothGattService gattService : gattServices) {
					// -----Service的字段信息-----//

					ULog.i(this, "service UUID = " + gattService.getUuid());
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						ULog.i(this, "    characteristic UUID = " + gattCharacteristic.getUuid());
						List<BluetoothGattDescriptor> descriptoers = gattCharacteristic.getDescriptors();
						for (BluetoothGattDescriptor descriptor : descriptoers) {
							ULog.i(this, "        descriptor UUID = " + descriptor.getUuid());
						}
					}
				}
				// Enabling notifications before the status callback means the client hears
				// ACTION_GATT_SERVICES_DISCOVERED only after both descriptor writes were issued;
				// this blocks the callback thread for the 300 ms pause and presumes both services
				// exist, since enableRealTimeNotify has no null checks.
				enableRealTimeNotify();
				bluetoothLeServiceCallBack.bluetoothServiceStatusCallBack(ACTION_GATT_SERVICES_DISCOVERED);

			} else {
				ULog.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A completion on the upload-write characteristic marks one packet of a list transfer
			// done, and any other completion ends a single write. The status is not checked, so a
			// failed write releases the flag just as a successful one does.
			if (characteristic.getUuid().equals(DigitalNoteInfo.CHARACTERISTIC_UPLOAD_WRITE)) {
				isTransferBigFile = false;
			} else {
				isWritingBLE = false;
			}

			// Logs the written bytes one per line in 0x%02X form, so a byte of 10 prints as 0x0A
			// and -1 as 0xFF.
			int i = 0;
			for (final byte b : characteristic.getValue()) {
				ULog.i(this, "byteSEND[" + i++ + "] = " + String.format("0x%02X", b) + "\n");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			ULog.i(this, "UUID = " + characteristic.getUuid());
			// Only reads of the real-time characteristic are forwarded, through the same callback
			// method as its notifications, so the client handles both alike.
			if (characteristic.getUuid().equals(DigitalNoteInfo.CHARACTERISTIC_REAL_TIME)) {
				ULog.i(this, "READ CHARACTERISTIC_REAL_TIME -->" + characteristic);
				bluetoothLeServiceCallBack.bluetoothServiceRealTimeCallBack(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are dispatched by UUID to one of three callback methods; a change on
			// any other characteristic is dropped.
			if (characteristic.getUuid().equals(DigitalNoteInfo.CHARACTERISTIC_REAL_TIME)) {
				bluetoothLeServiceCallBack.bluetoothServiceRealTimeCallBack(characteristic);
			} else if (characteristic.getUuid().equals(DigitalNoteInfo.CHARACTERISTIC_COMMAND_NOTIFY)) {
				bluetoothLeServiceCallBack.bluetoothServiceCommandNotifyCallBack(characteristic);
			} else if (characteristic.getUuid().equals(DigitalNoteInfo.CHARACTERISTIC_UPLOAD_FILE_NOTIFY)) {
				bluetoothLeServiceCallBack.bluetoothServiceFileTransferCallBack(characteristic);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		// Masks each signed byte with 0xff to get 0..255, then pads a single hex digit with a
		// leading zero, giving lowercase pairs: {-1, 10} gives 255 as "ff" and 10 as "a", padded
		// to "0a", so the result is "ff0a".
		private String toHexadecimal(byte[] digest) {
			String hash = "";
			for (byte aux : digest) {
				int b = aux & 0xff;
				if (Integer.toHexString(b).length() == 1)
					hash += "0";
				hash += Integer.toHexString(b);
			}
			return hash;
		}
	};

	public void queryDeviceInfo() {
		// Passing a null descriptor takes the plain characteristic-write branch, so this sets
		// isWritingBLE until the write completes.
		writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND, DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, DigitalNoteBLEPacket.queryDeviceID());
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		sendBroadcast(intent);
	}

	/**
	 * Used for transfer progress, with the int stored under the same EXTRA_DATA key that the
	 * byte-array overload uses.
	 */
	private void broadcastUpdate(final String action, final int i) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, i);
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		/**
		 * Returns the service object itself, so this binding works only for clients in the same
		 * process.
		 */
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		ULog.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		ULog.i(TAG, "onUnbind ");
		// Closing here releases the GATT handle once clients unbind; super.onUnbind returns false
		// by default, so onRebind will not be called.
		close();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		ULog.i(TAG, "Service onCreate ");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		ULog.i(TAG, "Service onDestroy ");
		super.onDestroy();
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * @return true if the initialization succeeded
	 */
	public boolean initialize(BluetoothLeServiceCallBack bluetoothLeServiceCallBack) {
		// The callback is stored before any check, so it is kept even when initialization fails.
		// The manager is looked up once and cached, while the adapter is fetched again on every
		// call; false means the system offers no Bluetooth.
		this.bluetoothLeServiceCallBack = bluetoothLeServiceCallBack;

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				ULog.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			ULog.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public boolean connect(final String mAddress) {
		if (mBluetoothAdapter == null) {
			ULog.w(TAG, "BluetoothAdapter not initialized.");
			return false;
		}

		mBluetoothDeviceAddress = mAddress;
		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null.
		mDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);

		if (mDevice == null) {
			ULog.w(TAG,	"Device not found.  Unable to connect.");
			return false;
		}

		// An already bonded device is unbonded through the hidden removeBond method reached by
		// reflection; any failure, such as a missing method, is only logged and the connect goes
		// on.
		if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			try {
				Method m = mDevice.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(mDevice, (Object[]) null);
			} catch (Exception e) {
				ULog.w(this, e.getMessage());
			}
		}

		// If the existing handle belongs to the same address, it is reused when its connect()
		// accepts. Otherwise it is closed and dropped, so a fresh handle is made below.
		if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(mBluetoothDeviceAddress)) {
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				bluetoothLeServiceCallBack.bluetoothServiceStatusCallBack(ACTION_GATT_CONNECTING);
				return true;
			} else {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
		}

		mBluetoothDeviceName = mDevice.getName();
		ULog.d(TAG, "Trying to create a new connection to " + mBluetoothDeviceName);

		// Releases any handle for a different address before creating a new one; autoConnect false
		// asks for a direct attempt. CONNECTING is reported at once, and the real outcome arrives
		// later in onConnectionStateChange.
		close();
		mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
		mConnectionState = STATE_CONNECTING;
		bluetoothLeServiceCallBack.bluetoothServiceStatusCallBack(ACTION_GATT_CONNECTING);
		return true;
	}

	public void disconnect() {
		// Returns quietly before initialize or when there is no handle.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			ULog.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// The state is set and reported at once without waiting for the stack. Because a live link
		// then also produces its own DISCONNECTED callback, the client may hear
		// ACTION_GATT_DISCONNECTED twice; the handle is kept so connect can reuse it for the same
		// address.
		if (mConnectionState != STATE_DISCONNECTED)
			mBluetoothGatt.disconnect();
		mConnectionState = STATE_DISCONNECTED;

		bluetoothLeServiceCallBack.bluetoothServiceStatusCallBack(ACTION_GATT_DISCONNECTED);
	}

	public void close() {
		// Nulling the handle makes a second call do nothing and forces connect to build a new
		// handle.
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public static int getConnectionState() {
		return mConnectionState;
	}

	/**
	 * 取得藍芽裝置的名稱
	 */
	public String getDviceName() {
		// mDevice is set only by connect, so calling this or the two getters below before connect
		// throws NullPointerException.
		return mDevice.getName();
	}

	/**
	 * 取得藍芽裝置的 MAC ADDRESS
	 */
	public String getMACADDRESS() {
		return mDevice.getAddress();
	}

	/**
	 * 取得裝置 Bonding 的狀態
	 */
	public int getDeviceStatus() {
		return mDevice.getBondState();
	}

	/**
	 * Enable notification on Tag discovery RT 及 COMMAND 都要打開，週期 300ms
	 */
	public void enableRealTimeNotify() {
		// A notification needs both the local setCharacteristicNotification and a write of
		// ENABLE_NOTIFICATION_VALUE to the remote descriptor.
		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_REAL_TIME);
		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_REAL_TIME);
		mBluetoothGatt.setCharacteristicNotification(RTChar, true);
		BluetoothGattDescriptor RTdescriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_REAL_TIME);
		RTdescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(RTdescriptor);

		// The pause gives the first descriptor write time to finish, because the Android stack
		// takes one outstanding GATT operation at a time and onDescriptorWrite is not used to
		// sequence them.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BluetoothGattService COMService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_COMMAND);
		BluetoothGattCharacteristic COMChar = COMService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_COMMAND_NOTIFY);
		mBluetoothGatt.setCharacteristicNotification(COMChar, true);

		BluetoothGattDescriptor COMdescriptor = COMChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_REAL_TIME);
		COMdescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(COMdescriptor);
	}

	/**
	 * Disable notification on Tag discovery REAL TIME 關閉
	 */
	public void disbleDiscoveryNotify() {
		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_REAL_TIME);
		// A missing service or characteristic only logs and returns without touching the flag; the
		// descriptor itself is not null-checked.
		if (RTService == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_REAL_TIME);
		if (RTChar == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(RTChar, false);
		BluetoothGattDescriptor descriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_REAL_TIME);
		descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
		isStopNotifyRealTime = true;
	}

	/**
	 * Enable notification on the command notify characteristic
	 */
	public void enableDiscoveryUploadNotify() {
		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_COMMAND);
		if (RTService == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_COMMAND_NOTIFY);
		if (RTChar == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		// isNotifyUpload is set here and in enableDiscoveryUploadFileServiceNotify alike, so it
		// does not tell which of the two ran.
		mBluetoothGatt.setCharacteristicNotification(RTChar, true);
		BluetoothGattDescriptor descriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_UPLOAD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);
		isNotifyUpload = true;
	}

	/**
	 * Disable notification on the upload notify characteristic
	 */
	public void disableDiscoveryUploadNotify() {
		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_UPLOAD);
		if (RTService == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_UPLOAD_NOTIFY);
		if (RTChar == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(RTChar, false);
		BluetoothGattDescriptor descriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_UPLOAD);
		descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);
		isStopNotifyUpload = true;
	}

	/**
	 * Enable notification on Tag discovery
	 */
	public void enableDiscoveryUploadFileServiceNotify() {
		// No null checks here, so a device without this service throws NullPointerException.
		// Notifications from this characteristic are routed to
		// bluetoothServiceFileTransferCallBack.
		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_UPLOAD_FILE);
		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_UPLOAD_FILE_NOTIFY);
		mBluetoothGatt.setCharacteristicNotification(RTChar, true);
		BluetoothGattDescriptor descriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_REAL_TIME);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);
		isNotifyUpload = true;
	}

	/**
	 * Disable notification on Tag discovery
	 */
	public void disableDiscoveryUploadFileServiceNotify() {
		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_UPLOAD_FILE);
		if (RTService == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_UPLOAD_FILE_NOTIFY);
		if (RTChar == null) {
			ULog.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(RTChar, false);
		BluetoothGattDescriptor descriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_UPLOAD);
		descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);
		isStopNotifyUpload = true;
	}

	/**
	 * Write BLE Characteristic
	 */
	public boolean writeCharacteristic(UUID service, UUID characteristic, UUID descriptor, byte[] bs) {
		// Null UUIDs give false before the handle is touched; after that mBluetoothGatt must be
		// non-null.
		if (service == null || characteristic == null) {
			return false;
		}
		BluetoothGattService gattService = mBluetoothGatt.getService(service);
		// A missing service restarts discovery and returns false, so the caller can retry after
		// onServicesDiscovered.
		if (gattService == null) {
			mBluetoothGatt.discoverServices();
			return false;
		}
		BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(characteristic);

		if (descriptor != null) {
			// A descriptor write leaves isWritingBLE untouched, so isBLEBusy does not reflect it.
			BluetoothGattDescriptor writeDes = writeChar.getDescriptor(descriptor);
			writeDes.setValue(bs);
			mBluetoothGatt.writeDescriptor(writeDes);
		} else {
			int i = 0;
			ULog.i(this, "char");
			for (final byte b : bs) {
				ULog.i(this, "writeCharacteristic[" + i++ + "] = " + String.format("0x%02X", b));
			}
			writeChar.setValue(bs);
			// The flag is set before the write is issued, so the completion callback that clears
			// it cannot run before it is set. True is returned once the write is issued, whatever
			// writeCharacteristic itself returned.
			isWritingBLE = true;
			mBluetoothGatt.writeCharacteristic(writeChar);
		}
		return true;
	}

	/**
	 * Starts true and becomes false only when a packet-list transfer starts; stopBigFileTransfer
	 * sets it back, and it is volatile so the transfer thread sees the change.
	 */
	private volatile boolean Aborted = true;

	/**
	 * Write BLE Characteristic with ArrayList
	 */
	public boolean writeCharacteristic(UUID service, UUID characteristic, final ArrayList<byte[]> byteArray) {
		if (service == null || characteristic == null) {
			return false;
		}

		Aborted = false;
		// The method returns true at once, and the outcome arrives only as SEND_COMPLETE or
		// SEND_FAIL broadcasts.
		new Thread(new Runnable() {
			public void run() {
				int step = 0;
				int ERROR = 0;
				int prev_i = 0;

				// Spins until any pending single write completes, then holds isWritingBLE for the
				// whole transfer, which makes isBLEBusy true and makes a second list transfer spin
				// here too.
				while (isWritingBLE)
					/* busy waiting */;

				isWritingBLE = true;
				isTransferBigFile = false;
				BluetoothGattCharacteristic writeChar;

				for (int i = 0; i < byteArray.size() && Aborted == false; i++) {
					// Polls every 2 ms while the previous packet is unacknowledged. After 101
					// polls, about 200 ms plus a 20 ms pause, it stops waiting and sends the next
					// packet anyway; packet 0 never waits because the flag starts false.
					while (isTransferBigFile) {
						try {
							step++;
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (step > 100) {
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							ULog.i(this, "step > 1000");
							// ERROR counts timeouts on consecutive indices: a timeout at i=5 after
							// one at i=2 resets it to 0, and one at i=6 raises it to 1. A run of
							// 12 back-to-back timeouts pushes it to 11 and fails the transfer.
							if (prev_i == i - 1) {
								ULog.i(this, "ERROR = " + ERROR);
								ERROR++;
							} else {
								ERROR = 0;
							}
							prev_i = i;
							ULog.i(this, "Send i = " + i);
							break;
						}
					}

					// An abort seen here broadcasts FAIL, but an abort seen first by the loop
					// condition ends the loop with neither FAIL nor COMPLETE.
					if (ERROR > 10 || Aborted == true) {
						broadcastUpdate(ACTION_GATT_SEND_FAIL);
						break;
					}

					try {
						// An 8 ms gap before each packet. Setting isTransferBigFile before the
						// write keeps the completion from clearing it before it is set.
						Thread.sleep(8);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					step = 0;
					isTransferBigFile = true;

					// The service is looked up again for each packet, so the handle must stay open
					// for the whole transfer.
					writeChar = mBluetoothGatt.getService(service).getCharacteristic(characteristic);
					writeChar.setValue(byteArray.get(i));
					mBluetoothGatt.writeCharacteristic(writeChar);
					broadcastUpdate(ACTION_GATT_SEND_SIZE, i);
				}

				// Both flags are cleared on every exit path. An empty list skips the loop and
				// broadcasts COMPLETE at once.
				isTransferBigFile = false;
				isWritingBLE = false;

				if (ERROR <= 10 && Aborted == false) {
					broadcastUpdate(ACTION_GATT_SEND_COMPLETE);
				}
			}
		}).start();

		return true;
	}

	/**
	 * Abort a running multi-packet transfer
	 */
	public void stopBigFileTransfer() {
		Aborted = true;
	}

	/**
	 * Get Device Information!
	 */
	public DeviceInformation getDeviceInformation() {
		return deviceInformation;
	}

	public void discoverService() {
		// No handle means no-op; the result arrives in onServicesDiscovered, which also enables
		// notifications.
		if (mBluetoothGatt != null)
			mBluetoothGatt.discoverServices();
	}
	
	public void enableCommandNotify() {

		BluetoothGattService RTService = mBluetoothGatt.getService(DigitalNoteInfo.SERVICE_COMMAND);
		// A missing service or characteristic only logs and returns; unlike the other enable
		// methods, this one sets no flag.
		if (RTService == null) {
			Log.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}

		BluetoothGattCharacteristic RTChar = RTService.getCharacteristic(DigitalNoteInfo.CHARACTERISTIC_COMMAND_NOTIFY);
		if (RTChar == null) {
			Log.i(TAG, "DEVICE_DOES_NOT_SUPPORT_DISCOVERY");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(RTChar, true);
		BluetoothGattDescriptor descriptor = RTChar.getDescriptor(DigitalNoteInfo.DESCRIPTOR_COMMAND_NOTIFY);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * Digital Note is Busy?
	 * @return true while a BLE write is in progress
	 */
	public boolean isBLEBusy() {
		// True during a single characteristic write until its callback, and for the whole of a
		// packet-list transfer.
		return isWritingBLE;
	}
	
	public String getDevice() {
		// Reads the name from the GATT handle rather than mDevice, so it throws after close or
		// before connect.
		return mBluetoothGatt.getDevice().getName();
	}
}
