package com.dalnolio.model;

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
        if(isDataCreate == true) {
            return pointArray;
        }
        ULog.i(this, "startTime = " + System.currentTimeMillis());
        createPoint();
        ULog.i(this, "endTime = " + System.currentTimeMillis());
        return pointArray;
    }
    
    private void createPoint() {
        isDataCreate = true;
        byte[] data = readFile(filePath);
        if(data == null || (data.length % pointDataLength) != 0) {
            pointArray = null;
            return;
        }
        
        for (int i = 0; i < data.length/pointDataLength; i++) {
            int dataIndex = i * pointDataLength;
            if(data[dataIndex + 0] != (byte)0xFF || data[dataIndex + 1] != (byte)0xFF) {
                pointArray = null;
                return;
            }
            
            int X = 0;
            int Y = 0;
            int P = 0;
            
            X = new IntegerCompute(data).getIntValue(18, dataIndex + 2);
            Y = new IntegerCompute(data).getIntValue(18, dataIndex + 4);
            P = new IntegerCompute(data).getIntValue(18, dataIndex + 6);
            pointArray.add(new DigitalNotePoint(X, Y, P));
        }
    }
    
    private byte[] readFile(String filePath) {
        byte[] data = null;
        File file = new File(filePath);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            data = new byte[inputStream.available()];
            inputStream.read(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(data == null) {
            return null;
        }
        return data;
    }
}
