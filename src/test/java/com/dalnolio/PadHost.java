/*
 * Base class for Robolectric tests that talk to a DigitalNotePad. Before each test it turns on the
 * shadow Bluetooth adapter, makes bindService hand out a BluetoothLeService built here, and
 * creates the pad at ADDRESS. Subclasses call connect() with a controller and then drive it. Every
 * controller callback goes through Recorder into events as one space-separated string. await()
 * takes matching events off that list while waitFor keeps running the main looper. After each
 * test, a controller that is still connected is disconnected.
 */
package com.dalnolio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.os.Looper;

import com.dalnolio.digitalNote.BluetoothLeService;
import com.dalnolio.digitalNote.DigitalNoteController;
import com.dalnolio.digitalNote.DigitalNoteControllerCallBack;
import com.dalnolio.pad.DigitalNotePad;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host's part for the tests (Bluetooth on, service bound, pad in range) and the callbacks seen. */
@RunWith(RobolectricTestRunner.class)
public abstract class PadHost {

    protected static final String ADDRESS = "D0:0C:00:00:00:01";

    protected Application app;
    protected BluetoothAdapter adapter;
    protected DigitalNotePad pad;
    protected DigitalNoteController controller;
    /**
     * Iteration works on a snapshot, so await can remove an event inside its own loop without a
     * ConcurrentModificationException, and events added meanwhile are seen on the next pass.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final DigitalNoteControllerCallBack callback = new Recorder();

    @Before
    public void padInRange() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The shadow adapter has to be turned on first, or it reports Bluetooth as off to the code
        // under test.
        shadowOf(adapter).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Ties this service's binder to the BluetoothLeService component, so a bindService for
        // that class connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        pad = new DigitalNotePad(adapter, ADDRESS, "DigitalNote");
    }

    @After
    public void hangUp() {
        // Checks the connect status so that a test which already disconnected, or never connected,
        // is not disconnected a second time.
        if (controller != null && controller.getDeviceConnectStatus()) {
            controller.digitalNoteDisconnect();
        }
    }

    protected void connect(DigitalNoteController digitalNoteController) {
        controller = digitalNoteController;
        // Each await removes its event. A later await therefore sees only what comes after service
        // discovery, and both steps must arrive within waitFor's time limit.
        controller.prepareDigitalNoteControllerServices(app, callback, ADDRESS);
        await("onConnectStatusChanged " + BluetoothLeService.ACTION_GATT_CONNECTED);
        await("onConnectStatusChanged " + BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
    }

    /** Waits for an event whose words start with these, takes it from the list and returns it. */
    protected String await(String start) {
        // A one-element array, because the lambda cannot assign to a local variable.
        String[] found = new String[1];
        waitFor(() -> {
            for (String event : events) {
                // Matches the whole event or a prefix of whole words. "onFileCountNotify 1"
                // matches itself but not "onFileCountNotify 10", and "getTransferFileTotalSize"
                // matches "getTransferFileTotalSize 2048".
                if (event.equals(start) || event.startsWith(start + " ")) {
                    found[0] = event;
                    // remove(Object) drops only the first equal entry. When an event arrived
                    // twice, the second copy stays in the list for a later await.
                    return events.remove(event);
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Joins the words with single spaces using each word's toString, so log("onBatteryStateRead",
     * 80, true) gives "onBatteryStateRead 80 true".
     */
    protected void log(Object... words) {
        StringBuilder event = new StringBuilder();
        for (Object word : words) {
            event.append(event.length() == 0 ? "" : " ").append(word);
        }
        events.add(event.toString());
    }

    /**
     * Checks once, then runs up to 1000 rounds of idling the main looper and sleeping 10 ms. That
     * is about ten seconds of sleep before the assertion fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            // Robolectric holds back tasks posted to the main looper until it is idled, so without
            // this step, work posted there would never reach the callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the loop goes on. Each later sleep then
                // throws at once, so the remaining rounds pass without pausing.
                Thread.currentThread().interrupt();
            }
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /**
     * Logs each callback under its own name with its arguments. onUploadStatusResult logs only the
     * size, so tests match on that alone. The two getButtonCallback overloads share a name and
     * differ only in how many words follow it.
     */
    private class Recorder extends DigitalNoteControllerCallBack {
        public void onBatteryStateRead(int percentage, boolean charging) { log("onBatteryStateRead", percentage, charging); }
        public void onBLEVersionRead(String version) { log("onBLEVersionRead", version); }
        public void onConnectStatusChanged(String status) { log("onConnectStatusChanged", status); }
        public void onDeviceTimeNotify(int time) { log("onDeviceTimeNotify", time); }
        public void onDrawPointNotify() { log("onDrawPointNotify"); }
        public void onFileCountNotify(int count) { log("onFileCountNotify", count); }
        public void onFileTransferResult(boolean success) { log("onFileTransferResult", success); }
        public void onGetDeviceName(String name) { log("onGetDeviceName", name); }
        public void onMCUVersionRead(String version) { log("onMCUVersionRead", version); }
        public void onUploadStatusNotify(float rate, float percentage, float size) { log("onUploadStatusNotify", rate, percentage, size); }
        public void onUploadStatusResult(double size, float time, float speed) { log("onUploadStatusResult", size); }
        public void onSetDigitalNoteTimeStatus(boolean status) { log("onSetDigitalNoteTimeStatus", status); }
        public void onSetNameStatus(boolean status) { log("onSetNameStatus", status); }
        public void onQuerySnNumber(String sn) { log("onQuerySnNumber", sn); }
        public void queryUSBStates(boolean enabled) { log("queryUSBStates", enabled); }
        public void getRealTimeXYP(int x, int y, int p) { log("getRealTimeXYP", x, y, p); }
        public void isEraserMode() { log("isEraserMode"); }
        public void isPenMode() { log("isPenMode"); }
        public void isUploadModel() { log("isUploadModel"); }
        public void isRealTimeModel() { log("isRealTimeModel"); }
        public void onFileEncryptionNotify(boolean done) { log("onFileEncryptionNotify", done); }
        public void queryFileEncryptionStatusNotify(boolean enabled) { log("queryFileEncryptionStatusNotify", enabled); }
        public void getFileTransferedDateTime(String date) { log("getFileTransferedDateTime", date); }
        public void getTransferFileTotalSize(String size) { log("getTransferFileTotalSize", size); }
        public void getFileTransferedPageNumber(int page) { log("getFileTransferedPageNumber", page); }
        public void getButtonCallback(String value, String hex) { log("getButtonCallback", value, hex); }
        public void getButtonCallback(String hex) { log("getButtonCallback", hex); }
        public void getPageNumberCallback(int page) { log("getPageNumberCallback", page); }
        public void getAutoSleepTimeCallback(int time) { log("getAutoSleepTimeCallback", time); }
        public void getUserAppIDCallback(String id) { log("getUserAppIDCallback", id); }
        public void getProductDeviceTypeCallback(String type) { log("getProductDeviceTypeCallback", type); }
        public void getStorageSpaceCallback(int used) { log("getStorageSpaceCallback", used); }

        /**
         * Builds one event with an "x,y,p" word for each of the first size points; any array
         * entries past size are ignored.
         */
        public void uploadModelwithPointArray(int[] x, int[] y, int[] p, int size) {
            StringBuilder points = new StringBuilder("uploadModelwithPointArray");
            for (int i = 0; i < size; i++) {
                points.append(' ').append(x[i]).append(',').append(y[i]).append(',').append(p[i]);
            }
            events.add(points.toString());
        }
    }
}
