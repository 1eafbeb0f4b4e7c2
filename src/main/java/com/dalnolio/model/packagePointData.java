/*
 * Writes a list of points to an output stream on a background thread, encoding each one in the
 * same 8-byte record layout: two 0xFF marker bytes, then X, Y and P as 16-bit values with the low
 * byte first. The constructor copies the list and starts the thread, so writing begins at once and
 * later changes to the caller's list don't affect what is written.
 */
package com.dalnolio.model;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class packagePointData implements Runnable{
    
    private Thread threadTransfer = null;
    private ArrayList<DigitalNotePoint> pointArray=new ArrayList<DigitalNotePoint>();
    private FileOutputStream fileOut;
    
    public packagePointData(ArrayList<DigitalNotePoint> array,FileOutputStream file) {
        threadTransfer = new Thread(this);
        
        for (DigitalNotePoint point : array) {
            pointArray.add(point);
        }
        
        fileOut = file;
        threadTransfer.start();
    }
    
    @Override
    public void run() {

        for (DigitalNotePoint point : pointArray) {
            try {
                // An IOException for one point is printed, and the loop goes on to the next point.
                fileOut.write(packagePoint(point));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    
    private byte[] packagePoint(DigitalNotePoint point){
        int X = point.getX();
        int Y = point.getY();
        int P = point.getP();
        byte[] data = new byte[8];
        data[0] = (byte)0xFF;
        data[1] = (byte)0xFF;
        // Only the low 16 bits are kept. For example, X = 300 (0x012C) gives data[2] = 0x2C and
        // data[3] = 0x01.
        data[2] = (byte) (X & 0xFF); 
        data[3] = (byte) ((X >> 8) & 0xFF);  
        data[4] = (byte) (Y & 0xFF); 
        data[5] = (byte) ((Y >> 8) & 0xFF);  
        data[6] = (byte) (P & 0xFF); 
        data[7] = (byte) ((P >> 8) & 0xFF);  
        
        return data;
    }
}
