/*
 * Tests live pen data in real-time mode. Points the pad draws come back as getRealTimeXYP
 * callbacks, then as pen or eraser mode and a draw notice. The controller's newest-point list
 * empties once it is read. The test also checks the little-endian toInt helper.
 */
package com.dalnolio.digitalNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnolio.PadHost;
import com.dalnolio.model.DigitalNotePoint;

import org.junit.Test;

import java.util.ArrayList;

public class LiveStrokeTest extends PadHost {

    @Test
    public void penPointsStreamInRealTimeMode() {
        connect(new DigitalNoteController());
        controller.setRealTimeMode();
        await("isRealTimeModel");

        // one packet of three points, one of two
        pad.draw(new int[][]{{0x1234, 0x0056, 0x0300}, {1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {10, 11, 12}});
        await("getRealTimeXYP 4660 86 768");
        await("getRealTimeXYP 10 11 12");
        await("isPenMode");
        await("onDrawPointNotify");

        ArrayList<DigitalNotePoint> points = controller.getNewestPointArray();
        assertEquals(5, points.size());
        assertEquals(4660, points.get(0).getX());
        assertEquals(86, points.get(0).getY());
        assertEquals(768, points.get(0).getP());
        assertEquals(12, points.get(4).getP());
        // getNewestPointArray hands over the points gathered so far and starts a new list, so a
        // second call right after finds none.
        assertTrue(controller.getNewestPointArray().isEmpty());
    }

    @Test
    public void toIntReadsFourBytesLittleEndian() {
        // The first byte is the least significant: 12 34 56 80 reads as 0x80563412, which is
        // negative as an int because its top bit is set.
        assertEquals(0x80563412, DigitalNoteController.toInt(new byte[]{0x12, 0x34, 0x56, (byte) 0x80}));
    }

    @Test
    public void eraserStrokeMasksThePressureFlag() {
        connect(new DigitalNoteController());
        controller.setRealTimeMode();
        await("isRealTimeModel");

        // 0x0123 is 291. The reported pressure must be exactly that, with the eraser's flag
        // removed from the value.
        pad.erase(new int[][]{{500, 600, 0x0123}});
        await("isEraserMode");
        await("getRealTimeXYP 500 600 291");
    }
}
