/*
 * Turns a file of fixed 8-byte records into a list of DigitalNotePoint objects, parsing lazily on
 * the first getPointArrayList call and caching the result until updateFilePath resets it. Each
 * record must start with two 0xFF bytes, followed by three 16-bit fields read as X, Y and P. A
 * file whose length is not a multiple of 8, or any record without the marker, makes the result
 * null.
 */
package com.dalnolio.model;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalnolio.digitalNote.IntegerCompute;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CreatePointData {
    
    private final int pointDataLength = 8;
    private ArrayList<DigitalNotePoint> pointArray;
    private boolean isDataCreate = false;
    private String filePath = null;
    
    public CreatePointData(String filePath) {
        this.filePath = filePath;
        pointArray = new ArrayList<DigitalNotePoint>();
    }
    
    public void updateFilePath(String filePath) {
        this.filePath = filePath;
        pointArray = new ArrayList<DigitalNotePoint>();
        isDataCreate = false;
    }
    
    public ArrayList<DigitalNotePoint> getPointArrayList() {
        if(isDataCreate) {
            return pointArray;
        }
        ULog.i(this, "startTime = " + System.currentTimeMillis());
        createPoint();
        ULog.i(this, "endTime = " + System.currentTimeMillis());
        return pointArray;
    }
    
    private void createPoint() {
        // The flag is set before parsing, so a failed parse also caches its null result and later
        // calls return null without rereading the file.
        isDataCreate = true;
        byte[] data = readFile(filePath);
        // The length check keeps every record whole: a 24-byte file yields 3 points, while a
        // 20-byte file yields null.
        if(data == null || (data.length % pointDataLength) != 0) {
            pointArray = null;
            return;
        }
        
        for (int i = 0; i < data.length/pointDataLength; i++) {
            int dataIndex = i * pointDataLength;
            // One bad marker discards all points parsed so far, not just that record.
            if(data[dataIndex] != (byte)0xFF || data[dataIndex + 1] != (byte)0xFF) {
                pointArray = null;
                return;
            }
            
            // The fields sit at offsets 2, 4 and 6 inside record i. For example, record 1 starts
            // at byte 8, so its X is read at byte 10.
            int X = new IntegerCompute(data).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, dataIndex + 2);
            int Y = new IntegerCompute(data).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, dataIndex + 4);
            int P = new IntegerCompute(data).getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, dataIndex + 6);
            pointArray.add(new DigitalNotePoint(X, Y, P));
        }
    }
    
    private byte[] readFile(String filePath) {
        byte[] data = null;
        File file = new File(filePath);
        // If the file cannot be opened, data stays null and createPoint treats that as a failed
        // parse.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            data = new byte[inputStream.available()];
            inputStream.read(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
