package com.dalnolio.compress;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecopressionTest {

    @Test
    public void decodesOneBlockOfSignedDifferences() {
        // header X=100 Y=200 P=50; a block of len 1: each point moves X +1, Y -1, P 0 (bits 01 11 00)
        byte[] file = {100, 0, (byte) 200, 0, 50, 0, 1,
                0x71, (byte) 0xC7, 0x1C, 0x71, (byte) 0xC7, 0x1C, 0x71, (byte) 0xC0};
        new Decopression(file).Decompress();
        assertEquals(10, Decopression.getXYP_len());
        for (int i = 0; i < 10; i++) {
            assertEquals(101 + i, Decopression.getRawX()[i]);
            assertEquals(199 - i, Decopression.getRawY()[i]);
            assertEquals(50, Decopression.getRawPre()[i]);
        }
    }

    @Test
    public void fileUnderSixBytesHasNoPoints() {
        new Decopression(new byte[]{1, 0, 2, 0, 3}).Decompress();
        assertEquals(0, Decopression.getXYP_len());
    }
}
