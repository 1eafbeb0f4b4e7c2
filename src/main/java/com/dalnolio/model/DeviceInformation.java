/*
 * Plain mutable holder for seven device-identification strings, each written by its setter and
 * read back unchanged by its getter; nothing validates or copies values, and every field stays
 * null until its setter runs.
 */
package com.dalnolio.model;

public class DeviceInformation { // 设备信息
    
    private String ManufaturerName; // 制造商信息
    
    private String ModelNumber; // 型号
    
    private String SerialNumber; // 序列号
    
    private String FWRevision; // 固件版本号
    
    private String SWRevision; // 软件版本号
    
    private String DeviceID; // 设备Id
    
    private String PnPID; // PnPID
    
    public void setManufaturerName(String manufaturerName) {
        this.ManufaturerName = manufaturerName;
    }
    
    public void setModelNumber(String modelNumber) {
        this.ModelNumber = modelNumber;
    }
    
    public void setSerialNumber(String serialNumber) {
        this.SerialNumber = serialNumber;
    }
    
    public void setFWRevision(String fWRevision) {
        this.FWRevision = fWRevision;
    }
    
    public void setSWRevision(String sWRevision) {
        this.SWRevision = sWRevision;
    }
    
    public void setPnPID(String pnPID) {
        this.PnPID = pnPID;
    }
    
    /**
     * The parameter has the same name as the field, so the this qualifier is what makes the
     * assignment reach the field rather than the parameter.
     */
    public void setDeviceID(String DeviceID) {
        this.DeviceID = DeviceID;
    }
    
    /**
     * Getters return whatever was last set, including null or empty strings, so callers must
     * handle fields that were never set.
     */
    public String getManufaturerName() {
        return this.ManufaturerName;
    }
    
    public String getModelNumber() {
        return this.ModelNumber;
    }
    
    public String getSerialNumber() {
        return this.SerialNumber;
    }
    
    public String getFWRevision() {
        return this.FWRevision;
    }
    
    public String getSWRevision() {
        return this.SWRevision;
    }
    
    public String getPnPID() {
        return this.PnPID;
    }
    
    public String getDeviceID() {
        return this.DeviceID;
    }
}
