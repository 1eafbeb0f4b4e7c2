/*
 * Feeds Decopression hand-built compressed files: a header of starting X, Y and pressure, followed
 * by length-tagged blocks of signed steps. The tests check the decoded points, check that three
 * blur decoders give the same points for the same file, and check that a file too short for a
 * header gives none. Results are read through static getters, so each decode replaces the previous
 * one and must be read before the next decode.
 */
package com.dalnolio.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class DecopressionTest {

    @Test
    public void decodesOneBlockOfSignedDifferences() {
        // header X=100 Y=200 P=50; a block of len 1: each point moves X +1, Y -1, P 0 (bits 01 11 00)
        byte[] file = {100, 0, (byte) 200, 0, 50, 0, 1,
                0x71, (byte) 0xC7, 0x1C, 0x71, (byte) 0xC7, 0x1C, 0x71, (byte) 0xC0};
        new Decopression(file).Decompress();
        // One block yields ten points, and each adds its step to the last value, so X runs 101 to
        // 110 and Y runs 199 to 190.
        assertEquals(10, Decopression.getXYP_len());
        for (int i = 0; i < 10; i++) {
            assertEquals(101 + i, Decopression.getRawX()[i]);
            assertEquals(199 - i, Decopression.getRawY()[i]);
            assertEquals(50, Decopression.getRawPre()[i]);
        }
    }

    /**
     * Cuts each array down to the point count, because the arrays the decoders return can be
     * longer than the number of points decoded.
     */
    private static int[][] points(int[] x, int[] y, int[] p, int count) {
        return new int[][]{Arrays.copyOf(x, count), Arrays.copyOf(y, count), Arrays.copyOf(p, count)};
    }

    @Test
    public void blurDecodersReadAFileAsDecopressionDoes() {
        // the block above, one of len 2 (X +3, Y -1, P +2: bits 011 101 010) and nineteen of len 0
        // (three plus signs a point): 210 points
        byte[] file = Arrays.copyOf(new byte[]{100, 0, (byte) 200, 0, 50, 0, 1,
                0x71, (byte) 0xC7, 0x1C, 0x71, (byte) 0xC7, 0x1C, 0x71, (byte) 0xC0, 2,
                0x75, 0x3A, (byte) 0x9D, 0x4E, (byte) 0xA7, 0x53, (byte) 0xA9, (byte) 0xD4, (byte) 0xEA, 0x75, 0x3A,
                (byte) 0x80}, 28 + 19 * 5);
        new Decopression(file).Decompress();
        // Twenty-one blocks of ten points give 210 points.
        assertEquals(210, Decopression.getXYP_len());
        int[][] expected = points(Decopression.getRawX(), Decopression.getRawY(), Decopression.getRawPre(), 210);
        // Last point: X is 100 + 10×1 + 10×3 = 140, Y is 200 − 10 − 10 = 180, and P is 50 + 0 +
        // 10×2 = 70. The 190 points of the zero-length blocks change nothing.
        assertArrayEquals(new int[]{140, 180, 70}, new int[]{expected[0][209], expected[1][209], expected[2][209]});

        // Each decoder is checked right after its own decode, because the static results are
        // shared per class and a later decode would replace them.
        new DecopressionBlur1(file).Decompress();
        assertEquals(210, DecopressionBlur1.getXYP_len());
        assertArrayEquals(expected, points(DecopressionBlur1.getRawX(), DecopressionBlur1.getRawY(), DecopressionBlur1.getRawPre(), 210));
        new DecopressionBlur2(file).Decompress();
        assertEquals(210, DecopressionBlur2.getXYP_len());
        assertArrayEquals(expected, points(DecopressionBlur2.getRawX(), DecopressionBlur2.getRawY(), DecopressionBlur2.getRawPre(), 210));
        new DecopressionBlur3(file).Decompress();
        assertEquals(210, DecopressionBlur3.getXYP_len());
        assertArrayEquals(expected, points(DecopressionBlur3.getRawX(), DecopressionBlur3.getRawY(), DecopressionBlur3.getRawPre(), 210));
    }

    @Test
    public void fileUnderSixBytesHasNoPoints() {
        // Five bytes cannot hold the header, so the point count must come out as 0 rather than an
        // exception.
        new Decopression(new byte[]{1, 0, 2, 0, 3}).Decompress();
        assertEquals(0, Decopression.getXYP_len());
    }
}
