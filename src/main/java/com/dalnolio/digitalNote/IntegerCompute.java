package com.dalnolio.digitalNote;

/**
 * Reads an unsigned little-endian number out of a byte array, as
 * BluetoothGattCharacteristic.getIntValue(formatType, offset) does:
 * the low nibble of formatType is its size in bytes (18 = FORMAT_UINT16).
 */
public class IntegerCompute {

    private byte[] data;

    public IntegerCompute(byte[] data) {
        this.data = data;
    }

    public Integer getIntValue(int formatType, int offset) {
        int value = 0;
        for (int i = (formatType & 0x0F) - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
