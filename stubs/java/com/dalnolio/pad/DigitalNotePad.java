/*
 * Stand-in for a Digital Note pen pad (a device, not rebuilt here). It hangs on the
 * Robolectric host's Bluetooth adapter through the Bluetooth shadows and answers the SDK
 * from a thread of its own, as shared/digital-note-pad.md says the pad does.
 */
package com.dalnolio.pad;

import static com.dalnolio.compress.DigitalNoteBLEPacket.byteMerger;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dalnolio.compress.DigitalNoteInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

public class DigitalNotePad {

    private static final int CONNECTION_INTERVAL_MS = 10;
    private static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x05, (byte) 0xFF, 0x50, 0x44, 0x00, 0x01};

    // what the pad reports of itself
    public int battery = 80;
    public boolean charging = true;
    public int page = 7;
    private final String bleVersion = "BLE-1.0.4";
    private final String mcuVersion = "MCU-2.3.1";
    private final String serialNumber = "DN20261210001";
    private final int productType = 3;
    private final int storageUsed = 12;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String address;
    private final String factoryName;
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();

    // what the pad is told to keep
    private String name;
    private int clock;
    private byte[] key;
    private int appId;
    private int sleepTime;
    private boolean usb;
    private boolean realTime;

    private record PadFile(byte[] data, int date, int page) { }

    private final List<PadFile> files = new ArrayList<>();
    private int selected = -1;
    private boolean damageNext;
    private volatile boolean stopSending;

    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic realTimeChar, commandNotify, fileNotify;

    public DigitalNotePad(BluetoothAdapter adapter, String address, String name) {
        this.adapter = adapter;
        this.address = address;
        this.factoryName = name;
        this.name = name;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        Thread radio = new Thread(() -> {
            try {
                while (true) {
                    work.take().run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "pad " + address);
        radio.setDaemon(true);
        radio.start();
    }

    /** Hands the pad's advertisement to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, ADVERTISEMENT);
        }
    }

    /** The pen on the pad: live points in real-time mode, else one offline file. */
    public void draw(int[][] xyp) {
        work.add(() -> stroke(xyp, false));
    }

    public void erase(int[][] xyp) {
        work.add(() -> stroke(xyp, true));
    }

    public void pressButton(int value) {
        work.add(() -> send(commandNotify, 0x2E, value));
    }

    /** The next file sent reaches the SDK with one byte changed. */
    public void damageNextFile() {
        damageNext = true;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService realTimeService = service(DigitalNoteInfo.SERVICE_REAL_TIME);
        realTimeChar = notifying(realTimeService, DigitalNoteInfo.CHARACTERISTIC_REAL_TIME);
        BluetoothGattService commandService = service(DigitalNoteInfo.SERVICE_COMMAND);
        commandNotify = notifying(commandService, DigitalNoteInfo.CHARACTERISTIC_COMMAND_NOTIFY);
        writable(commandService, DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE);
        BluetoothGattService fileService = service(DigitalNoteInfo.SERVICE_UPLOAD_FILE);
        fileNotify = notifying(fileService, DigitalNoteInfo.CHARACTERISTIC_UPLOAD_FILE_NOTIFY);
        writable(fileService, DigitalNoteInfo.CHARACTERISTIC_UPLOAD_FILE_WRITE);

        sdk = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                work.add(() -> sdk.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                sdk.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue().clone());
                sdk.onCharacteristicWrite(g, c, status);
            }
        });
        work.add(() -> {
            interval();
            shadowOf(gatt).notifyConnection(address);
        });
    }

    private BluetoothGattService service(java.util.UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(gatt).addDiscoverableService(service);
        return service;
    }

    private BluetoothGattCharacteristic notifying(BluetoothGattService service, java.util.UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(DigitalNoteInfo.DESCRIPTOR_COMMAND_NOTIFY,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadowOf(gatt).allowCharacteristicNotification(c);
        return c;
    }

    private void writable(BluetoothGattService service, java.util.UUID uuid) {
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    private void received(byte[] c) {
        if (c[0] == 0x24) {
            stopSending = true;
        } else if (c[0] == 0x34) {
            stopSending = false;
        }
        work.add(() -> answer(c));
    }

    private void answer(byte[] c) {
        switch (c[0] & 0xFF) {
            case 0x21:
                realTime = c[2] == 0;
                ack(true);
                break;
            case 0x29:
                send(commandNotify, 0x2A, battery, charging ? 1 : 0);
                break;
            case 0x27:
                send(commandNotify, 0x28, (c[2] == 0 ? bleVersion : mcuVersion).getBytes());
                break;
            case 0x2C:
                send(commandNotify, 0x2C, name.getBytes());
                break;
            case 0x2B:
                name = new String(c, 2, c[1]);
                ack(true);
                break;
            case 0x26:
                if (c[1] == 4) {
                    clock = ((c[2] & 0xFF) << 24) | ((c[3] & 0xFF) << 16) | ((c[4] & 0xFF) << 8) | (c[5] & 0xFF);
                    ack(true);
                } else {
                    send(commandNotify, 0x2D, le(clock, 4));
                }
                break;
            case 0x31:
                send(commandNotify, 0x32, le(files.size(), 2));
                break;
            case 0x34:
                selected = files.isEmpty() ? -1 : (c[2] == 0 ? 0 : files.size() - 1);
                if (selected < 0) {
                    ack(false);
                } else {
                    send(commandNotify, 0x36, byteMerger(le(files.get(selected).data().length, 4), le(files.get(selected).date(), 4)));
                }
                break;
            case 0x33:
                if (selected >= 0) {
                    sendFile(files.get(selected));
                }
                break;
            case 0x39:
                if (c[2] == 0 && selected >= 0) {
                    files.remove(selected);
                    selected = -1;
                }
                break;
            case 0x60:
                byte[] k = Arrays.copyOfRange(c, 3, 11);
                boolean matches = Arrays.equals(key, k);
                if (c[2] == 1) {
                    key = k;
                } else if (matches) {
                    key = null;
                }
                send(commandNotify, 0x61, c[2] == 1 || matches ? 1 : 0);
                break;
            case 0x64:
                send(commandNotify, 0x65, Arrays.equals(key, Arrays.copyOfRange(c, 3, 11)) ? 1 : 0);
                break;
            case 0x62:
                send(commandNotify, 0x63, key != null ? 1 : 0);
                break;
            case 0x70:
                send(commandNotify, 0x71, serialNumber.getBytes());
                break;
            case 0x76:
                usb |= c[2] == 1;
                send(commandNotify, 0x77, usb ? 1 : 0);
                break;
            case 0x3A:
                send(commandNotify, 0x3A, byteMerger(le(page, 2), new byte[2]));
                break;
            case 0x9E:
                send(commandNotify, 0x9F, le(productType, 4));
                break;
            case 0x9C:
                appId = leInt(c);
                send(commandNotify, 0x9C, 0);
                break;
            case 0x9D:
                send(commandNotify, 0x9D, le(appId, 4));
                break;
            case 0x9A:
                sleepTime = leInt(c);
                send(commandNotify, 0x9A, 0);
                break;
            case 0x9B:
                send(commandNotify, 0x9B, le(sleepTime, 4));
                break;
            case 0x98:
                send(commandNotify, 0x99, storageUsed);
                break;
            case 0x25:
                if (c[2] == 1) {
                    files.clear();
                    key = null;
                    name = factoryName;
                    appId = 0;
                    sleepTime = 0;
                }
                ack(true);
                break;
            default:
                break;
        }
    }

    private void stroke(int[][] xyp, boolean eraser) {
        if (!realTime) {
            files.add(new PadFile(compress(xyp), clock, page));
            return;
        }
        for (int i = 0; i < xyp.length; i += 3) {
            int n = Math.min(3, xyp.length - i);
            byte[] packet = new byte[20];
            packet[0] = 0x11;
            packet[1] = (byte) (6 * n);
            for (int j = 0; j < n; j++) {
                for (int v = 0; v < 3; v++) {
                    System.arraycopy(le(xyp[i + j][v], 2), 0, packet, 2 + 6 * j + 2 * v, 2);
                }
            }
            if (eraser) {
                packet[7] |= (byte) 0x80;
            }
            notify(realTimeChar, packet);
        }
    }

    private void sendFile(PadFile file) {
        byte[] sent = file.data().clone();
        if (damageNext) {
            sent[sent.length / 2] ^= 0x01;
            damageNext = false;
        }
        send(commandNotify, 0x37, 0xBE);
        send(commandNotify, 0x3E, le(file.page(), 2));
        for (int i = 0; i < sent.length; i += 20) {
            if (stopSending) {
                return;
            }
            notify(fileNotify, Arrays.copyOfRange(sent, i, Math.min(sent.length, i + 20)));
        }
        CRC32 crc = new CRC32();
        crc.update(file.data());
        send(commandNotify, 0x37, 0xED);
        send(commandNotify, 0x38, le((int) crc.getValue(), 4));
    }

    /** The offline file format that Decopression decodes. */
    private static byte[] compress(int[][] xyp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v = 0; v < 3; v++) {
            out.write(le(xyp[0][v], 2), 0, 2);
        }
        int[] previous = xyp[0];
        for (int start = 0; start < xyp.length; start += 10) {
            int[] diffs = new int[30];
            int len = 0;
            for (int i = 0; i < 10; i++) {
                int[] point = xyp[Math.min(start + i, xyp.length - 1)];
                for (int v = 0; v < 3; v++) {
                    diffs[3 * i + v] = point[v] - previous[v];
                    len = Math.max(len, 32 - Integer.numberOfLeadingZeros(Math.abs(diffs[3 * i + v])));
                }
                previous = point;
            }
            out.write(len);
            int current = 0, bit = 7;
            for (int diff : diffs) {
                long bits = ((diff < 0 ? 1L : 0L) << len) | Math.abs(diff);
                for (int b = len; b >= 0; b--) {
                    current |= (int) ((bits >> b) & 1) << bit;
                    if (--bit < 0) {
                        out.write(current);
                        current = 0;
                        bit = 7;
                    }
                }
            }
            if (bit != 7) {
                out.write(current);
            }
        }
        return out.toByteArray();
    }

    private void ack(boolean ok) {
        send(commandNotify, 0x23, ok ? 0 : 1);
    }

    private void send(BluetoothGattCharacteristic c, int tag, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(c, tag, bytes);
    }

    private void send(BluetoothGattCharacteristic c, int tag, byte[] payload) {
        notify(c, byteMerger(new byte[]{(byte) tag, (byte) payload.length}, payload));
    }

    @SuppressWarnings("deprecation")
    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        interval();
        c.setValue(value);
        sdk.onCharacteristicChanged(gatt, c);
    }

    /** One connection interval of the radio link. */
    private static void interval() {
        try {
            Thread.sleep(CONNECTION_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int leInt(byte[] c) {
        return (c[2] & 0xFF) | ((c[3] & 0xFF) << 8) | ((c[4] & 0xFF) << 16) | ((c[5] & 0xFF) << 24);
    }

    private static byte[] le(int value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
