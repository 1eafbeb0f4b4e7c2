/*
 * Tests of pad settings over a live connection: name, clock, battery, firmware versions, serial
 * number, file-encryption key, USB, page code, product type, app id, auto-sleep time, storage,
 * resets and the pad's button. Each setting is written and then read back, or its answer callback
 * is awaited.
 */
package com.dalnolio.digitalNote;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnolio.PadHost;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class PadSettingsTest extends PadHost {

    /**
     * Runs before every test, so each test starts connected with services discovered.
     */
    @Before
    public void connected() {
        connect(new DigitalNoteController());
    }

    @Test
    public void nameReadsBackAfterItIsSet() {
        controller.getDigitalNoteName();
        await("onGetDeviceName DigitalNote");
        controller.setDigitalNoteName("Notes-1");
        await("onSetNameStatus true");
        controller.getDigitalNoteName();
        await("onGetDeviceName Notes-1");
        controller.setA5DigitalNoteName("A5 Notes");
        await("onSetNameStatus true");
        controller.getDigitalNoteName();
        await("onGetDeviceName A5 Notes");
        // a name the pad sends back with its terminator
        controller.setDigitalNoteName("Notes-2\n");
        await("onSetNameStatus true");
        controller.getDigitalNoteName();
        // The name reads back without the trailing newline.
        await("onGetDeviceName Notes-2");
    }

    @Test
    public void renameQueuedBehindQueriesKeepsItsName() {
        // Three commands are queued at once. Their answers arrive in order, and the rename must
        // still carry its own text once the two queries ahead of it are answered.
        controller.getDigitalNoteName();
        controller.querySNnumber();
        controller.setDigitalNoteName("Renamed");
        await("onGetDeviceName DigitalNote");
        await("onQuerySnNumber DN20261210001");
        await("onSetNameStatus true");
        controller.getDigitalNoteName();
        await("onGetDeviceName Renamed");
    }

    @Test
    public void nameThatIsEmptyOrOver14BytesIsRefused() {
        // The empty name and the 15-byte name are both refused, and the name the pad already had
        // is left as it was.
        controller.setDigitalNoteName("");
        await("onSetNameStatus false");
        controller.setDigitalNoteName("Fifteen-bytes-1");
        await("onSetNameStatus false");
        controller.getDigitalNoteName();
        await("onGetDeviceName DigitalNote");
    }

    @Test
    public void clockIsSetAndRead() {
        controller.setDigitalNoteTime(1765400000);
        await("onSetDigitalNoteTimeStatus true");
        controller.getDigitalNoteDate();
        await("onDeviceTimeNotify 1765400000");
        // A negative time is refused.
        controller.setDigitalNoteTime(-1);
        await("onSetDigitalNoteTimeStatus false");
    }

    @Test
    public void battery() {
        // The pad's fields are set before the query, so the answer reflects them.
        pad.battery = 35;
        pad.charging = false;
        controller.getBatteryStatus();
        await("onBatteryStateRead 35 false");
    }

    @Test
    public void firmwareVersions() {
        controller.queryBleVerision();
        await("onBLEVersionRead BLE-1.0.4");
        controller.queryMCUVerision();
        await("onMCUVersionRead MCU-2.3.1");
    }

    @Test
    public void serialNumber() {
        controller.querySNnumber();
        await("onQuerySnNumber DN20261210001");
    }

    @Test
    public void fileEncryptionKeyIsSetVerifiedAndRemoved() {
        // The eight-byte key fills the packet. The test below shows that a shorter key is refused.
        controller.setFileEncryptionWithKey("secret12");
        await("onFileEncryptionNotify true");
        controller.queryFileEncryptionStatus();
        await("queryFileEncryptionStatusNotify true");
        controller.verifyFileEncryptionByKey("secret12");
        await("onFileEncryptionNotify true");
        // A wrong key fails the check but leaves encryption on; only the remove below turns it
        // off.
        controller.verifyFileEncryptionByKey("wrongkey");
        await("onFileEncryptionNotify false");
        controller.removeFileEncryptionWithKey("secret12");
        await("onFileEncryptionNotify true");
        controller.queryFileEncryptionStatus();
        await("queryFileEncryptionStatusNotify false");
    }

    @Test
    public void keyThatDoesNotFillThePacketIsRefused() {
        controller.setFileEncryptionWithKey("abc");
        await("onFileEncryptionNotify false");
        controller.queryFileEncryptionStatus();
        await("queryFileEncryptionStatusNotify false");
    }

    @Test
    public void usb() {
        controller.queryUsb();
        await("queryUSBStates false");
        // Enabling USB answers through the same queryUSBStates callback, now true.
        controller.setEnableUsb();
        await("queryUSBStates true");
    }

    @Test
    public void pageCodeNowAndAfterADelay() {
        controller.readPageCode();
        await("getPageNumberCallback 7");
        pad.page = 300;
        // idleFor moves the paused main-looper clock forward. After 400 of the 500 ms the read has
        // not run yet, and the last 100 ms let it fire.
        controller.readPageCodeAfterDelay(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(events.contains("getPageNumberCallback 300"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("getPageNumberCallback 300");
    }

    @Test
    public void productType() {
        controller.queryProductDeviceType();
        await("getProductDeviceTypeCallback 3");
    }

    @Test
    public void appId() {
        // The set is not awaited; the query's answer shows that it took effect.
        controller.setUserAppId(123456);
        controller.queryUserAppId();
        await("getUserAppIDCallback 123456");
    }

    @Test
    public void autoSleepTime() {
        controller.setAutoSleepTime(900);
        controller.queryAutoSleepTime();
        await("getAutoSleepTimeCallback 900");
    }

    @Test
    public void storage() {
        controller.queryStorageSpace();
        await("getStorageSpaceCallback 12");
    }

    @Test
    public void hardwareResetKeepsFilesFactoryResetClearsThem() {
        // One stroke makes one stored file. A hardware reset keeps it, and a factory reset removes
        // it.
        pad.draw(new int[][]{{1, 2, 3}});
        controller.resetHardware();
        controller.queryFileCount();
        await("onFileCountNotify 1");
        controller.resetFactory();
        controller.queryFileCount();
        await("onFileCountNotify 0");
    }

    @Test
    public void buttonOnThePad() {
        pad.pressButton(3);
        // One press gives both getButtonCallback overloads, the first with the value and the hex
        // text, the second with the hex text only.
        await("getButtonCallback 3 2e0103");
        await("getButtonCallback 2e0103");
    }
}
