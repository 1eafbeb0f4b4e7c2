package com.dalnolio.digitalNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalnolio.PadHost;

import org.junit.Test;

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

        controller.unregisterReceiver(app);
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void commandQueueMovesOnWithEachAnswer() {
        connect(new DigitalNoteController());
        long start = System.currentTimeMillis();
        controller.getBatteryStatus();
        controller.getDigitalNoteName();
        controller.queryMCUVerision();
        waitFor(() -> events.size() == 3);
        // the watchdog would clear a stalled command only after a second
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals("[onBatteryStateRead 80 true, onGetDeviceName DigitalNote, onMCUVersionRead MCU-2.3.1]",
                events.toString());
    }
}
