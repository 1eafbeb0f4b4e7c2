/*
 * Drives one pen-and-notebook device over Bluetooth LE. It starts and binds BluetoothLeService,
 * writes command packets built by inherited packet builders, and turns the device's replies into
 * calls on a DigitalNoteControllerCallBack. Public request methods only append an action name to a
 * queue. The head action is written to the device and stays queued until one of three things
 * removes it and starts the next: its reply in parsingCommand, an immediate self-advance, or the
 * one-second watchdog in run(). Replies arrive through the service callback object or the
 * broadcast receiver, and most results are posted to mHandler. The status string ties each ACK or
 * NAK to the command awaiting it.
 */
package com.dalnolio.digitalNote;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalnolio.compress.Decopression;
import com.dalnolio.compress.DigitalNoteInfo;
import com.dalnolio.model.DeviceInformation;
import com.dalnolio.model.DigitalNotePoint;
import com.dalnolio.model.ULog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

/**
 * Implements Runnable so the same object is the watchdog thread's body. getInstance offers a
 * shared instance, but the public constructor also allows separate ones. The fields below are
 * shared between the service callbacks, the handler thread, the watchdog thread and callers.
 */
public class DigitalNoteController extends DigitalNoteConnectorInfo implements Runnable {
    /**
     * Current device mode, a DISCOVERY_MODE_ value. A mode-switch ACK sets it, and the stop
     * notifications reset it to none. The status field that follows names the command awaiting an
     * ACK or NAK, and parsingCommand picks its branch by comparing against it.
     */
    private String mode = DISCOVERY_MODE_NONE;
    /**
     * Bluetooth Connect Object setup
     */
    private String status = BLE_MODE_PENDING;
    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected. Every underscore-prefixed
     * command method writes through it, so no command can reach the device before the service is
     * bound.
     */
    private BluetoothLeService bleService;

    /**
     * AP and Digital Note Action Callback
     */
    private DigitalNoteControllerCallBack callback;
    /**
     * The context passed to prepareDigitalNoteControllerServices. unregisterReceiver acts only
     * when handed this same object.
     */
    private Context context;

    /**
     * Decoded real-time pen points waiting for getNewestPointArray. Access is guarded by
     * synchronizing on the list itself, and the real-time callback adds to it inside that lock.
     */
    private ArrayList<DigitalNotePoint> discoverPoint;

    /**
     * A firmware or dummy payload already split into packets by _parsingData. The whole list is
     * written to the upload characteristic when the device ACKs while status is
     * BLE_MODE_SENDING_DATA.
     */
    private ArrayList<byte[]> fileUploadData;
    private String transferFileName;
    /**
     * Allocated at the file length from the file-name-and-size reply, and set back to null once
     * the CRC packet has been handled.
     */
    private byte[] transferData;

    /**
     * transferCount and startTransferTime are reset when a file transfer starts. startTransferTime
     * is taken one millisecond in the past, so the current time minus it is at least 1 ms.
     */
    private int transferCount = 0;
    private long startTransferTime = 0;
    private String uploadSaveFilePath;

    /**
     * The device address given to prepareDigitalNoteControllerServices. It is passed to
     * bleService.connect once the service binds.
     */
    private String ADDRESS;
    /**
     * Thread that runs the watchdog loop in run(). It is built in the constructor but started only
     * on a GATT connected event, and it is rebuilt there whenever the previous thread has ended.
     */
    private Thread scheduleThread = null;
    private Intent gattServiceIntent = null;
    private Intent mServiceConnectionIntent = null;

    /**
     * Collects every received file chunk in arrival order. When the device's CRC packet arrives,
     * its bytes feed the CRC32 check and decompression, and then the stream is reset.
     */
    private ByteArrayOutputStream crcbyteStream = new ByteArrayOutputStream();

    /**
     * Wall-clock times of the transfer start and end flags. They give the duration and speed
     * passed to onUploadStatusResult.
     */
    private long startTime = 0, endTime = 0;
    /**
     * Runs the onUploadStatus task once a second. It is cancelled on disconnect, on stop, at the
     * end of a transfer and when upload status is removed.
     */
    private Timer onUploadTimer;
    /**
     * Hex text of the chunks received since the last timer tick. onUploadStatus uses only its
     * length, halved, as bytes per second, and clears it every tick.
     */
    public static String speedOfUploadFileStr = "";
    /**
     * File size in bytes from the device's size reply. A value of zero or less makes the progress
     * task report -1 for both percentage and size.
     */
    private int totalSizeOfUploadFile = 0;
    private onUploadStatus uploadStatus;
    /**
     * When true, each incoming chunk updates the progress task. The flag on the next line starts
     * onUploadTimer on the first tracked chunk and then turns false, so the timer is scheduled
     * only once.
     */
    private boolean isOnUploadStatus = false;
    private boolean isOnuploadStatusStartSchedule = false;
    /**
     * Created fresh at each transfer start flag. The whole collected stream is fed to it when the
     * CRC packet arrives.
     */
    private CRC32 crc;

    /**
     * The lazily created shared instance returned by getInstance.
     */
    private static DigitalNoteController instance = null;


    /**
     * Synchronized so that concurrent first calls still create a single shared instance.
     */
    public static synchronized DigitalNoteController getInstance() {
        if (instance == null) {
            instance = new DigitalNoteController();
        }
        return instance;
    }

    /**
     * The watchdog thread is only constructed here; it first starts in the GATT connected
     * handling.
     */
    public DigitalNoteController() {
        discoverPoint = new ArrayList<DigitalNotePoint>();
        scheduleThread = new Thread(this);
    }

    /**
     * Connect to Digital Note Power on Method
     *
     * @param context
     * @param callback
     * @param address
     */
    public void prepareDigitalNoteControllerServices(final Context context, DigitalNoteControllerCallBack callback,
                                                     String address) {
        // Address and callback are stored before binding, because onServiceConnected reads ADDRESS
        // and the service callbacks use callback.
        this.ADDRESS = address;
        this.context = context;
        this.callback = callback;

        gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // The service is both started and bound; unregisterReceiver undoes both, but only for this
        // same context.
        context.startService(gattServiceIntent);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * BLE Service Connect Listener
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Initializes the service with bluetoothLeServiceCallBack before connecting, so the
        // connection events already reach that object. The binder is cast to
        // BluetoothLeService.LocalBinder, which requires the service to run in this process.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ULog.i(this, "Controller - onServiceConnected");
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.initialize(bluetoothLeServiceCallBack);
            bleService.connect(ADDRESS);
        }

