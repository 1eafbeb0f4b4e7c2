/*
 * Drives the SDK end to end inside a Robolectric test. It enables the Bluetooth adapter, binds the
 * service and sets up a simulated pad, then scans and connects. It reads battery and name, streams
 * live points and fetches stored ones before disconnecting. Callbacks record results in the shared
 * volatile fields. Each step pumps the main looper until those fields reach the value the next
 * call depends on.
 */
package com.dalnolio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.os.Looper;

import com.dalnolio.digitalNote.BluetoothLeService;
import com.dalnolio.digitalNote.DigitalNoteController;
import com.dalnolio.digitalNote.DigitalNoteControllerCallBack;
import com.dalnolio.digitalNoteLE.DigitalNoteScanner;
import com.dalnolio.digitalNoteLE.DigitalNoteScannerCallBack;
import com.dalnolio.pad.DigitalNotePad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** How an app uses the SDK: find a pad, connect, read it, take live and offline strokes. */
@RunWith(RobolectricTestRunner.class)
public class DigitalNoteExample {

    /**
     * Null until the scan callback sees the pad, and its address is what the controller connects
     * to. If no advertisement matched, the connect call fails with a NullPointerException.
     */
    private volatile BluetoothDevice found;
    /**
     * Starts empty rather than null so the endsWith checks are simply false before the first
     * status arrives.
     */
    private volatile String connection = "";
    /**
     * Running total of counted callbacks, volatile so waitFor's polling sees each update. Waits
     * compare exact totals, so an extra or missing callback makes the matching wait fail.
     */
    private volatile int answers;

    @Test
    public void run() throws Exception {
        // The host's part: Bluetooth on, the SDK's service bound as the manifest declares it, a pad in range.
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Makes any bindService for this component receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        DigitalNotePad pad = new DigitalNotePad(adapter, "D0:0C:00:00:00:01", "DigitalNote");

        // 1. Find the pad.
        DigitalNoteScanner scanner = new DigitalNoteScanner(app, new DigitalNoteScannerCallBack() {
            @Override
            public void onRealTimeBLeDeviceFilterFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                found = device;
                System.out.println("found pad " + device.getName() + " at " + device.getAddress());
            }
        });
        scanner.discoverDevice();
        // Advertised between discover and stop so the scanner is listening when it happens.
        pad.advertise();
        scanner.stopDiscover();

        // 2. Connect to it.
        DigitalNoteController controller = new DigitalNoteController();
        controller.prepareDigitalNoteControllerServices(app, new DigitalNoteControllerCallBack() {
            @Override
            public void onConnectStatusChanged(String connectStatus) {
                connection = connectStatus;
                System.out.println("connection: " + connectStatus);
            }

            @Override
            public void onBatteryStateRead(int percentage, boolean charging) {
                System.out.println("battery: " + percentage + "%" + (charging ? ", charging" : ""));
                answers++;
            }

            @Override
            public void onGetDeviceName(String deviceName) {
                System.out.println("name: " + deviceName);
                answers++;
            }

            @Override
            public void isRealTimeModel() {
                answers++;
            }

            @Override
            public void getRealTimeXYP(int x, int y, int p) {
                System.out.println("live point x=" + x + " y=" + y + " p=" + p);
                answers++;
            }

            @Override
            public void isUploadModel() {
                answers++;
            }

            @Override
            public void onFileCountNotify(int count) {
                System.out.println("files on the pad: " + count);
                answers++;
            }

            @Override
            public void uploadModelwithPointArray(int[] x, int[] y, int[] p, int size) {
                for (int i = 0; i < size; i++) {
                    System.out.println("offline point x=" + x[i] + " y=" + y[i] + " p=" + p[i]);
                }
                answers++;
            }
        }, found.getAddress());
        // No command is sent until the status string ends in SERVICES_DISCOVERED.
        waitFor(() -> connection.endsWith("SERVICES_DISCOVERED"));

        // 3. Read the pad.
        controller.getBatteryStatus();
        // Each read waits for its own reply before the next request: battery brings answers to 1,
        // the name to 2.
        waitFor(() -> answers == 1);
        controller.getDigitalNoteName();
        waitFor(() -> answers == 2);

        // 4. Live strokes.
        controller.setRealTimeMode();
        waitFor(() -> answers == 3);
        pad.draw(new int[][]{{1000, 2000, 300}, {1010, 2012, 320}, {1025, 2030, 340}, {1040, 2041, 310}});
        // Four points, one getRealTimeXYP each, take answers from 3 to 7.
        waitFor(() -> answers == 7);

        // 5. Offline strokes.
        controller.setUploadMode();
        waitFor(() -> answers == 8);
        int[][] stroke = new int[10][];
        for (int i = 0; i < stroke.length; i++) {
            // Point i is (3000+9i, 4000-4i, 200+i), so i=0 gives 3000,4000,200 and i=9 gives
            // 3081,3964,209.
            stroke[i] = new int[]{3000 + 9 * i, 4000 - 4 * i, 200 + i};
        }
        // Nothing is counted for the drawing itself; the file count reply must bring answers to
        // exactly 9.
        pad.draw(stroke);
        controller.queryFileCount();
        waitFor(() -> answers == 9);
        controller.askOldestFileTransfer();
        // The transfer is counted once per uploadModelwithPointArray call, so a single call takes
        // answers from 9 to 10 whatever its size.
        waitFor(() -> answers == 10);
        // No callback is counted for this, so the test moves straight on to disconnecting.
        controller.crcCheckSuccessDeleteFile();

        // 6. Disconnect.
        controller.digitalNoteDisconnect();
        waitFor(() -> connection.endsWith("DISCONNECTED"));
    }

    /** Lets the main looper run, as an app's does, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds, so
        // callbacks posted to the looper get run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, since the last round may be the one that met the
        // condition.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the pad did not answer");
        }
    }
}
