/*
 * Checks that pen points survive a round trip through a file: write builds the file with
 * packagePointData, and CreatePointData reads it back or gives null for bad bytes. Each point
 * takes eight bytes.
 */
package com.dalnolio.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnolio.PadHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PointFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The test polls inside the try until the file holds eight bytes per point, so the stream
     * stays open until the writer is done.
     */
    private File write(DigitalNotePoint... points) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            new packagePointData(new ArrayList<>(Arrays.asList(points)), out);
            PadHost.waitFor(() -> file.length() == 8L * points.length);
        }
        return file;
    }

    @Test
    public void pointsWrittenAreReadBack() throws IOException {
        File file = write(new DigitalNotePoint(0x1234, 0x56, 0x300), new DigitalNotePoint(7, 8, 9));
        // Only the first record is compared: two 0xFF bytes, then 0x1234 as 0x34 0x12, 0x56 as
        // 0x56 0 and 0x300 as 0 3.
        assertArrayEquals(new byte[]{-1, -1, 0x34, 0x12, 0x56, 0, 0, 3}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 8));

        CreatePointData reader = new CreatePointData(file.getPath());
        ArrayList<DigitalNotePoint> points = reader.getPointArrayList();
        assertEquals(2, points.size());
        assertEquals(0x1234, points.get(0).getX());
        assertEquals(0x56, points.get(0).getY());
        assertEquals(0x300, points.get(0).getP());
        assertEquals(9, points.get(1).getP());

        // 40000 is above 32767, so reading it back unchanged shows the values are taken as
        // unsigned.
        reader.updateFilePath(write(new DigitalNotePoint(40000, 2, 3)).getPath());
        assertEquals(40000, reader.getPointArrayList().get(0).getX());
    }

    @Test
    public void fileOfWrongLengthOrWithoutMarkIsRefused() throws IOException {
        File file = folder.newFile();
        // Seven bytes is not a multiple of eight. The next write replaces the file with eight
        // bytes whose mark lacks its second 0xFF.
        Files.write(file.toPath(), new byte[]{-1, -1, 1, 0, 2, 0, 3});
        assertNull(new CreatePointData(file.getPath()).getPointArrayList());
        Files.write(file.toPath(), new byte[]{-1, 0, 1, 0, 2, 0, 3, 0});
        assertNull(new CreatePointData(file.getPath()).getPointArrayList());
    }
}
