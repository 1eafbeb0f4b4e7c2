/*
 * Tests for DigitalNoteScanner. One checks that a supported scan reports the pad and another
 * device both live and at the end of the scan, filters the pad alone, and stops itself once its
 * period passes on the main looper. Another checks that with Bluetooth off a scan is refused, and
 * that stopDiscover ends a running scan at once.
 */
package com.dalnolio.digitalNoteLE;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnolio.PadHost;

import org.junit.Test;

import java.time.Duration;

public class DigitalNoteScannerTest extends PadHost {

    private DigitalNoteScanner scanner() {
        return new DigitalNoteScanner(app, new DigitalNoteScannerCallBack() {
            public void onBluetoothStatusChanged(boolean enabled) { log("onBluetoothStatusChanged", enabled); }
            public void onBLeScanStatusChanged(boolean scanning) { log("onBLeScanStatusChanged", scanning); }
            public void onBLeDeviceFound(BluetoothDevice device, int rssi, byte[] record) { log("onBLeDeviceFound", device.getName()); }
            public void onRealTimeBLeDeviceFound(BluetoothDevice device, int rssi, byte[] record) { log("onRealTimeBLeDeviceFound", device.getName()); }
            public void onRealTimeBLeDeviceFilterFound(BluetoothDevice device, int rssi, byte[] record) { log("onRealTimeBLeDeviceFilterFound", device.getName()); }
        });
    }

    @Test
    public void findsThePadAndEndsTheScanAfterItsPeriod() {
        // Declares LE support to the shadow package manager, so isBLESupport returns true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DigitalNoteScanner scanner = scanner();
        assertTrue(scanner.isBLESupport());
        // A one-second period, so later in the test a single 1000 ms idle reaches the scanner's
        // posted stop.
        scanner.setScanPeriod(1000);
        assertTrue(scanner.discoverDevice());
        await("onBLeScanStatusChanged true");

        pad.advertise();
        // A second, hand-made device that is not the pad, fed straight to every registered
        // LeScanCallback. It has to be reported as found but never as filter-found.
        BluetoothDevice speaker = adapter.getRemoteDevice("5B:00:00:00:00:02");
        shadowOf(speaker).setName("Speaker");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(speaker, -70, new byte[]{0x02, 0x01, 0x06, 0x05, 0x09, 0x53, 0x70, 0x6B, 0x72});
        }
        await("onRealTimeBLeDeviceFilterFound DigitalNote");
        await("onRealTimeBLeDeviceFound DigitalNote");
        await("onRealTimeBLeDeviceFound Speaker");
        // both found before the main thread reports them: each is reported as itself
        await("onBLeDeviceFound DigitalNote");
        await("onBLeDeviceFound Speaker");
        assertFalse(events.contains("onRealTimeBLeDeviceFilterFound Speaker"));
        assertTrue(scanner.isScanning());

        // Advancing the clock runs the stop posted by the scan, which ends the scan and removes
        // its callback from the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        await("onBLeScanStatusChanged false");
    }

    @Test
    public void bluetoothOffRefusesToScanAndStopDiscoverEndsAScan() {
        DigitalNoteScanner scanner = scanner();
        // Turning the adapter off is reported. A scan asked for while it is off returns false and
        // reports the Bluetooth status again.
        scanner.setBluetoothAdapterEnable(false);
        await("onBluetoothStatusChanged false");
        assertFalse(scanner.discoverDevice());
        await("onBluetoothStatusChanged false");

        scanner.setBluetoothAdapterEnable(true);
        await("onBluetoothStatusChanged true");
        assertTrue(scanner.discoverDevice());
        await("onBLeScanStatusChanged true");
        // stopDiscover needs no idling: the flag and the adapter's callbacks are cleared before it
        // returns.
        scanner.stopDiscover();
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        await("onBLeScanStatusChanged false");
    }
}
