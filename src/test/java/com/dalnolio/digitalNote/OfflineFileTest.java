/*
 * Tests for notes stored on the pad in upload mode. Each test draws strokes into stored files,
 * then asks for the oldest or newest file. The decoded points and the size, date, page and
 * progress callbacks are checked, followed by the CRC outcome that either deletes the file or
 * keeps it. Other cases cover no file at all, a damaged file and a stopped transfer.
 */
package com.dalnolio.digitalNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalnolio.PadHost;

import org.junit.Test;

public class OfflineFileTest extends PadHost {

    private static final int[][] STROKE = new int[100][];
    private static final int[][] SECOND_STROKE = {{70, 80, 90}, {75, 85, 95}};

    static {
        // falling and rising values over ten blocks of 10 points, long enough to report progress
        for (int i = 0; i < STROKE.length; i++) {
            // X falls by 37 each point. Y is 800 + 3i on even points and 800 − 5i on odd ones. P
            // is 300 + (53i mod 250), so it stays between 300 and 549. For example, i = 3 gives
            // 4889, 785, 459.
            STROKE[i] = new int[]{5000 - 37 * i, 800 + (i % 2 == 0 ? 3 * i : -5 * i), 300 + i * 53 % 250};
        }
    }

    private void uploadMode() {
        connect(new DigitalNoteController());
        controller.setUploadMode();
        await("isUploadModel");
    }

    private static String decoded(int[][] stroke) {
        StringBuilder points = new StringBuilder("uploadModelwithPointArray");
        // The decoded list is padded up to a multiple of ten by repeating the last point. Two
        // points give ten entries, eight of them copies of the second; 100 points stay at 100.
        for (int i = 0; i < (stroke.length + 9) / 10 * 10; i++) {
            int[] point = stroke[Math.min(i, stroke.length - 1)];
            points.append(' ').append(point[0]).append(',').append(point[1]).append(',').append(point[2]);
        }
        return points.toString();
    }

    @Test
    public void storedStrokeIsTransferredCheckedAndDeleted() {
        uploadMode();
        // The page and clock are set before drawing, so the stored file carries page 200 and that
        // time.
        pad.page = 200;
        controller.setDigitalNoteTime(1765400000);
        await("onSetDigitalNoteTimeStatus true");
        pad.draw(STROKE);
        controller.queryFileCount();
        await("onFileCountNotify 1");

        controller.setUploadFileStatus();
        controller.askOldestFileTransfer();
        // The second word of the event is the file size in bytes.
        String size = await("getTransferFileTotalSize").split(" ")[1];
        await("getFileTransferedDateTime 1765400000");
        await("getFileTransferedPageNumber 200");
        // The size is reported in KiB as bytes / 1024.0, and the text has to match the double's
        // string form.
        await("onUploadStatusResult " + Integer.parseInt(size) / 1024.0);
        await("onFileTransferResult true");
        assertEquals(decoded(STROKE), await("uploadModelwithPointArray"));
        // This progress event carries rate 0.0, 100.0 percent and the size as a float. The await
        // after it takes whatever other progress event arrived.
        await("onUploadStatusNotify 0.0 100.0 " + (float) Integer.parseInt(size));
        await("onUploadStatusNotify");

        // Confirming the CRC deletes the file, so the count then drops to 0.
        controller.crcCheckSuccessDeleteFile();
        controller.queryFileCount();
        await("onFileCountNotify 0");
    }

    @Test
    public void newestFileAndSizesAreAskedSeparately() {
        uploadMode();
        pad.draw(STROKE);
        pad.draw(SECOND_STROKE);
        controller.getOldestTransferFileTotalSize();
        String oldest = await("getTransferFileTotalSize");
        controller.getNewestTransferFileTotalSize();
        String newest = await("getTransferFileTotalSize");
        // Two files of different lengths must report different sizes.
        assertFalse(oldest.equals(newest));

        controller.askNewestFileTransfer();
        assertEquals(newest, await("getTransferFileTotalSize"));
        assertEquals(decoded(SECOND_STROKE), await("uploadModelwithPointArray"));
    }

    @Test
    public void noFileToTransferReportsMinusOne() {
        uploadMode();
        controller.askOldestFileTransfer();
        await("onFileCountNotify -1");
    }

    @Test
    public void damagedFileFailsItsCheckAndIsKept() {
        uploadMode();
        pad.draw(STROKE);
        // Only the next file sent is damaged. After crcCheckFail the file is kept, and asking
        // again transfers it cleanly.
        pad.damageNextFile();
        controller.askOldestFileTransfer();
        await("onFileTransferResult false");
        controller.crcCheckFail();
        controller.queryFileCount();
        await("onFileCountNotify 1");

        controller.askOldestFileTransfer();
        await("onFileTransferResult true");
    }

    @Test
    public void stoppedTransferSendsNoFile() {
        uploadMode();
        pad.draw(STROKE);
        controller.askOldestFileTransfer();
        controller.stopDigitalNoteTransferFile();
        controller.queryFileCount();
        await("onFileCountNotify 1");
        // contains needs the exact string, so this only rules out a successful result event.
        assertFalse(events.contains("onFileTransferResult true"));
    }
}