        // Disconnects through the old reference and then drops it. Command methods called after
        // this throw inside _runSchedule until a new bind sets bleService again.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ULog.i(this, "Controller - onServiceDisconnected");
            bleService.disconnect();
            bleService = null;
        }
    };

    /**
     * BLE service callback listener
     */
    private BluetoothLeServiceCallBack bluetoothLeServiceCallBack = new BluetoothLeServiceCallBack() {
        // Command-characteristic notifications go straight to parsingCommand on the calling
        // thread; the synchronized parser serializes them with broadcast replies.
        @Override
        public void bluetoothServiceCommandNotifyCallBack(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            parsingCommand(data);
        }

        // Real-time packet path. Bit 0x80 of byte 7 selects eraser or pen, the callback is told
        // which, and the packet is then decoded into discoverPoint.
        @Override
        public void bluetoothServiceRealTimeCallBack(BluetoothGattCharacteristic characteristic) {

            byte[] data = characteristic.getValue();
            // The lock spans the whole parse, so getNewestPointArray never copies a packet's
            // points half added.
            synchronized (discoverPoint) {
                // Bytes 7, 13 and 19 are the second bytes of the third 16-bit value of the points
                // at offsets 2, 8 and 14 (offset + 5). With the eraser bit set, their upper four
                // bits are cleared. Example: data[7] = 0x83 reports eraser mode and becomes 0x03
                // before parsing.
                if ((data[7] & 0x80 & 0xff) == 0x80) {
                    callback.isEraserMode();
                    data[7] = (byte) (data[7] & 0x0F);
                    data[13] = (byte) (data[13] & 0x0F);
                    data[19] = (byte) (data[19] & 0x0F);
                    parsingBleData(data, discoverPoint);
                } else if ((byte) (data[7] & 0x80) == 0) {
                    callback.isPenMode();
                    parsingBleData(data, discoverPoint);
                }
            }
            // Posted after the lock is released. The handler calls onDrawPointNotify on its own
            // thread, where the app can drain the list with getNewestPointArray.
            mHandler.sendEmptyMessage(ACTION_DATA_AVAILABLE);
        }

        // Upload chunk delivered by the service callback. The broadcast NOTIFY_DATA_UPLOAD case
        // does the same work.
        @Override
        public void bluetoothServiceFileTransferCallBack(BluetoothGattCharacteristic characteristic) {
            byte[] dataUpload = characteristic.getValue();

            try {
                // Every chunk is buffered whether or not progress tracking is on, because the CRC
                // check and decompression need the complete file.
                crcbyteStream.write(dataUpload);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isOnUploadStatus) {
                // New hex text is prepended. The order doesn't matter, because onUploadStatus
                // reads only the length.
                speedOfUploadFileStr = toHexadecimal(dataUpload) + speedOfUploadFileStr;

                if (speedOfUploadFileStr != null) {
                    uploadStatus.setSpeedOfUploadFileStr(speedOfUploadFileStr);
                }
                uploadStatus.setTotalSizeOfUploadFile(totalSizeOfUploadFile);

                // A TimerTask can be scheduled only once, so the flag limits scheduling to the
                // first tracked chunk. The task runs at once and then every 1000 ms.
                if (isOnuploadStatusStartSchedule) {
                    onUploadTimer = new Timer();
                    onUploadTimer.schedule(uploadStatus, 0, 1000);
                    isOnuploadStatusStartSchedule = false;
                }
            }
        }

        @Override
        public void bluetoothServiceStatusCallBack(String bleStatus) {
            switch (bleStatus) {
                // Service discovery is requested only while isConnect is still false, so a
                // repeated connected event doesn't start a second discovery.
                case BluetoothLeService.ACTION_GATT_CONNECTED:

                        if (bleService != null && !isConnect)
                            bleService.discoverService();

                    isConnect = true;
                    try {
                        // A finished Thread can't be restarted. A new one is made whenever the
                        // watchdog isn't alive, for example after a disconnect has ended its loop.
                        if (scheduleThread.isAlive() == false) {
                            scheduleThread = new Thread(DigitalNoteController.this);
                            scheduleThread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onConnectStatusChanged(bleStatus);
                    isDeviceStatus = true;
                    break;

                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    // Stops the progress timer. Setting isConnect false ends the watchdog loop
                    // after its current one-second sleep.
                    if (onUploadTimer != null) {
                        onUploadTimer.cancel();
                        onUploadTimer.purge();
                    }
                    isConnect = false;
                    callback.onConnectStatusChanged(bleStatus);
                    isDeviceStatus = false;
                    break;


                // Reports the discovery and keeps the connection flag true.
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:

                    callback.onConnectStatusChanged(bleStatus);
                    isDeviceStatus = true;
                    break;

            }
        }
    };

    private void registerReceiver() {

    }

    /**
     * Stop and unbind the BLE service started for the given context
     */
    public void unregisterReceiver(Context currentContext) {
        // Compares by identity. Only the context that called prepareDigitalNoteControllerServices
        // can stop and unbind the service; calls from any other context, or null, do nothing.
        if (currentContext != null && context != null && currentContext == context) {
            if (gattServiceIntent != null) {
                context.stopService(gattServiceIntent);
            }
            if (mServiceConnection != null) {
                context.unbindService(mServiceConnection);
            }
            // Clearing the queue means actions queued before this call never run after a later
            // reconnect.
            schedule.clear();
        }
    }

    /**
     * Reads through bleService, so it works only once the service is bound.
     */
    public String getDeviceMacAddress() {
        return bleService.getMACADDRESS();
    }

    /*
     * get the current Status of device connect
     */
    Boolean isDeviceStatus = false;

    /**
     * True after a connected or services-discovered event and false after a disconnect. Both the
     * callback path and the broadcast path write it.
     */
    public Boolean getDeviceConnectStatus() {
        return isDeviceStatus;
    }

    /*
     * enable the Usb function
     */
    public void setEnableUsb() {
        // Only queues SET_ENABLE_USB. _setEnableUsb writes the packet when that action reaches the
        // head of the queue.
        setSchedule(SET_ENABLE_USB);
    }

    /**
     * No reply branch in parsingCommand removes this action, so the one-second watchdog in run()
     * clears it from the head.
     */
    private void _setEnableUsb() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, enableUsbFunction());
    }


    /*
     * query the enable/disable status of Usb
     */
    public void queryUsb() {
        setSchedule(QUERY_USB);
    }

    /**
     * The USB state reply posts QUERY_USB_STATES, where the enabled state becomes
     * queryUSBStates(true). That branch doesn't advance the queue, so the watchdog clears this
     * head.
     */
    private void _queryUsb() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, queryUsbFunction());
    }

    /*
        *query the product device type
     */
    public void queryProductDeviceType() {
        setSchedule(QUERY_PRODUCT_DEVICES_TYPE);
    }

    /**
     * The reply is read in the PRODUCT_DEVICE_TYPE_TAG branch as a little-endian int from byte 2.
     * That branch doesn't advance the queue either.
     */
    private void _queryProductDeviceType() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, queryProductDeviceTypePacket());
    }


    /**
     * switch Mode to BLE Upload
     */
    public void setUploadMode() {
        // The ACK handled in parsingCommand sets mode to upload, calls isUploadModel through the
        // handler and starts the next queued action.
        setSchedule(SET_UP_MODE);
    }

    /**
     * Enables upload notifications, waits 300 ms, then sets status before writing the switch
     * command. Because status is set first, an ACK arriving right after the write is already
     * matched to BLE_MODE_ASK_UPLOAD_MODE.
     */
    private void _setUploadMode() {
        bleService.enableDiscoveryUploadFileServiceNotify();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        status = BLE_MODE_ASK_UPLOAD_MODE;
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                switchModeToUpload());
    }

    /**
     * switch Mode to Real Time
     */
    public void setRealTimeMode() {
        setSchedule(SET_RT_MODE);
    }

    /**
     * Same sequence as _setUploadMode, but for the real-time notifications. A NAK while status is
     * BLE_MODE_ASK_RT_MODE queues another SET_RT_MODE after 10 ms.
     */
    private void _setRealTimeMode() {
        bleService.enableRealTimeNotify();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        status = BLE_MODE_ASK_RT_MODE;
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                switchModeToRealTime());
    }

    private void _initBle() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                null);
    }

    /**
     * Query the BLE Software Version
     */
    public void queryBleVerision() {
        // Both version replies share one tag, so this flag tells parsingCommand which callback to
        // use. It holds whichever version query was queued last.
        isUpdateMCU = false;
        setSchedule(QUERY_SOC_FW);
    }

    private void _queryBleSocVerision() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                queryBLEFWVersion());
    }

    /**
     * Query the MCU Software Version
     */
    public void queryMCUVerision() {
        // Marks the next version reply as the MCU version rather than the BLE one.
        isUpdateMCU = true;
        setSchedule(QUERY_MCU_FW);
    }

    private void _queryMCUVerision() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                queryMCUFWVersion());
    }

    /**
     * Read by the CONTROL_PACKET_NEW_FW_VER_TAG branch: true posts MCU_VERSION, false posts
     * BLE_VERSION, and both decode the bytes after the two-byte header as a string.
     */
    private boolean isUpdateMCU = false;

    /**
     * get digital note name
     */
    public void getDigitalNoteName() {
        // The reply is handled in the CONTROL_GET_DEVICE_NAME_TAG branch. It stores deviceName,
        // posts ACTION_GET_DEVICE_NAME so onGetDeviceName receives it, and advances the queue.
        setSchedule(GET_DEVICE_NAME);
    }

    private void _getDeviceName() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                getDeviceNameCommand());
    }

    /**
     * set digital note name
     */
    private String deviceName = "";
    /**
     * The name to send. It is stored when the request is queued and read when _setDeviceName runs,
     * so a second call before then replaces it.
     */
    private String newDeviceName = "";

    /**
     * Returns the name the service holds, not deviceName from the last name reply.
     */
    public String getNoteName() {
        return bleService.getDviceName();
    }

    public void setDigitalNoteName(String DeviceName) {
        newDeviceName = DeviceName;
        setSchedule(SET_DEVICE_NAME);
    }

    /**
     * Behaves exactly like setDigitalNoteName: stores the name and queues SET_DEVICE_NAME.
     */
    public void setA5DigitalNoteName(String DeviceName){
        newDeviceName = DeviceName;
        setSchedule(SET_DEVICE_NAME);
    }

    /**
     * Sets status before writing so the ACK maps to SET_DEVICE_NAME_STATUS. The name may span
     * several packets, written 10 ms apart. An empty packet list reports failure at once but
     * leaves the action at the head for the watchdog. A NAK reports failure and reruns the same
     * head, so the name is sent again.
     */
    private void _setDeviceName() {
        status = BLE_MODE_SET_NAME;
        ArrayList<byte[]> deviceNameAy = setDeviceNamePacket(newDeviceName);
        if (deviceNameAy.size() != 0) {
            for (byte[] devicename : deviceNameAy) {
                bleService
                        .writeCharacteristic(
                                DigitalNoteInfo.SERVICE_COMMAND,
                                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                null, devicename);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mHandler.obtainMessage(SET_DEVICE_NAME_STATUS, 1, 0).sendToTarget();
        }
    }

    /**
     * CRC Check Success and remove power on transfered file
     */
    public void crcCheckSuccessDeleteFile() {
        setSchedule(CRC_SUCCESS);
    }

    /**
     * Writes transferFileComplete and advances the queue immediately; no reply is waited for.
     */
    private void _crcCheckSuccessDeleteFile() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, transferFileComplete());
        removeSchedule();
        _runSchedule();
    }

    /**
     * CRC Check Fail and ask power on send file again
     */
    public void crcCheckFail() {
        setSchedule(CRC_FAIL);
    }

    /**
     * Writes transferFileFail and advances at once, like the success path.
     */
    private void _crcCheckFail() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, transferFileFail());
        removeSchedule();
        _runSchedule();
    }

    /*
     * set Upload File Speed and precentage
     */
    public void setUploadFileStatus() {
        setSchedule(SET_ON_UPLOAD_MODEL_STATUS);
    }

    /**
     * Only local flags change and no packet is written, so the queue advances straight away.
     * Tracking begins with the next upload chunk.
     */
    private void _setUploadFileStatus() {
        isOnUploadStatus = true;
        isOnuploadStatusStartSchedule = true;
        removeSchedule();
        _runSchedule();
    }

    /**
     * remove uploading file Speed and precentage
     */
    public void removeUploadFileStatus() {
        setSchedule(REMOVE_ON_UPLOAD_MODEL_STATUS);
    }

    /**
     * Stops progress tracking and the timer, then advances. Chunks still go to crcbyteStream, so
     * the CRC check is unaffected.
     */
    private void _removeUploadFileStatus() {
        isOnUploadStatus = false;
        isOnuploadStatusStartSchedule = false;
        if (onUploadTimer != null) {
            onUploadTimer.cancel();
            onUploadTimer.purge();
        }
        removeSchedule();
        _runSchedule();
    }

    /**
     * -1 means unset. When SET_DATE runs, _runSchedule replaces it with the current time in
     * seconds.
     */
    private int mSeconds = -1;

    /**
     * set Digital Note Time
     */
    public void setDigitalNoteTime(int seconds) {
        // Negative seconds post SET_DEVICE_TIME with arg1 1, which the handler turns into
        // onSetDigitalNoteTimeStatus(false), and nothing is queued. Status is set here, when the
        // request is queued, not when it runs.
        if (seconds >= 0) {
            status = BLE_MODE_SET_TIME;
            mSeconds = seconds;
            setSchedule(SET_DATE);
        } else {
            mHandler.obtainMessage(SET_DEVICE_TIME, 1, 0).sendToTarget();
        }
    }

    /**
     * An ACK while status is BLE_MODE_SET_TIME reports success and advances. A NAK reports failure
     * and, after 10 ms, reruns the same head, resending this time.
     */
    private void _setDeviceDate(int seconds) {
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                        syncDateTime(seconds));
    }


    /**
     * get Digital Note Time
     */
    public void getDigitalNoteDate() {
        setSchedule(GET_DATE);
    }

    /**
     * The reply is decoded in the CONTROL_PACKET_QUERY_DATE_TAG branch as a little-endian 32-bit
     * value from bytes 2 to 5 and delivered through onDeviceTimeNotify.
     */
    private void _getDeviceDate() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                queryDeviceTime());
    }

    /**
     * query file count
     */
    public void queryFileCount() {
        setSchedule(QUERY_FILE_COUNT);
    }

    /**
     * The count reply has two bytes, low byte first. It posts FILE_COUNT_NOTIFY and advances the
     * queue.
     */
    private void _queryFileCount() {
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                        requestDiscoveryFilecount());
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * ask oldest file transfer
     */
    public void askOldestFileTransfer() {
        setSchedule(ASK_OLDEST_FILE);
    }

    /**
     * Clears the stop flag, writes the request, waits 200 ms, then writes appReady and the request
     * again, and sets status last. The watchdog never times this action out, so it stays at the
     * head until one of these removes it: the CRC packet, a NAK (reported as file count -1), or
     * stopDigitalNoteTransferFile.
     */
    private void _askOldestFileTransfer() {
        isStopTransfer = false;
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                actionDataTranfer());
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                appReady());
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                actionDataTranfer());
        status = BLE_MODE_ASK_OLDEST_FILE;
    }

    /**
     * ask newest file transfer
     */
    public void askNewestFileTransfer() {
        setSchedule(ASK_NEWEST_FILE);
    }

    /**
     * Same sequence as _askOldestFileTransfer, using the newest-file request, with the same
     * watchdog exemption and the same ways of leaving the queue.
     */
    private void _askNewestFileTransfer() {
        isStopTransfer = false;
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                actionNewestDataTranfer());
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                appReady());
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                actionNewestDataTranfer());
        status = BLE_MODE_ASK_NEWEST_FILE;
    }

    /**
     * get newest transfer file size
     */
    public void getNewestTransferFileTotalSize() {
        setSchedule(GET_NEWEST_FILE_TOTAL_SIZE);
    }

    /**
     * Writes the newest-file request and advances without waiting. The size reply then arrives in
     * the UPLOAD_MODE_FILE_NAME_SIZE_TAG branch and posts QUERY_FILE_SIZE.
     */
    private void _getNewestTransferFileTotalSize() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                actionNewestDataTranfer());
        removeSchedule();
        _runSchedule();
    }

    /**
     * get oldest transfer file size
     */
    public void getOldestTransferFileTotalSize() {
        setSchedule(GET_OLDEST_FILE_TOTAL_SIZE);
    }

    /**
     * Same as the newest-size request but with the oldest-file request packet.
     */
    private void _getOldestTransferFileTotalSize() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                actionDataTranfer());
        removeSchedule();
        _runSchedule();
    }

    /**
     * Set by stopDigitalNoteTransferFile and cleared whenever an oldest or newest file request
     * runs.
     */
    private boolean isStopTransfer = false;

    /************************* stop digitalNote transfer file **********************************************************************************/
    public synchronized void stopDigitalNoteTransferFile() {
        // Runs directly instead of being queued. It writes the stop command and removes whatever
        // action is at the head, then starts the next queued action.
        isStopTransfer = true;
        if (onUploadTimer != null) {
            onUploadTimer.cancel();
            onUploadTimer.purge();
        }
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                        null, stopTransferFile());
        removeSchedule();
        _runSchedule();
    }

    /**
     * set the key to turn an unencrypted file into an encrypted file
     */
    private String setFileEncryptionKey = "";

    /**
     * The key is kept until _setFileEncryptionWithKey runs; a second call before then replaces it.
     */
    public void setFileEncryptionWithKey(String key) {
        setFileEncryptionKey = key;
        setSchedule(SET_FILE_ENCRYPTION);
    }

    /**
     * Writes the key packets 10 ms apart. An empty packet list posts SET_FILE_ENCRYPTION_FAIL,
     * delivered as onFileEncryptionNotify(false), and leaves the head for the watchdog. The
     * SET_FILE_ENCRYPTION_RESPONSE_TAG reply posts success or failure and advances.
     */
    private void _setFileEncryptionWithKey() {
        ArrayList<byte[]> theKey = setFileEncryptionPacket(setFileEncryptionKey);
        if (theKey.size() != 0) {
            for (byte[] setKey : theKey) {
                bleService
                        .writeCharacteristic(
                                DigitalNoteInfo.SERVICE_COMMAND,
                                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                null, setKey);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mHandler.obtainMessage(SET_FILE_ENCRYPTION_FAIL, 1, 0).sendToTarget();
        }

    }

    /**
     * remove the encrypted file to uncover file
     */

    private String removeFileEncryptionKey = "";

    public void removeFileEncryptionWithKey(String key) {
        removeFileEncryptionKey = key;
        setSchedule(REMOVE_FILE_ENCRYPTION);
    }

    /**
     * Same write loop and empty-list failure as _setFileEncryptionWithKey, but using the removal
     * packets built from removeFileEncryptionKey.
     */
    private void _removeFileEncryptionWithKey() {
        ArrayList<byte[]> theKey = removeFileEncryptionPacket(removeFileEncryptionKey);
        if (theKey.size() != 0) {
            for (byte[] key : theKey) {
                bleService
                        .writeCharacteristic(
                                DigitalNoteInfo.SERVICE_COMMAND,
                                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                null, key);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mHandler.obtainMessage(SET_FILE_ENCRYPTION_FAIL, 1, 0).sendToTarget();
        }
    }

    /**
     * query the file encryption status
     */
    public void queryFileEncryptionStatus() {
        setSchedule(QUERY_FILE_ENCRYPTION_STATUS);
    }

    /**
     * The reply arrives under QUERY_FILE_ENCRYPTION_RESPONSE_TAG. Success gives
     * queryFileEncryptionStatusNotify(true), failure gives false, and the queue then advances.
     */
    private void _queryFileEncryptionStatus() {
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                        requestDiscoveryFileEncryptionStatus());
    }

    /**
     * verify the encrypted file by key
     */

    private String verifyFileEncryptionKey = "";

    public void verifyFileEncryptionByKey(String key) {
        verifyFileEncryptionKey = key;
        setSchedule(VERIFY_FILE_ENCRYPTION);
    }

    /**
     * Same loop as the other key commands. The VERIFY_FILE_ENCRYPTION_RESPONSE_TAG reply reuses
     * the SET_FILE_ENCRYPTION_ messages, so verification results also reach
     * onFileEncryptionNotify.
     */
    private void _verifyFileEncryptionByKey() {
        ArrayList<byte[]> theKey = verifyFileEncryptionPacket(verifyFileEncryptionKey);
        if (theKey.size() != 0) {
            for (byte[] key : theKey) {
                bleService
                        .writeCharacteristic(
                                DigitalNoteInfo.SERVICE_COMMAND,
                                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                null, key);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mHandler.obtainMessage(SET_FILE_ENCRYPTION_FAIL, 1, 0).sendToTarget();
        }
    }

    /**
     * query serial number
     */
    public void querySNnumber() {
        setSchedule(QUERY_SN_NUMBER);
    }

    /**
     * The GET_SN_NUMBER_TAG reply posts the serial string without advancing the queue, so the
     * watchdog clears this head.
     */
    private void _querySNnumber() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                querySNnumberPacket());
    }

    public void readPageCode() {
        setSchedule(QUERY_PAGE_CODE);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. QUERY_PAGE_CODE is queued only after delayMillis.
     */
    public void readPageCodeAfterDelay(int delayMillis) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSchedule(QUERY_PAGE_CODE);
            }
        }, delayMillis);
    }

    /**
     * The QUERY_PAGE_CODE_TAG reply branch posts QUERY_PAGE_CODE_RESULT without advancing the
     * queue.
     */
    private void _readPageCode() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                queryPageCodePacket());
    }

    /**
     * Builds a filter for the service's broadcast actions. Actions with no case in
     * mGattUpdateReceiver, such as ACTION_GATT_CONNECTING and BATTERY_UPDATE, fall to its default
     * and are ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTING);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.DEVICE_INFORMATION);
        intentFilter.addAction(BluetoothLeService.BATTERY_UPDATE);
        intentFilter.addAction(BluetoothLeService.COMMAND_NOTIFY);
        intentFilter.addAction(BluetoothLeService.NOTIFY_REAL_TIME);
        intentFilter.addAction(BluetoothLeService.NOTIFY_UPLOAD);
        intentFilter.addAction(BluetoothLeService.NOTIFY_REAL_TIME_STOP);
        intentFilter.addAction(BluetoothLeService.NOTIFY_UPLOAD_STOP);
        intentFilter.addAction(BluetoothLeService.NOTIFY_DATA_UPLOAD);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_READY);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SEND_COMPLETE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SEND_SIZE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SEND_FAIL);
        return intentFilter;
    }

    /**
     * BroadcastReceiver Action listener
     */
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Broadcast counterpart of bluetoothLeServiceCallBack, with the same connect, point,
        // command and upload handling plus firmware-transfer events. Connection changes are posted
        // to mHandler here instead of calling the callback directly.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ULog.i(this, "intent.getAction = " + intent.getAction());
            switch (intent.getAction()) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:

                        if (bleService != null && !isConnect)
                            bleService.discoverService();

                    isConnect = true;
                    try {
                        if (scheduleThread.isAlive() == false) {
                            scheduleThread = new Thread(DigitalNoteController.this);
                            scheduleThread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the callback path, the connected status reaches
                    // onConnectStatusChanged through mHandler on the handler thread.
                    mHandler.sendEmptyMessage(ACTION_GATT_CONNECTED);
                    isDeviceStatus = true;
                    break;

                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    if (onUploadTimer != null) {
                        onUploadTimer.cancel();
                        onUploadTimer.purge();
                    }
                    isConnect = false;
                    mHandler.sendEmptyMessage(ACTION_GATT_DISCONNECTED);
                    isDeviceStatus = false;
                    break;

                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    mHandler.sendEmptyMessage(ACTION_GATT_SERVICES_DISCOVERED);
                    isDeviceStatus = true;
                    break;

                // The extra bytes are parsed as received, without the eraser-bit check done in
                // bluetoothServiceRealTimeCallBack.
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    parsingBleData(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA),
                            discoverPoint);
                    mHandler.sendEmptyMessage(ACTION_DATA_AVAILABLE);
                    break;

                case BluetoothLeService.DEVICE_INFORMATION:
                    // Refreshes deviceInfo from the service, so a later device ID reply adds its
                    // ID to this object.
                    deviceInfo = bleService.getDeviceInformation();
                    mHandler.sendEmptyMessage(DEVICE_INFORMATION);
                    break;

                case BluetoothLeService.COMMAND_NOTIFY:
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    ULog.i(this, "Command");
                    parsingCommand(data);
                    break;

                // A device-initiated switch: sets status and writes the real-time command, so the
                // ACK in parsingCommand completes it exactly as for _setRealTimeMode.
                case BluetoothLeService.NOTIFY_REAL_TIME:
                    status = BLE_MODE_ASK_RT_MODE;
                    ULog.i(this, "START_REAL_TIME");
                    bleService.writeCharacteristic(
                            DigitalNoteInfo.SERVICE_COMMAND,
                            DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                            switchModeToRealTime());
                    break;

                case BluetoothLeService.NOTIFY_UPLOAD:
                    status = BLE_MODE_ASK_UPLOAD_MODE;
                    bleService.writeCharacteristic(
                            DigitalNoteInfo.SERVICE_COMMAND,
                            DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                            switchModeToUpload());
                    ULog.i(this, "NOTIFY_UPLOAD -- status = " + status);
                    break;

                // Clears the buffered points and the mode, then advances the queue.
                case BluetoothLeService.NOTIFY_REAL_TIME_STOP:
                    ULog.i(this, "NOTIFY_REAL_TIME_STOP");
                    discoverPoint.clear();
                    mode = DISCOVERY_MODE_NONE;
                    removeSchedule();
                    _runSchedule();
                    break;

                case BluetoothLeService.NOTIFY_UPLOAD_STOP:
                    ULog.i(this, "NOTIFY_UPLOAD_STOP");
                    mode = DISCOVERY_MODE_NONE;
                    removeSchedule();
                    _runSchedule();
                    break;

                // Same buffering and progress bookkeeping as bluetoothServiceFileTransferCallBack.
                case BluetoothLeService.NOTIFY_DATA_UPLOAD:
                    byte[] dataUpload = intent.
                            getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    try {
                        crcbyteStream.write(dataUpload);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (isOnUploadStatus) {
                        speedOfUploadFileStr = toHexadecimal(dataUpload) + speedOfUploadFileStr;
                        if (speedOfUploadFileStr != null) {
                            uploadStatus.setSpeedOfUploadFileStr(speedOfUploadFileStr);

                        }
                        uploadStatus.setTotalSizeOfUploadFile(totalSizeOfUploadFile);

                        if (isOnuploadStatusStartSchedule) {
                            onUploadTimer = new Timer();
                            onUploadTimer.schedule(uploadStatus, 0, 1000);
                            isOnuploadStatusStartSchedule = false;
                        }
                    }
                    break;

                // Runs after the upload payload has been sent. It writes the end marker and, 1 ms
                // later, the CRC packet built from CRCCheck, which readFile computed. The device's
                // FW_UPDATE_RESULT reply then decides success.
                case BluetoothLeService.ACTION_GATT_SEND_COMPLETE:
                    ULog.i(this, "ACTION_GATT_SEND_COMPLETE");
                    mHandler.sendEmptyMessage(ACTION_FW_UPDATE_PROCESSING);
                    bleService
                            .writeCharacteristic(
                                    DigitalNoteInfo.SERVICE_COMMAND,
                                    DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                    null, firmwareFileEnd());
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bleService
                            .writeCharacteristic(
                                    DigitalNoteInfo.SERVICE_COMMAND,
                                    DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                    null, setCRCPacket(CRCCheck));
                    break;

                case BluetoothLeService.ACTION_GATT_SEND_SIZE:
                    // Stores the extra plus one. A missing extra defaults to 1, which gives 2.
                    upLoadTransferCount = (intent.getIntExtra(
                            BluetoothLeService.EXTRA_DATA, 1)) + 1;
                    mHandler.sendEmptyMessage(ACTION_GATT_SEND_SIZE);
                    break;

                // A failed send is reported through mHandler and the link is then dropped.
                case BluetoothLeService.ACTION_GATT_SEND_FAIL:
                    mHandler.sendEmptyMessage(ACTION_GATT_SEND_FAIL);
                    digitalNoteDisconnect();
                    break;

                default:
                    break;
            }
        }
    };

    private byte[] mbyte;

    private static int i = 0;

    /**
     * Switches on the tag in byte 0 and the count code in byte 1, which selects one, two or three
     * six-byte points at offsets 2, 8 and 14. Other tags or count codes add nothing. The list
     * argument replaces the discoverPoint field.
     */
    public void parsingBleData(byte[] byteArrayExtra,
                               ArrayList<DigitalNotePoint> discoverPoint) {
        mbyte = byteArrayExtra;
        this.discoverPoint = discoverPoint;
        switch (mbyte[0]) {
            case REAL_TIME_PACKET_TAG:
                if (REAL_TIME_PACKET_LEN1P == mbyte[1]) {
                    i += 1;

                    parsingRealData(2);
                } else if (REAL_TIME_PACKET_LEN2P == mbyte[1]) {
                    i += 2;

                    parsingRealData(2);
                    parsingRealData(8);
                } else if (REAL_TIME_PACKET_LEN3P == mbyte[1]) {
                    i += 3;

                    parsingRealData(2);
                    parsingRealData(8);
                    parsingRealData(14);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads three FORMAT_UINT16 values at offset, offset + 2 and offset + 4. It stores them as one
     * DigitalNotePoint and passes the same three values to getRealTimeXYP.
     */
    private void parsingRealData(int offset) {

        discoverPoint.add(new DigitalNotePoint(new IntegerCompute(mbyte).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                offset), new IntegerCompute(mbyte)
                .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2),
                new IntegerCompute(mbyte).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4)));
        callback.getRealTimeXYP(
                new IntegerCompute(mbyte).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset),
                new IntegerCompute(mbyte).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2),
                new IntegerCompute(mbyte).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4));
    }

    /**
     * Produces two lowercase hex digits per byte, zero padded; for example, {0x0A, 0xFF} gives
     * "0aff". An empty array gives an empty string.
     */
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

    private int upLoadTransferCount = 0;

    private DeviceInformation deviceInfo;

    /**
     * Copies and clears under the list's lock, so each point is returned exactly once and no point
     * added in between is lost.
     */
    public ArrayList<DigitalNotePoint> getNewestPointArray() {
        ArrayList<DigitalNotePoint> userPoint;
        synchronized (discoverPoint) {
            userPoint = (ArrayList<DigitalNotePoint>) discoverPoint.clone();
            discoverPoint.clear();
        }
        return userPoint;
    }

    public void getBatteryStatus() {
        setSchedule(GET_BATTERY_STATE);
    }

    /**
     * The reply posts BATTERY_STATE_UPDATE with bytes 2 and 3. The handler passes byte 2 as is and
     * byte 3 == 1 as a boolean, and the queue then advances.
     */
    private void _getBatteryStatus() {
        bleService.writeCharacteristic(
                DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                getBatteryState());
    }

    public void resetHardware() {
        setSchedule(RESET_HARDWARE);
    }

    /**
     * Sets status so the ACK or NAK posts RESET_HARDWARE_RESULT, with arg1 0 on ACK and 1 on NAK,
     * and advances the queue.
     */
    private void _resetHardware() {
        status = BLE_MODE_RESET_HARDWARE;
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                        resetHardwarePacket());
    }

    public void resetFactory() {
        setSchedule(RESET_FACTORY);
    }

    /**
     * Same pattern as _resetHardware: status routes the ACK or NAK to RESET_FACTORY_RESULT with
     * arg1 0 or 1, then the queue advances.
     */
    private void _resetFactory() {
        status = BLE_MODE_RESET_FACTORY;
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                        resetFactoryPacket());
    }

    /**
     * Calls through bleService, so the service must be bound.
     */
    public void digitalNoteDisconnect() {
        bleService.disconnect();
    }

    /**
     * Left-pads Integer.toHexString to byteNum * 2 digits; for example, b = 0x1A with byteNum 4
     * gives "0000001a". Negative values already give eight digits and are returned unchanged.
     */
    private static String intToHexString(int b, int byteNum) {
        int hexLength = byteNum * 2;
        String hexString = Integer.toHexString(b);
        int padding = hexLength - hexString.length();
        if (padding > 0) {
            for (int i = 0; i < padding; i++) {
                hexString = "0" + hexString;
            }
        }
        return hexString;
    }

    /**
     * Reads four bytes starting at offset as a little-endian hex string.
     */
    private String getInteger(byte[] tmp, int offset, int length) {
        String value;
        // The end index is (offset + length) * 2. Four byte pairs are taken going back from it,
        // last byte first, which turns the four bytes ending at offset + length - 1 into a
        // big-endian string. Example: offset 2, length 4 and bytes 2 to 5 = 10 00 00 00 give
        // "00000010", which Long.parseLong(..., 16) reads as 16.
        String hex = toHexadecimal(tmp);

        value = hex.substring((offset * 2) + (length * 2) - 2,
                (offset * 2) + (length * 2));
        value += hex.substring((offset * 2) + (length * 2) - 4,
                (offset * 2) + (length * 2) - 2);
        value += hex.substring((offset * 2) + (length * 2) - 6,
                (offset * 2) + (length * 2) - 4);
        value += hex.substring((offset * 2) + (length * 2) - 8,
                (offset * 2) + (length * 2) - 6);

        return value;
    }

    /**
     * Little-endian int built from the first four bytes.
     */
    public static int toInt(byte[] bRefArr) {
        return bytesToInt(bRefArr, 0);
    }

    /**
     * Dispatches on byte 0, usually checked together with a length in byte 1. Two tests run first,
     * on their own: 0x99 and the button tags. One else-if chain then handles control ACKs and
     * NAKs, file transfer, versions, battery, encryption and the other replies. Most reply
     * branches finish with removeSchedule then _runSchedule. The method is synchronized, so
     * replies from the callback and broadcast paths are parsed one at a time.
     */
    private synchronized void parsingCommand(byte[] data) {

        for (byte dataByte : data) {
            ULog.i(this, "get command 0x" + String.format("%02X", dataByte));
        }

        // Checked apart from the chain below. Byte 2 is posted as the storage-space result, and
        // the queue isn't advanced, so the watchdog clears QUERY_STORAGE_SPACE.
        if (data[0] == (byte) 0x99) {
            int storageSpace = data[2];

            mHandler.obtainMessage(QUERY_AUTO_STORAGE_SPACE_RESULT, 1, 0, storageSpace).sendToTarget();
        }

        if (data[0] == BUTTPN_CALLBACK_TYPE_1 || data[0] == BUTTPN_CALLBACK_TYPE_2 || data[0] == BUTTPN_CALLBACK_TYPE_3) { // button data
            // Byte 1 gives the payload length, and the copied bytes are read as one hex number.
            // Example: length 2 with bytes 0x01 0x02 gives "0102", reported as "258" along with
            // the whole packet's hex. If the copy fails, the zero-filled array is used.
            int len = data[1];
            byte[] destData = new byte[len];
            try {
                System.arraycopy(data, 2, destData, 0, len);
            } catch (Exception e) {

            }
            String dataButton = toHexadecimal(destData);
            callback.getButtonCallback(Long.parseLong(dataButton, 16) + "", toHexadecimal(data));
            // The single-argument overload also receives the full packet's hex, after the decoded
            // call.
            callback.getButtonCallback(toHexadecimal(data));
        }

        // Control ACK or NAK. When byte 2 is the ACK type, the command named by status is
        // completed; any other value takes the NAK branch further down.
        if (data[0] == CONTROL_PACKET_FLOW_TAG && data[1] == CONTROL_PACKET_FLOW_LEN) {
            ULog.i(this, "Status = " + status);
            ULog.i(this, "Mode = " + mode);

            if (data[2] == CONTROL_PACKET_FLOW_TYPE_ACK) {
                if (status.equals(BLE_MODE_ASK_RT_MODE)) {
                    // Records the now active mode, returns status to pending, and replaces the
                    // SET_RT_MODE head with the next queued action.
                    mode = DISCOVERY_MODE_REAL_TIME;
                    status = BLE_MODE_PENDING;
                    mHandler.sendEmptyMessage(SET_REAL_TIME_MODEL);
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_UPLOAD_MODE)) {
                    mode = DISCOVERY_MODE_UPLOAD;
                    status = BLE_MODE_PENDING;
                    mHandler.sendEmptyMessage(SET_UPLOAD_MODEL);
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_STOP_TRANSFER_FILE)) {
                    // A stop ACK cancels the progress timer and returns the mode to upload before
                    // advancing.
                    if (onUploadTimer != null) {
                        onUploadTimer.cancel();
                        onUploadTimer.purge();
                    }
                    mode = DISCOVERY_MODE_UPLOAD;
                    status = BLE_MODE_PENDING;
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_SENDING_DATA)) {
                    bleService
                            .writeCharacteristic(
                                    DigitalNoteInfo.SERVICE_COMMAND,
                                    DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE,
                                    null, firmwareFileStart());

                    // Moving status off BLE_MODE_SENDING_DATA means a repeated ACK matches no
                    // branch, so the packet list is sent once per request.
                    status = BLE_MODE_TRANSFER_DUMMY_DATA;

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                    bleService.writeCharacteristic(
                            DigitalNoteInfo.SERVICE_UPLOAD,
                            DigitalNoteInfo.CHARACTERISTIC_UPLOAD_WRITE,
                            fileUploadData);
                } else if (status.equals(BLE_MODE_SET_TIME)) {
                    status = BLE_MODE_PENDING;
                    // arg1 0 is read by the handler as success for onSetDigitalNoteTimeStatus.
                    mHandler.obtainMessage(SET_DEVICE_TIME, 0, 0).sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_RESET_USER_INFORMATION)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(RESET_USER_INFO_RESULT, 0, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_RESET_FACTORY)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(RESET_FACTORY_RESULT, 0, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_RESET_HARDWARE)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(RESET_HARDWARE_RESULT, 0, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_FORMAT_MEMORY)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(FORMAT_MEMORY_RESULT, 0, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_SET_NAME)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(SET_DEVICE_NAME_STATUS, 0, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_Ble_SoC_MODE)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(ACTION_GATT_BLE_SOC_MODE, 0, 0)
                            .sendToTarget();
                    // Entering SoC mode ends the watchdog loop (isConnect becomes false) and
                    // interrupts its current sleep.
                    isConnect = false;
                    scheduleThread.interrupt();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_CONNECTION_CONFIRM)) {
                    status = BLE_MODE_PENDING;

                    // Requests device info and posts CONNECTION_CONFIRM_COMPLETE from a new
                    // thread. Status returns to pending, but the queue is left as it is.
                    bleService.queryDeviceInfo();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(CONNECTION_CONFIRM_COMPLETE);
                        }
                    }).start();
                }
            } else {
                // NAK handling. Time and name retry by rerunning the head without removing it, and
                // real-time queues another switch. Upload mode simply moves on, and the other
                // cases report failure and advance.
                if (status.equals(BLE_MODE_ASK_RT_MODE)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                    // Queues a second SET_RT_MODE behind the current head. Since the queue isn't
                    // empty, it runs only after the watchdog drops the stalled head.
                    setRealTimeMode();
                } else if (status.equals(BLE_MODE_ASK_UPLOAD_MODE)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                    // An upload-mode NAK only advances the queue; status stays
                    // BLE_MODE_ASK_UPLOAD_MODE and no message is posted.
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_SENDING_DATA)) {
                    status = BLE_MODE_PENDING;
                    mHandler.sendEmptyMessage(ASK_OTA_MODE_FAIL);
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_SET_TIME)) {
                    mHandler.obtainMessage(SET_DEVICE_TIME, 1, 0)
                            .sendToTarget();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }

                    // The head isn't removed, so _setDeviceDate runs again with the same mSeconds.
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_OLDEST_FILE)) {
                    // With no file to send, the handler calls onFileCountNotify(-1) and the
                    // pending file request leaves the queue.
                    mHandler.sendEmptyMessage(NO_FILE_TO_TRANSFER);
                    status = BLE_MODE_PENDING;
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_NEWEST_FILE)) {
                    mHandler.sendEmptyMessage(NO_FILE_TO_TRANSFER);
                    status = BLE_MODE_PENDING;
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_RESET_USER_INFORMATION)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(RESET_USER_INFO_RESULT, 1, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_RESET_FACTORY)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(RESET_FACTORY_RESULT, 1, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_RESET_HARDWARE)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(RESET_HARDWARE_RESULT, 1, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_FORMAT_MEMORY)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(FORMAT_MEMORY_RESULT, 1, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                } else if (status.equals(BLE_MODE_SET_NAME)) {
                    mHandler.obtainMessage(SET_DEVICE_NAME_STATUS, 1, 0)
                            .sendToTarget();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                    _runSchedule();
                } else if (status.equals(BLE_MODE_ASK_Ble_SoC_MODE)) {
                    status = BLE_MODE_PENDING;
                    mHandler.obtainMessage(ACTION_GATT_BLE_SOC_MODE, 1, 0)
                            .sendToTarget();
                    removeSchedule();
                    _runSchedule();
                }
            }
        } else if (data[0] == UPLOAD_MODE_FILE_LIST_CNT_TAG && data[1] == UPLOAD_MODE_FILE_LIST_CNT_LEN) {
            // A two-byte little-endian count. The 0xffff mask undoes the sign extension of byte 3:
            // bytes 05 80 give 5 + (-128 << 8) = -32763, which masks to 32773 (0x8005).
            int fileCount = ((data[2] & 0xff) + (data[3] << 8)) & 0xffff;
            ULog.i(this, "fileCount = " + fileCount);
            mHandler.obtainMessage(FILE_COUNT_NOTIFY, fileCount, 0).sendToTarget();
            removeSchedule();
            _runSchedule();
        } else if (data[0] == UPLOAD_MODE_LIST_FILE_NAME_TAG && data[1] == UPLOAD_MODE_LIST_FILE_NAME_LEN) {
            // nothing to do for this packet
        } else if (data[0] == UPLOAD_MODE_NOTIFY_FILE_TAG && data[1] == UPLOAD_MODE_NOTIFY_FILE_LEN) {
            mHandler.sendEmptyMessage(REAL_TIME_NEWPAGE);
        } else if (data[0] == UPLOAD_MODE_FILE_NAME_SIZE_TAG && data[1] == UPLOAD_MODE_FILE_NAME_SIZE_LEN) {
            // Reads the file size from bytes 2 to 5 and the date-time from bytes 6 to 9, both
            // little-endian through getInteger. transferData is allocated at that size, and both
            // values reach the callback as strings. The queue isn't advanced, because the file
            // request stays at the head until the CRC packet.
            status = BLE_MODE_PENDING;
            transferSize = Long.parseLong(getInteger(data, 2, 4), 16);
            long dateTime = Long.parseLong(getInteger(data, 6, 4), 16); // get date time

            transferData = new byte[(int) transferSize];
            totalSizeOfUploadFile = (int) transferSize;
            mHandler.obtainMessage(QUERY_FILE_SIZE, transferSize).sendToTarget();
            mHandler.obtainMessage(QUERY_FILE_DATE_TIME, dateTime + "").sendToTarget();
        } else if (data[0] == UPLOAD_MODE_NOTIFY_FILE_DATE_TAG && data[1] == UPLOAD_MODE_NOTIFY_FILE_DATE_LEN) {
            // The date notification is answered with appReady on the command characteristic.
            bleService.writeCharacteristic(
                    DigitalNoteInfo.SERVICE_COMMAND,
                    DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                    appReady());
        } else if (data[0] == UPLOAD_MODE_PAGE_NUMBER_TAG && data[1] == UPLOAD_MODE_PAGE_NUMBER_LEN) {
            // A little-endian unsigned 16-bit page number from bytes 2 and 3. It goes to the
            // callback on the calling thread, not through mHandler.
            int pageNumber = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
            callback.getFileTransferedPageNumber(pageNumber);
        } else if (data[0] == UPLOAD_MODE_FILE_TRANSFER_FLAG_TAG && data[1] == UPLOAD_MODE_FILE_TRANSFER_FLAG_LEN) {
            // The start flag resets the CRC, the timing and the progress task. The end flag stops
            // tracking and reports the totals.
            if (data[2] == UPLOAD_MODE_FILE_TRANSFER_FLAG_START) {
                crc = new CRC32();
                startTime = System.currentTimeMillis();
                uploadStatus = new onUploadStatus();
                status = BLE_MODE_TRANSFER_FILE;
                transferCount = 0;
                startTransferTime = System.currentTimeMillis() - 1;
            } else if (data[2] == UPLOAD_MODE_FILE_TRANSFER_FLAG_END) {
                isOnUploadStatus = false;
                isOnuploadStatusStartSchedule = false;
                endTime = System.currentTimeMillis();
                crcbyteStream.toByteArray();
                // Reports the size in KiB, the elapsed seconds and KiB per second. Example: 51200
                // bytes over 4000 ms give 50.0, 4.0 and 12.5.
                callback.onUploadStatusResult(totalSizeOfUploadFile / 1024.0, (float) ((endTime - startTime) / 1000.0), (float) (totalSizeOfUploadFile / 1024.0) / (float) ((endTime - startTime) / 1000.0));

                if (onUploadTimer != null) {
                    onUploadTimer.cancel();
                    onUploadTimer.purge();
                }
                // A final 100% report that replaces the 90% cap applied while the transfer runs.
                if (totalSizeOfUploadFile > 0) {
                    callback.onUploadStatusNotify(0, 100, totalSizeOfUploadFile);
                }
                status = BLE_MODE_PENDING;
                ULog.i(this, "END = " + System.currentTimeMillis());
            }
        } else if (data[0] == UPLOAD_MODE_CRC_TAG && data[1] == UPLOAD_MODE_CRC_LEN) {
            // The device CRC becomes an eight-digit lowercase hex string from bytes 2 to 5. The
            // local CRC32 is formatted the same way through intToHexString, so the two strings
            // compare directly.
            String deviceCRC = getInteger(data, 2, 4);
            byte[] result = crcbyteStream.toByteArray();
            // crc was created at the start flag; the whole buffered file is hashed once here.
            crc.update(result);

            long CRC = crc.getValue();
            if (intToHexString((int) CRC, 4).equals(deviceCRC)) {
                ULog.i(this, "CRC Check OK");
                // On a match the collected bytes are decompressed, and the point arrays are read
                // back through Decopression's static getters.
                Decopression decom = new Decopression(result);
                decom.Decompress();

                mHandler.obtainMessage(FILE_TRANSFER_COMPLETE, 1, 0)
                        .sendToTarget();
                callback.uploadModelwithPointArray(
                        Decopression.getRawX(),
                        Decopression.getRawY(),
                        Decopression.getRawPre(),
                        Decopression.getXYP_len());


            } else {
                ULog.i(this, "CRC Check FAIL");
                mHandler.obtainMessage(FILE_TRANSFER_COMPLETE, 0, 0)
                        .sendToTarget();
            }
            // Reset on both outcomes, so the next transfer starts with an empty buffer; the file
            // request also leaves the queue here.
            crcbyteStream.reset();
            transferCount = 0;
            transferData = null;
            removeSchedule();
            _runSchedule();
        } else if (data[0] == FW_UPDATE_RESULT_TAG && data[1] == FW_UPDATE_RESULT_LEN) {
            // On success the queue advances, ACTION_GATT_SEND_COMPLETE is posted and the count
            // resets. Any other result stops the big-file transfer and reports failure.
            if (data[2] == FW_UPDATE_RESULT_TYPE_SUCCESS) {
                status = BLE_MODE_PENDING;
                removeSchedule();
                _runSchedule();
                mHandler.sendEmptyMessage(ACTION_GATT_SEND_COMPLETE);
                upLoadTransferCount = 0;
            } else {
                bleService.stopBigFileTransfer();
                mHandler.sendEmptyMessage(ACTION_GATT_SEND_FAIL);
                removeSchedule();
                _runSchedule();
            }
        } else if (data[0] == CONTROL_PACKET_QUERY_DATE_TAG && data[1] == CONTROL_PACKET_QUERY_DATE_LEN) {
            // Joins the hex of bytes 5, 4, 3 and 2, which reads bytes 2 to 5 as a little-endian
            // 32-bit value for DEVICE_TIME_NOTIFY.
            int date = Integer.parseInt(toHexadecimal(data).substring(10, 12) + toHexadecimal(data).substring(8, 10) + toHexadecimal(data).substring(6, 8) + toHexadecimal(data).substring(4, 6), 16);
            mHandler.obtainMessage(DEVICE_TIME_NOTIFY, 0, 0, date).sendToTarget();
            removeSchedule();
            _runSchedule();
        } else if (data[0] == CONTROL_GET_DEVICE_NAME_TAG) {
            // If the last byte equals 10, all bytes after the two-byte header except that last one
            // are decoded as UTF-8. Example: header, 'A', 'B', 10 gives "AB". Otherwise every byte
            // after the header is decoded with the platform default charset.
            if (data[data.length - 1] == 10) {
                // The list is rebuilt each time with one entry, so allbyte is a copy of that
                // entry.
                deviceNameByte = new ArrayList<byte[]>();
                deviceNameByte.add(subBytes(data, 2, data.length - 2));
                int sum = 0;
                for (byte[] arr : deviceNameByte) {
                    sum += arr.length;
                }
                byte[] allbyte = new byte[sum];
                System.arraycopy(deviceNameByte.get(0), 0, allbyte, 0, deviceNameByte.get(0).length);
                if (deviceNameByte.size() > 1) {
                    System.arraycopy(deviceNameByte.get(1), 0, allbyte, deviceNameByte.get(0).length, deviceNameByte.get(1).length);
                }
                byte[] name = new byte[sum - 1];
                System.arraycopy(allbyte, 0, name, 0, name.length);
                try {
                    deviceName = new String(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(ACTION_GET_DEVICE_NAME);
                removeSchedule();
                _runSchedule();
                isDeviceName = false;
            } else {
                deviceName = new String(subBytes(data, 2, data.length - 2));
                mHandler.sendEmptyMessage(ACTION_GET_DEVICE_NAME);
                removeSchedule();
                _runSchedule();
                isDeviceName = false;
            }
        } else if (data[0] == CONTROL_PACKET_NEW_FW_VER_TAG) {
            if (isUpdateMCU) {
                String mcuVersion = new String(subBytes(data, 2, data.length - 2));
                mHandler.obtainMessage(MCU_VERSION, mcuVersion).sendToTarget();
            } else {
                String bleVersion = new String(subBytes(data, 2, data.length - 2));
                mHandler.obtainMessage(BLE_VERSION, bleVersion).sendToTarget();
            }
            removeSchedule();
            _runSchedule();
        } else if (data[0] == CONTROL_BATTERY_CHARGING_STATUS_TAG && data[1] == CONTROL_BATTERY_CHARGING_STATUS_LEN) {
            mHandler.obtainMessage(BATTERY_STATE_UPDATE,
                    data[2] & 0xFF, data[3] & 0xFF).sendToTarget();
            removeSchedule();
            _runSchedule();
        } else if (data[0] == CONTROL_QUERY_DEVICE_ID_RESP_TAG && data[1] == CONTROL_QUERY_DEVICE_ID_RESP_LEN) {
            // Turns bytes 2 to the end into uppercase hex and stores it on deviceInfo, fetched
            // from the service when not yet set. The queue isn't advanced.
            String deviceID = "";
            for (int i = 2; i < data.length; i++) {
                deviceID = deviceID + String.format("%02X", data[i]);
            }
            if (deviceInfo == null)
                deviceInfo = bleService.getDeviceInformation();
            deviceInfo.setDeviceID(deviceID);
            mHandler.sendEmptyMessage(DEVICE_INFORMATION);
        } else if (data[0] == SET_FILE_ENCRYPTION_RESPONSE_TAG) {
            if (data[2] == SET_FILE_ENCRYPTION_RESPONSE_SUCCESS) {
                mHandler.obtainMessage(SET_FILE_ENCRYPTION_SUCCESS, 0, 0).sendToTarget();
            } else if (data[2] == SET_FILE_ENCRYPTION_RESPONSE_FAIL) {
                mHandler.obtainMessage(SET_FILE_ENCRYPTION_FAIL, 1, 0).sendToTarget();
            }
            removeSchedule();
            _runSchedule();
        } else if (data[0] == VERIFY_FILE_ENCRYPTION_RESPONSE_TAG) {
            if (data[2] == VERIFY_FILE_ENCRYPTION_RESPONSE_SUCCESS) {
                mHandler.obtainMessage(SET_FILE_ENCRYPTION_SUCCESS, 0, 0).sendToTarget();
            } else if (data[2] == VERIFY_FILE_ENCRYPTION_RESPONSE_FAIL) {
                mHandler.obtainMessage(SET_FILE_ENCRYPTION_FAIL, 1, 0).sendToTarget();
            }
            removeSchedule();
            _runSchedule();
        } else if (data[0] == QUERY_FILE_ENCRYPTION_RESPONSE_TAG) {
            if (data[2] == QUERY_FILE_ENCRYPTION_RESPONSE_SUCCESS) {
                mHandler.obtainMessage(QUERY_FILE_ENCRYPTION_SUCCESS, 0, 0).sendToTarget();
            } else if (data[2] == QUERY_FILE_ENCRYPTION_RESPONSE_FAIL) {
                mHandler.obtainMessage(QUERY_FILE_ENCRYPTION_FAIL, 1, 0).sendToTarget();
            }
            removeSchedule();
            _runSchedule();
        } else if (data[0] == GET_SN_NUMBER_TAG) {
            String snNumber = "";
            try {
                // The bytes after the two-byte header are decoded as UTF-8; the result is posted
                // without advancing the queue.
                byte[] snBytes = new byte[data.length - 2];
                System.arraycopy(data, 2, snBytes, 0, data.length - 2);
                snNumber = new String(snBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mHandler.obtainMessage(GET_SN_NUMBER, snNumber).sendToTarget();
        } else if (data[0] == USB_STATES_TAG) {
            if (data[2] == USB_STATES_ENABLE_TAG) {
                mHandler.obtainMessage(QUERY_USB_STATES, 0, 0).sendToTarget();
            } else if (data[2] == USB_STATES_DISABLE_TAG) {
                mHandler.obtainMessage(QUERY_USB_STATES, 1, 0).sendToTarget();
            }
        } else if (data[0] == QUERY_PAGE_CODE_TAG) { // page code
            int pageNumber;
            // A full-length reply reads bytes 2 and 3 little-endian, from hex digits 6-8 followed
            // by 4-6. Other lengths use byte 2 alone; for example, 0x2A gives 42.
            if (data[1] == QUERY_PAGE_CODE_LEN) {
                pageNumber = Integer.parseInt(toHexadecimal(data).substring(6, 8) + toHexadecimal(data).substring(4, 6), 16);
            } else {
                pageNumber = data[2] & 0xFF;
            }
            mHandler.obtainMessage(QUERY_PAGE_CODE_RESULT, 1, 0, pageNumber).sendToTarget();
        } else if (data[0] == PRODUCT_DEVICE_TYPE_TAG && data[1] == PRODUCT_DEVICE_TYPE_LEN) {
            Log.i("ttt", data + "--PRODUCT_DEVICE_TYPE_LEN");
            Log.i("ttt", bytesToInt(data, 2) + "--"); // convert to Int
            // bytesToInt reads bytes 2 to 5 little-endian, and the boxed Integer reaches the
            // callback as its string.
            mHandler.obtainMessage(QUERY_PRODUCT_DEVICES_RESULT, 1, 0, bytesToInt(data, 2)).sendToTarget();
        } else if (data[0] == QUERY_USER_APP_ID_TAG && data[1] == QUERY_USER_APP_ID_RESULT_LEN) {
            Log.i("ttt", data + "--USER_APP_ID_TAG--" + data[2]);
            mHandler.obtainMessage(QUERY_USER_APP_ID_RESULT, 1, 0, bytesToInt(data, 2)).sendToTarget();
        } else if (data[0] == QUERY_AUTO_SLEEP_TIME_RESULT_TAG && data[1] == 4) {
            Log.i("ttt", data + "--QUERY_AUTO_SLEEP_TIME_RESULT_TAG" + "---" + bytesToInt(data, 2) + "---" + bytesToInt2(data, 2));
            int sleepTime = bytesToInt(data, 2);
            mHandler.obtainMessage(QUERY_AUTO_SLEEP_TIME_RESULT, 1, 0, sleepTime).sendToTarget();
        } else if (data[0] == SET_USER_APP_ID_TAG && data[1] == 1) {
            // The set replies are only logged and the queue isn't advanced, so these heads are
            // cleared by the watchdog.
            Log.i("ttt", data + "--setUserAppID");
        } else if (data[0] == SET_AUTO_SLEEP_TIME_SUCCESS_TAG && data[1] == SET_AUTO_SLEEP_TIME_SUCCESS_LEN) {
            Log.i("ttt", data + "--setAutoSleepTime");
        }
    }

    private void runOnUiThread(Runnable runnable) {
    }

    /**
     * Progress task run by onUploadTimer. The setters store snapshots that run() uses, while the
     * getters return the controller's shared fields.
     */
    public class onUploadStatus extends TimerTask {
        public String getSpeedOfUploadFileStr() {
            return speedOfUploadFileStr;
        }

        public void setSpeedOfUploadFileStr(String speedOfUploadFileStr) {
            this.mSpeedOfUploadFileStr = speedOfUploadFileStr;
        }

        public int getTotalSizeOfUploadFile() {
            return totalSizeOfUploadFile;
        }

        public void setTotalSizeOfUploadFile(int totalSizeOfUploadFile) {
            this.mTotalSizeOfUploadFile = totalSizeOfUploadFile;
        }

        private String mSpeedOfUploadFileStr;
        private float mTotalSizeOfUploadFile;
        private int mUseTime = 0;
        private float mSpeedOfUploadFile = 0, mPercentageOfUploadFile = 0;

        public onUploadStatus(String speedOfUploadFileStr, int totalSizeOfUploadFile) {
            this.mSpeedOfUploadFileStr = speedOfUploadFileStr;
            this.mTotalSizeOfUploadFile = totalSizeOfUploadFile;
        }

        public onUploadStatus() {
        }

        @Override
        public void run() {
            // Bytes received since the previous tick, since each byte is two hex digits.
            mSpeedOfUploadFile = mSpeedOfUploadFileStr.length() / 2;

            if (mTotalSizeOfUploadFile > 0 && mSpeedOfUploadFile > 0)
                mPercentageOfUploadFile = (float) (mUseTime * 100.0) / (float) ((mTotalSizeOfUploadFile / 3.0) / mSpeedOfUploadFile);
            if (mTotalSizeOfUploadFile > 0) {
                // Capped at 90 while running; the end flag sends 100 separately.
                if (mPercentageOfUploadFile > 90) {
                    mPercentageOfUploadFile = 90;
                }
                callback.onUploadStatusNotify(mSpeedOfUploadFile, (int) mPercentageOfUploadFile, mTotalSizeOfUploadFile);
            } else {
                callback.onUploadStatusNotify(mSpeedOfUploadFile, -1, -1);
            }

            // Both strings are cleared so the next tick counts only new chunks.
            mUseTime++;
            mSpeedOfUploadFileStr = "";
            speedOfUploadFileStr = "";
        }
    }

    /**
     * 截取byte数组   不改变原数组
     *
     * @param src   原数组
     * @param begin 偏差值（索引）
     * @param count 长度
     * @return 截取后的数组
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        // Copies count bytes starting at begin. If begin + count goes past src.length,
        // ArrayIndexOutOfBoundsException is thrown. Example: subBytes({1,2,3,4}, 1, 2) gives
        // {2,3}.
        byte[] b1 = new byte[count];
        int j = 0;
        for (int i = begin; i < (begin + count); i++) {
            b1[j] = src[i];
            j++;
        }
        return b1;
    }

    private ArrayList<byte[]> deviceNameByte = null;
    private boolean isDeviceName = false;

    /**
     * Reads the two hex digits as decimal digits: 0x25 (37) gives 2 * 10 + 5 = 25.
     */
    private int Hex2Oct(int hex) {
        int ret = hex / 16;
        ret *= 10;
        ret += hex % 16;
        return ret;
    }

    /**
     * Returns the CRC32 of the whole array as an int, keeping all 32 bits, so the result may be
     * negative; null gives 0.
     */
    private int countCRC(byte[] dataTransfer) {
        CRC32 crc = new CRC32();
        if (dataTransfer == null) {
            return 0;
        }
        crc.update(dataTransfer);
        return (int) crc.getValue();
    }

    /**
     * Action names used as queue entries; _runSchedule compares the head against them with equals.
     */
    private final String SET_RT_MODE = "SET_REALTIME";
    private final String SET_UP_MODE = "SET_UPLOAD";
    private final String DISABLE_RT = "DISABLE_RT";
    private final String DISABLE_UP = "DISABLE_UP";
    private final String GET_DEVICE_INFO = "GET_DEVICE_INFO";
    private final String MCU_UPDATE = "MCU_UPDATE";
    private final String SET_BLE_SoC_MODE = "SET_BLE_SoC_MODE";
    private final String SET_DEVICE_NAME = "SET_DEVICE_NAME";
    private final String SET_DATE = "SET_DATE";
    private final String GET_DATE = "GET_DATE";
    private final String GET_DEVICE_NAME = "GET_DEVICE_NAME";
    private final String QUERY_SOC_FW = "QUERY_SOC_FW";
    private final String QUERY_MCU_FW = "QUERY_MCU_FW";
    private final String QUERY_BOTH_FW = "QUERY_BOTH_FW";
    private final String GET_BATTERY_STATE = "GET_BATTERY_STATE";
    private final String QUERY_FILE_COUNT = "QUERY_FILE_COUNT";
    private final String ASK_OLDEST_FILE = "ASK_OLDEST_FILE";
    private final String ASK_NEWEST_FILE = "ASK_NEWEST_FILE";
    private final String STOP_FILE_TRANSFER = "STOP_FILE_TRANSFER";
    private final String RESET_USER_INFORMATION = "RESET_USER_INFORMATION";
    private final String RESET_HARDWARE = "RESET_HARDWARE";
    private final String RESET_FACTORY = "RESET_FACTORY";
    private final String FORMAT_MEMORY = "FORMAT_MEMORY";
    private final String SET_FILE_ENCRYPTION = "SET_FILE_ENCRYPTION";
    private final String REMOVE_FILE_ENCRYPTION = "REMOVE_FILE_ENCRYPTION";
    private final String VERIFY_FILE_ENCRYPTION = "VERIFY_FILE_ENCRYPTION";
    private final String QUERY_FILE_ENCRYPTION_STATUS = "QUERY_FILE_ENCRYPTION_STATUS";
    private final String SET_ON_UPLOAD_MODEL_STATUS = "SET_ON_UPLOAD_MODEL_STATUS";
    private final String REMOVE_ON_UPLOAD_MODEL_STATUS = "REMOVE_ON_UPLOAD_MODEL_STATUS";
    private final String CRC_SUCCESS = "CRC_SUCCESS";
    private final String CRC_FAIL = "CRC_FAIL";
    private final String GET_NEWEST_FILE_TOTAL_SIZE = "GET_NEWEST_FILE_TOTAL_SIZE";
    private final String GET_OLDEST_FILE_TOTAL_SIZE = "GET_OLDEST_FILE_TOTAL_SIZE";
    private final String QUERY_SN_NUMBER = "QUERY_SN_NUMBER";

    private final String SET_ENABLE_USB = "SET_ENABLE_USB";
    private final String QUERY_USB = "QUERY_USB";
    private final String INIT_BLE_SERVICE = "INIT_BLE_SERVICE";
    private final String QUERY_PAGE_CODE = "QUERY_PAGE_CODE";
    private final String QUERY_PRODUCT_DEVICES_TYPE = "QUERY_PRODUCT_DEVICES_TYPE";
    private final String QUERY_USER_APP_ID = "QUERY_USER_APP_ID";
    private final String QUERY_AUTO_SLEEP_TIME = "QUERY_AUTO_SLEEP_TIME";
    private final String SET_AUTO_SLEEP_TIME = "SET_AUTO_SLEEP_TIME";
    private final String SET_USER_APP_ID = "SET_USER_APP_ID";
    private final String QUERY_STORAGE_SPACE = "QUERY_STORAGE_SPACE";

    /**
     * FIFO of pending action names. Index 0 is the action in flight and stays there until it is
     * removed.
     */
    private ArrayList<String> schedule = new ArrayList<String>();

    /**
     * Appends, and starts the action only if it became the sole entry; otherwise it waits for the
     * current head to finish or time out. Example: GET_DATE then QUERY_FILE_COUNT queued back to
     * back. Only GET_DATE is written, and its date reply removes it and runs QUERY_FILE_COUNT.
     */
    private synchronized void setSchedule(String schedule) {
        ULog.i(this, "Add Schedule " + schedule);
        ULog.i(this, "schedule.size() = " + this.schedule.size());
        this.schedule.add(schedule);
        if (this.schedule.size() == 1) {
            _runSchedule();
        }
    }

    /**
     * Runs the head without removing it. Every exception is swallowed, so an empty queue makes
     * this a no-op, since get(0) throws. A service exception, such as from an unbound service,
     * also abandons the step silently, and a head with no matching name does nothing.
     */
    private void _runSchedule() {
        ULog.i(this, "_runSchedule.size() = " + schedule.size());
        String action = null;
        try {
            action = schedule.get(0);
            ULog.i("AA", System.currentTimeMillis() + " , action = " + action);
            if (action.equals(SET_RT_MODE)) {
                _setRealTimeMode();
            } else if (action.equals(SET_UP_MODE)) {
                _setUploadMode();
            } else if (action.equals(RESET_FACTORY)) {
                _resetFactory();
            } else if (action.equals(RESET_HARDWARE)) {
                _resetHardware();
            } else if (action.equals(SET_DATE)) {
                if (mSeconds == -1) {
                    mSeconds = (int) System.currentTimeMillis() / 1000;
                }
                _setDeviceDate(mSeconds);
            } else if (action.equals(GET_DATE)) {
                _getDeviceDate();
            } else if (action.equals(QUERY_SOC_FW)) {
                _queryBleSocVerision();
            } else if (action.equals(QUERY_MCU_FW)) {
                _queryMCUVerision();
            } else if (action.equals(GET_BATTERY_STATE)) {
                _getBatteryStatus();
            } else if (action.equals(SET_DEVICE_NAME)) {
                _setDeviceName();
            } else if (action.equals(GET_DEVICE_NAME)) {
                _getDeviceName();
            } else if (action.equals(QUERY_FILE_COUNT)) {
                _queryFileCount();
            } else if (action.equals(ASK_OLDEST_FILE)) {
                _askOldestFileTransfer();
            } else if (action.equals(ASK_NEWEST_FILE)) {
                _askNewestFileTransfer();
            } else if (action.equals(SET_FILE_ENCRYPTION)) {
                _setFileEncryptionWithKey();
            } else if (action.equals(REMOVE_FILE_ENCRYPTION)) {
                _removeFileEncryptionWithKey();
            } else if (action.equals(VERIFY_FILE_ENCRYPTION)) {
                _verifyFileEncryptionByKey();
            } else if (action.equals(QUERY_FILE_ENCRYPTION_STATUS)) {
                _queryFileEncryptionStatus();
            } else if (action.equals(SET_ON_UPLOAD_MODEL_STATUS)) {
                _setUploadFileStatus();
            } else if (action.equals(REMOVE_ON_UPLOAD_MODEL_STATUS)) {
                _removeUploadFileStatus();
            } else if (action.equals(CRC_SUCCESS)) {
                _crcCheckSuccessDeleteFile();
            } else if (action.equals(CRC_FAIL)) {
                _crcCheckFail();
            } else if (action.equals(GET_NEWEST_FILE_TOTAL_SIZE)) {
                _getNewestTransferFileTotalSize();
            } else if (action.equals(GET_OLDEST_FILE_TOTAL_SIZE)) {
                _getOldestTransferFileTotalSize();
            } else if (action.equals(QUERY_SN_NUMBER)) {
                _querySNnumber();
            } else if (action.equals(SET_ENABLE_USB)) {
                _setEnableUsb();
            } else if (action.equals(QUERY_USB)) {
                _queryUsb();
            } else if (action.equals(INIT_BLE_SERVICE)) {
                _initBle();
            } else if (action.equals(QUERY_PAGE_CODE)) {
                _readPageCode();
            } else if (action.equals(QUERY_PRODUCT_DEVICES_TYPE)) {
                _queryProductDeviceType();
            } else if (action.equals(QUERY_USER_APP_ID)) {
                _queryUserAppId();
            } else if (action.equals(SET_USER_APP_ID)) {
                _setUserAppId();
            } else if (action.equals(SET_AUTO_SLEEP_TIME)) {
                _setAutoSleepTime();
            } else if (action.equals(QUERY_AUTO_SLEEP_TIME)) {
                _queryAutoSleepTime();
            } else if (action.equals(QUERY_STORAGE_SPACE)) {
                _queryStorageSpace();
            }
        } catch (Exception e) {

        }
    }

    public void queryStorageSpace() {
        setSchedule(QUERY_STORAGE_SPACE);
    }

    private void _queryStorageSpace() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                queryStoragePacket());
    }

    public void queryAutoSleepTime() {
        setSchedule(QUERY_AUTO_SLEEP_TIME);
    }

    /**
     * The value for the next SET_AUTO_SLEEP_TIME, read when that action runs.
     */
    private int sleepTime;

    private void _queryAutoSleepTime() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, queryAutoSleepTimePacket());
    }

    public void setAutoSleepTime(int SleepTime) {
        sleepTime = SleepTime;
        setSchedule(SET_AUTO_SLEEP_TIME);
    }

    private void _setAutoSleepTime() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, setAutoSleepTimePacket(sleepTime));
    }

    public void setUserAppId(int userAppID) {
        userAppId = userAppID;
        setSchedule(SET_USER_APP_ID);
    }

    /**
     * The value for the next SET_USER_APP_ID, read by _setUserAppId when the action reaches the
     * head.
     */
    private int userAppId;

    private void _setUserAppId() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, setUserAppIDPacket(userAppId));
    }

    public void queryUserAppId() {
        setSchedule(QUERY_USER_APP_ID);
    }

    private void _queryUserAppId() {
        bleService.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, queryUserAppIDPacket());
    }

    /**
     * The firmware file's CRC32 as four little-endian bytes. readFile sets it, and it is sent
     * after the payload in the send-complete handling.
     */
    private byte[] CRCCheck = null;

    private byte[] readFile(String filePath) {
        // Reads the whole file in one call, sized by available(), computes CRCCheck and returns
        // the bytes. If the file can't be opened, it returns null and leaves CRCCheck unchanged.
        byte[] data = null;
        FileInputStream inputStream;
        try {
            File f = new File(filePath);

            inputStream = new FileInputStream(f);

            int size = inputStream.available();
            data = new byte[size];

            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (data == null) {
            return null;
        }
        ULog.i(this, "len = " + data.length);

        CRCCheck = int2byteArray(countCRC(data), 4);
        return data;
    }

    private final String TYPE_DUMMY = "DUMMY_DATA";
    private final String TYPE_FWBIN = "FW_DATA";
    private long transferSize = 0;

    /**
     * withIndex selects 18-byte chunks, each with a 2-byte index; without it, plain 20-byte chunks
     * are used. transferSize counts 20 bytes per packet except the last. Example: 40 bytes of
     * dummy data give packets of 20, 20 and 6 bytes, so 20 * 2 + 6 = 46.
     */
    private void transferDummyData(byte[] data, boolean withIndex) {
        if (withIndex) {
            fileUploadData = _parsingData(data, TYPE_DUMMY);
        } else {
            fileUploadData = _parsingData(data, TYPE_FWBIN);
        }
        transferSize = 20 * (fileUploadData.size() - 1)
                + fileUploadData.get(fileUploadData.size() - 1).length;
        // Added straight to the queue rather than through setSchedule. run() exempts MCU_UPDATE
        // from the one-second timeout.
        schedule.add(MCU_UPDATE);
        _runSchedule();
    }

    /**
     * Status must be BLE_MODE_SENDING_DATA before the request is written, because the ACK in
     * parsingCommand then sends firmwareFileStart and the packet list.
     */
    private void _setMCUUpload() {
        status = BLE_MODE_SENDING_DATA;
        startTransferTime = System.currentTimeMillis() - 1;
        bleService
                .writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                        DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null,
                        updateMCU());
    }

    /**
     * TYPE_DUMMY packets hold a two-byte little-endian index and up to 18 data bytes. For 40
     * bytes, indices 0 and 1 carry bytes 0 to 35 and index 2 carries the last 4, in a 6-byte
     * packet. TYPE_FWBIN makes plain 20-byte slices with a shorter tail, so 45 bytes give 20, 20
     * and 5. Any other type yields an empty list.
     */
    private ArrayList<byte[]> _parsingData(byte[] data, String dataType) {
        ULog.i(this, dataType);
        ArrayList<byte[]> transferData = new ArrayList<byte[]>();

        int step = 0;
        int index = 0;
        if (dataType.equals(TYPE_DUMMY)) {
            step = 18;
            for (int i = 0; i <= (data.length - step); i += step) {
                byte[] dataSubData = new byte[20];

                byte[] indexByte = int2byteArray(index++, 2);
                System.arraycopy(indexByte, 0, dataSubData, 0, 2);

                System.arraycopy(data, i, dataSubData, 2, step);
                transferData.add(dataSubData);
            }
            if ((data.length % step) != 0) {
                byte[] dataSubData = new byte[(data.length % step) + 2];

                byte[] indexByte = int2byteArray(index++, 2);
                System.arraycopy(indexByte, 0, dataSubData, 0, 2);

                System.arraycopy(data, (data.length / step) * step,
                        dataSubData, 2, (data.length % step));
                transferData.add(dataSubData);
            }
        } else if (dataType.equals(TYPE_FWBIN)) {
            step = 20;
            for (int i = 0; i <= (data.length - step); i += step) {
                byte[] dataSubData = new byte[20];
                System.arraycopy(data, i, dataSubData, 0, step);
                transferData.add(dataSubData);
            }
            if ((data.length % step) != 0) {
                byte[] dataSubData = new byte[(data.length % step)];
                System.arraycopy(data, (data.length / step) * step,
                        dataSubData, 0, (data.length % step));
                transferData.add(dataSubData);
            }
        }
        return transferData;
    }

    /**
     * Little-endian: byte i holds bits 8*i to 8*i+7, so 0x1234 with size 2 gives {0x34, 0x12}.
     * Bits beyond idSize bytes are dropped.
     */
    private byte[] int2byteArray(int id, int idSize) {
        final byte[] byteArr = new byte[idSize];
        for (int i = idSize; i > 0; i--) {
            byteArr[i - 1] = (byte) (id >> (8 * (i - 1)));
        }
        return byteArr;
    }

    /**
     * Message codes for mHandler; handleMessage maps each one it handles to a callback method.
     */
    private final int ACTION_GATT_CONNECTED = 1000;
    private final int ACTION_GATT_DISCONNECTED = 1001;
    private final int ACTION_GATT_SERVICES_DISCOVERED = 1002;
    private final int ACTION_GATT_SERVICES_READY = 1003;
    private final int ACTION_DATA_AVAILABLE = 1004;
    private final int DEVICE_INFORMATION = 1005;
    private final int NOTIFY_DATA_UPLOAD = 1007;
    private final int ACTION_GATT_SEND_COMPLETE = 1008;
    private final int ACTION_GATT_SEND_SIZE = 1009;
    private final int FILE_TRANSFER_COMPLETE = 1010;
    private final int ACTION_GATT_SEND_FAIL = 1012;
    private final int ACTION_GATT_BLE_SOC_MODE = 1013;
    private final int DEVICE_TIME_NOTIFY = 1014;
    private final int ACTION_GET_DEVICE_NAME = 1015;
    private final int ACTION_FW_UPDATE_PROCESSING = 1016;
    private final int MCU_VERSION = 1017;
    private final int BATTERY_STATE_UPDATE = 1018;
    private final int REAL_TIME_NEWPAGE = 1019;
    private final int BLE_VERSION = 1020;
    private final int FILE_COUNT_NOTIFY = 1021;
    private final int NO_FILE_TO_TRANSFER = 1022;
    private final int RESET_USER_INFO_RESULT = 1023;
    private final int FORMAT_MEMORY_RESULT = 1024;
    private final int SET_DEVICE_TIME = 1025;
    private final int SET_DEVICE_NAME_STATUS = 1026;
    private final int ASK_OTA_MODE_FAIL = 1027;
    private final int CONNECTION_CONFIRM_COMPLETE = 1028;
    private final int CONNECTION_CONFIRM_FAIL = 1029;
    private final int CONNECTION_CONFIRM_NEED = 1030;
    private final int CONNECTION_CONFIRM_NO_NEED_FAIL = 1031;
    private final int SET_UPLOAD_MODEL = 1032;
    private final int SET_REAL_TIME_MODEL = 1033;
    private final int RESET_FACTORY_RESULT = 1034;
    private final int RESET_HARDWARE_RESULT = 1035;
    private final int SET_FILE_ENCRYPTION_SUCCESS = 1036;
    private final int SET_FILE_ENCRYPTION_FAIL = 1037;
    private final int QUERY_FILE_ENCRYPTION_SUCCESS = 1038;
    private final int QUERY_FILE_ENCRYPTION_FAIL = 1039;
    private final int QUERY_FILE_SIZE = 1040;
    private final int GET_SN_NUMBER = 1041;
    private final int QUERY_USB_STATES = 1042;
    private final int QUERY_FILE_DATE_TIME = 1043;
    private final int QUERY_PAGE_CODE_RESULT = 1044;
    private final int QUERY_PRODUCT_DEVICES_RESULT = 1045;
    private final int QUERY_USER_APP_ID_RESULT = 1046;
    private final int QUERY_AUTO_SLEEP_TIME_RESULT = 1047;
    private final int QUERY_AUTO_STORAGE_SPACE_RESULT = 1048;

    /**
     * new Handler() uses the Looper of the thread that constructs the controller, so construction
     * must happen on a Looper thread, and every callback here runs on it. Success flags use arg1 0
     * for true, except FILE_TRANSFER_COMPLETE, where 1 means success.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case ACTION_GATT_CONNECTED:
                    callback.onConnectStatusChanged(BluetoothLeService.ACTION_GATT_CONNECTED);
                    break;

                case ACTION_GATT_DISCONNECTED:
                    callback.onConnectStatusChanged(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                    break;

                case ACTION_GATT_SERVICES_DISCOVERED:
                    callback.onConnectStatusChanged(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
                    break;

                case ACTION_DATA_AVAILABLE:
                    callback.onDrawPointNotify();
                    break;

                case FILE_TRANSFER_COMPLETE:
                    callback.onFileTransferResult(msg.arg1 == 1);
                    break;

                case DEVICE_TIME_NOTIFY:
                    callback.onDeviceTimeNotify((int) (msg.obj));
                    break;

                case ACTION_GET_DEVICE_NAME:
                    callback.onGetDeviceName(deviceName);
                    break;

                case MCU_VERSION:
                    callback.onMCUVersionRead(msg.obj.toString());
                    break;

                case BLE_VERSION:
                    callback.onBLEVersionRead(msg.obj.toString());
                    break;

                case BATTERY_STATE_UPDATE:
                    callback.onBatteryStateRead(msg.arg1, msg.arg2 == 1);
                    break;

                case FILE_COUNT_NOTIFY:
                    callback.onFileCountNotify(msg.arg1);
                    break;

                case NO_FILE_TO_TRANSFER:
                    callback.onFileCountNotify(-1);
                    break;

                case SET_DEVICE_TIME:
                    callback.onSetDigitalNoteTimeStatus(msg.arg1 == 0);
                    break;

                case SET_DEVICE_NAME_STATUS:
                    callback.onSetNameStatus(msg.arg1 == 0);
                    break;

                case SET_UPLOAD_MODEL:
                    callback.isUploadModel();
                    break;

                case SET_REAL_TIME_MODEL:
                    callback.isRealTimeModel();
                    break;

                case SET_FILE_ENCRYPTION_SUCCESS:
                    callback.onFileEncryptionNotify(msg.arg1 == 0);
                    break;

                case SET_FILE_ENCRYPTION_FAIL:
                    callback.onFileEncryptionNotify(msg.arg1 == 0);
                    break;

                case QUERY_FILE_ENCRYPTION_SUCCESS:
                    callback.queryFileEncryptionStatusNotify(msg.arg1 == 0);
                    break;

                case QUERY_FILE_ENCRYPTION_FAIL:
                    callback.queryFileEncryptionStatusNotify(msg.arg1 == 0);
                    break;

                case QUERY_FILE_SIZE:
                    callback.getTransferFileTotalSize(msg.obj.toString());
                    break;

                case GET_SN_NUMBER:
                    callback.onQuerySnNumber(msg.obj.toString());
                    break;

                case QUERY_USB_STATES:
                    callback.queryUSBStates(msg.arg1 == 0);
                    break;

                case QUERY_FILE_DATE_TIME:
                    callback.getFileTransferedDateTime(msg.obj.toString());
                    break;

                // The Integer object from the reply is turned back into an int through its string.
                case QUERY_PAGE_CODE_RESULT:
                    callback.getPageNumberCallback(Integer.parseInt(msg.obj.toString()));
                    break;

                case QUERY_PRODUCT_DEVICES_RESULT:
                    callback.getProductDeviceTypeCallback(msg.obj.toString());
                    break;
                case QUERY_USER_APP_ID_RESULT:
                    callback.getUserAppIDCallback(msg.obj.toString());
                    break;
                case QUERY_AUTO_SLEEP_TIME_RESULT:
                    callback.getAutoSleepTimeCallback(Integer.parseInt(msg.obj.toString()));
                    break;
                case QUERY_AUTO_STORAGE_SPACE_RESULT:
                    callback.getStorageSpaceCallback(Integer.parseInt(msg.obj.toString()));

                default:
                    break;
            }
        }
    };

    /**
     * Removes the head if there is one; callers then call _runSchedule to start the next action.
     */
    private synchronized void removeSchedule() {
        ULog.i(this, "removeSchedule");
        if (schedule.size() > 0) {
            try {
                ULog.i(this, "removeSchedule = " + schedule.get(0));
                schedule.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True from a GATT connect until a disconnect or a SoC-mode ACK. It keeps the watchdog loop
     * alive and limits service discovery to the first connected event.
     */
    private boolean isConnect = false;

    /**
     * Watchdog. Every second, a head equal to the one seen on the previous tick counts as stalled;
     * it is removed and the next action runs. MCU_UPDATE and the oldest and newest file requests
     * are exempt; they leave only through their own replies or a stop. Example: GET_DATE becomes
     * head, the next tick records it, and if it is still head a tick later it is dropped, so a
     * reply gets one to two seconds. Matching is by name, so two identical actions in a row look
     * like one here.
     */
    @Override
    public void run() {
        String prev_Action = null;
        while (isConnect) {
            ULog.i(this, "Thread = " + prev_Action);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Locks the controller, as setSchedule and removeSchedule do, so the head check and
            // removal don't interleave with them.
            synchronized (this) {
                if (schedule.size() > 0
                        && schedule.get(0).equals(prev_Action)
                        && !schedule.get(0).equals(MCU_UPDATE)
                        && !schedule.get(0).equals(ASK_OLDEST_FILE)
                        && !schedule.get(0).equals(ASK_NEWEST_FILE)) {
                    removeSchedule();
                    _runSchedule();
                }
                if (schedule.size() > 0) {
                    prev_Action = schedule.get(0);
                }
            }
        }
    }

    /**
     * Little-endian: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513. Needs four bytes starting at
     * offset.
     */
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
    }

    /**
     * Big-endian counterpart of bytesToInt: the same four bytes give 0x01020000.
     */
    public static int bytesToInt2(byte[] src, int offset) {
        return ((src[offset] & 0xFF) << 24)
                | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8)
                | (src[offset + 3] & 0xFF);
    }
}
