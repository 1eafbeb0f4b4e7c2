/*
 * Connection tests against the pad. They cover the singleton controller connecting, reporting the
 * pad's name and address, disconnecting, and then stopping and unbinding the service. They also
 * check that a controller reused after a disconnect still clears a stalled command, that a write
 * before service discovery fails without leaving the service busy, and that queued commands move
 * on as each answer comes in.
 */
package com.dalnolio.digitalNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalnolio.PadHost;
import com.dalnolio.compress.DigitalNoteInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectionTest extends PadHost {

    @Test
    public void connectsReportsThePadAndDisconnects() {
        connect(DigitalNoteController.getInstance());
        assertTrue(controller.getDeviceConnectStatus());
        assertEquals("DigitalNote", controller.getNoteName());
        assertEquals(ADDRESS, controller.getDeviceMacAddress());

        controller.digitalNoteDisconnect();
        await("onConnectStatusChanged " + BluetoothLeService.ACTION_GATT_DISCONNECTED);
        assertFalse(controller.getDeviceConnectStatus());

        // After unregistering, the service must have been stopped and exactly one service
        // connection unbound.
        controller.unregisterReceiver(app);
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void reconnectedControllerStillClearsAStalledCommand() throws InterruptedException {
        connect(new DigitalNoteController());
        controller.digitalNoteDisconnect();
        await("onConnectStatusChanged " + BluetoothLeService.ACTION_GATT_DISCONNECTED);
        controller.unregisterReceiver(app);
        Thread.sleep(1500); // the watchdog sees the disconnect within a second and ends
        // Drops events from the first connection, so later awaits cannot match a stale callback.
        events.clear();
        // The same controller object is connected again, to show its watchdog works after a
        // restart.
        connect(controller);

        // the serial number's answer leaves it at the head of the queue until the watchdog clears it
        controller.querySNnumber();
        // This command is queued behind the serial number query. Its answer arrives only once the
        // watchdog has cleared the stalled head, and waitFor's ten seconds leave room for that.
        controller.getBatteryStatus();
        await("onQuerySnNumber");
        await("onBatteryStateRead 80 true");
    }

    @Test
    public void writeBeforeTheServicesAreFoundLeavesTheServiceFree() {
        // A fresh service is initialized and told to connect, but services are never discovered.
        // The write must return false and must not leave the busy flag set.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        service.initialize(new BluetoothLeServiceCallBack());
        service.connect(ADDRESS);
        assertFalse(service.writeCharacteristic(DigitalNoteInfo.SERVICE_COMMAND,
                DigitalNoteInfo.CHARACTERISTIC_COMMAND_WRITE, null, new byte[]{0x29, 0x01, 0x00}));
        assertFalse(service.isBLEBusy());
    }

    @Test
    public void commandQueueMovesOnWithEachAnswer() {
        connect(new DigitalNoteController());
        long start = System.currentTimeMillis();
        controller.getBatteryStatus();
        controller.getDigitalNoteName();
        controller.queryMCUVerision();
        // Waits on the count alone, since each of the three commands gives exactly one callback.
        waitFor(() -> events.size() == 3);
        // the watchdog would clear a stalled command only after a second
        assertTrue(System.currentTimeMillis() - start < 1000);
        // The order of the events shows that the queue answers commands in the order they were
        // sent.
        assertEquals("[onBatteryStateRead 80 true, onGetDeviceName DigitalNote, onMCUVersionRead MCU-2.3.1]",
                events.toString());
    }
}
