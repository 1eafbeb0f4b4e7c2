package com.dalnolio.compress;

import java.util.ArrayList;

public class DigitalNoteBLEPacket  extends DigitalNoteInfo
{

    protected static byte[] switchModeToRealTime(){
        byte[] returnData={(byte)0x21,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] switchModeToUpload(){
        byte[] returnData={(byte)0x21,(byte)0x01,(byte)0x01};
        return returnData;
    }
    protected static byte[] updateBLESoC(){
        byte[] returnData={(byte)0xb2,(byte)0x01,(byte)0x00};
        return returnData;
    }

    protected static byte[] updateMCU (){
        byte[] returnData={(byte)0xb2,(byte)0x01,(byte)0x01};
        return returnData;
    }
    protected static byte[] flowACK(){
        byte[] returnData={(byte)0x23,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] flowNACK(){
        byte[] returnData={(byte)0x23,(byte)0x01,(byte)0x01};
        return returnData;
    }

    protected static byte[] requestDiscoveryFilecount(){
        byte[] returnData={(byte)0x31,(byte)0x01,(byte)0x00};
        return returnData;
    }

    protected static byte[] requestDiscoveryFileEncryptionStatus(){
        byte[] returnData={(byte)0x62,(byte)0x01,(byte)0x00};
        return returnData;
    }

    protected static byte[] appReady(){
        byte[] returnData={(byte)0x33,(byte)0x01,(byte)0x00};
        return returnData;
    }

    protected static byte[] appNOTReady(){
        byte[] returnData={(byte)0x33,(byte)0x01,(byte)0x01};
        return returnData;
    }
    protected static byte[] actionAppReadyDataTranfer(){
        byte[] returnData={(byte)0x34,(byte)0x01,(byte)0x00};
        return returnData;
    }

    protected static byte[] actionDataTranfer(){
        byte[] returnData={(byte)0x34,(byte)0x01,(byte)0x0};
        return returnData;
    }

    protected static byte[] actionNewestDataTranfer(){
        byte[] returnData={(byte)0x34,(byte)0x01,(byte)0x1};
        return returnData;
    }

    protected static byte[] actionRequestSizeAndDataTimeOfTransferedFile () {
        byte[] returnData={(byte)0x35,(byte)0x01,(byte)0x0};
        return returnData;
    }
    // File name digits are sent as raw values ('0' subtracted)
    protected static byte[] selectFileName(String fileName){
        byte[] selectFileName=new byte[7];
        selectFileName[0]=(byte)0xc6;
        selectFileName[1]=(byte)0x05;
        System.arraycopy(fileName.getBytes(), 0, selectFileName, 2, fileName.getBytes().length);
        for(int i=2;i<selectFileName.length;i++){
            selectFileName[i]-=48;
        }
        return selectFileName;
    }

    protected static byte[] stopTransferFile(){
        byte[] returnData={(byte)0x24,(byte)0x01,(byte)0x0};
        return returnData;
    }

    protected static byte[] resetPacket() {
        byte[] returnData={(byte)0xb5,(byte)0x01,(byte)0x0};
        return returnData;
    }

    protected static byte[] syncDateTime(int seconds) {

        String date="00000000";
        if(Integer.toHexString(seconds).toString().length()==2){
            date=Integer.toHexString(seconds).toString()+"000000";
        }else if(Integer.toHexString(seconds).toString().length()==4){
            date=Integer.toHexString(seconds).toString()+"0000";
        }else if(Integer.toHexString(seconds).toString().length()==6){
            date=Integer.toHexString(seconds).toString()+"00";
        }else if(Integer.toHexString(seconds).toString().length()==8){
            date=Integer.toHexString(seconds).toString();
        }
        byte[] returnData={(byte)0x26,(byte)0x04, hexStringToBytes(date.substring(0,2))[0],hexStringToBytes(date.substring(2,4))[0],hexStringToBytes(date.substring(4,6))[0],hexStringToBytes(date.substring(6,8))[0]};
        return returnData;
    }

    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals(""))
        {
            return null;
        }
        hexString=hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    protected static byte[] querySNnumberPacket(){
        byte[] returnData={(byte)0x70,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] queryPageCodePacket(){
        byte[] returnData={(byte)0x3a,(byte)0x04,(byte)0x00};
        return returnData;
    }
    protected static byte[] queryBLEFWVersion(){
        byte[] returnData={(byte)0x27,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] queryMCUFWVersion(){
        byte[] returnData={(byte)0x27,(byte)0x01,(byte)0x01};
        return returnData;
    }

    protected static byte[] queryDeviceTime(){
        byte[] returnData={(byte)0x26,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] queryBothFWVersion(){
        byte[] returnData={(byte)0x27,(byte)0x01,(byte)0x02};
        return returnData;
    }
    protected static byte[] firmwareFileStart(){
        byte[] returnData={(byte)0xd1,(byte)0x01,(byte)0xbe};
        return returnData;
    }
    protected static byte[] firmwareFileEnd(){
        byte[] returnData={(byte)0xd1,(byte)0x01,(byte)0xed};
        return returnData;
    }
    protected static byte[] setCRCPacket(byte[] CRC){
        byte[] returnData={(byte)0xd2,(byte)0x04,CRC[3],CRC[2],CRC[1],CRC[0]};
        return returnData;
    }

    protected static byte[] getBatteryChargingStatus(){
        byte[] returnData={(byte)0x29,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] transferFileComplete(){
        byte[] returnData={(byte)0x39,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected static byte[] transferFileFail(){
        byte[] returnData={(byte)0x39,(byte)0x01,(byte)0x01};
        return returnData;
    }

    protected static ArrayList<byte[]> setDeviceNamePacket(String DeviceName){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        System.out.println(DeviceName);
        byte[] DeviceNamebyte=DeviceName.getBytes();
        if(DeviceNamebyte.length <= 14 && DeviceNamebyte.length != 0) {

            byte[] returnData1 = new byte[2 + DeviceNamebyte.length];
            returnData1[0] = (byte) 0x2b;
            returnData1[1] = (byte) (DeviceNamebyte.length);
            System.arraycopy(DeviceNamebyte, 0, returnData1, 2, DeviceNamebyte.length);
            arrayByte.add(returnData1);
            System.out.println(toHexadecimal(returnData1));
            return arrayByte;
        }else{
            return arrayByte;
        }
    }

    private static String toHexadecimal(byte[] digest){

        String hash = "";
        for(byte aux : digest) {
            int b = aux & 0xff;
            if (Integer.toHexString(b).length() == 1) hash += "0";
            hash += Integer.toHexString(b);
        }
        return hash;

    }
    protected static  ArrayList<byte[]> setFileEncryptionPacket(String TheKey){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        byte[] DeviceNamebyte=TheKey.getBytes();
        if(DeviceNamebyte.length <= 8 && DeviceNamebyte.length != 0) {
            TheKey+="\n";
            DeviceNamebyte=TheKey.getBytes();
            for(int i=0;i<DeviceNamebyte.length/8;i++){
                byte[] returnData1 = new byte[8+3];
                returnData1[0] = (byte) 0x60;
                returnData1[1] = (byte) (8+1);
                returnData1[2] = (byte)1;
                System.arraycopy(DeviceNamebyte,8*i, returnData1, 3, 8);
                arrayByte.add(returnData1);
            }
            return arrayByte;
        }else{
            return arrayByte;
        }
    }
    protected static  ArrayList<byte[]> removeFileEncryptionPacket(String TheKey){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        byte[] DeviceNamebyte=TheKey.getBytes();
        if(DeviceNamebyte.length <= 8 && DeviceNamebyte.length != 0) {
            TheKey+="\n";
            DeviceNamebyte=TheKey.getBytes();
            for(int i=0;i<DeviceNamebyte.length/8;i++){
                byte[] returnData1 = new byte[8+3];
                returnData1[0] = (byte) 0x60;
                returnData1[1] = (byte) (8+1);
                returnData1[2] = (byte)0;
                System.arraycopy(DeviceNamebyte,8*i, returnData1, 3, 8);
                arrayByte.add(returnData1);
            }
            return arrayByte;
        }else{
            return arrayByte;
        }
    }
    protected static  ArrayList<byte[]> verifyFileEncryptionPacket(String TheKey){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        byte[] DeviceNamebyte=TheKey.getBytes();
        if(DeviceNamebyte.length <= 8 && DeviceNamebyte.length != 0) {
            TheKey+="\n";
            DeviceNamebyte=TheKey.getBytes();
            for(int i=0;i<DeviceNamebyte.length/8;i++){
                byte[] returnData1 = new byte[8+3];
                returnData1[0] = (byte) 0x64;
                returnData1[1] = (byte) (8+1);
                returnData1[2] = (byte)2;
                System.arraycopy(DeviceNamebyte,8*i, returnData1, 3, 8);
                arrayByte.add(returnData1);
            }
            return arrayByte;
        }else{
            return arrayByte;
        }
    }
    protected byte[] getDeviceNameCommand(){
        byte[] returnData={(byte)0x2c,(byte)0x01,(byte)0x00};
        return returnData;
    }
    protected byte[] getBatteryState(){
        byte[] returnData={(byte)0x29,(byte)0x01,(byte)0x00};
        return returnData;
    }

    public static byte[] queryDeviceID()
    {
        byte[] returnData={(byte)0xbe,(byte)0x01,(byte)0x00};
        return returnData;
    }

    protected static byte[] resetUserInfoPacket() {
        byte[] returnData={(byte) 0xe1,(byte) 0x01,(byte) 0x00};
        return returnData;
    }
    protected static byte[] resetHardwarePacket() {
        byte[] returnData={(byte) 0x25,(byte) 0x01,(byte) 0x00};
        return returnData;
    }
    protected static byte[] resetFactoryPacket() {
        byte[] returnData={(byte) 0x25,(byte) 0x01,(byte) 0x01};
        return returnData;
    }
    protected static byte[] enableUsbFunction() {
        byte[] returnData={(byte) 0x76,(byte) 0x01,(byte) 0x01};
        return returnData;
    }
    protected static byte[] queryUsbFunction() {
        byte[] returnData={(byte) 0x76,(byte) 0x01,(byte) 0xff};
        return returnData;
    }
    protected static byte[] queryProductDeviceTypePacket() {
        byte[] returnData={(byte) 0x9e,(byte) 0x01,(byte) 0x00};
        return returnData;
    }
    protected static byte[] setAutoSleepTimePacket(int sleepTime) {
        byte[] returnData1={(byte) 0x9a,(byte) 0x04};

        byte[] returnData2=intToBytes(sleepTime);
        byte[] returnData3=byteMerger(returnData1, returnData2);
        return returnData3;
    }
    protected static byte[] queryAutoSleepTimePacket() {
        byte[] returnData={(byte) 0x9b,(byte) 0x01,(byte) 0x00};
        return returnData;
    }
    protected static byte[] queryStoragePacket() {
        byte[] returnData={(byte) 0x98,(byte) 0x01,(byte) 0x00};
        return returnData;
    }
    protected static byte[] setUserAppIDPacket(int UserAppID) {
        byte[] returnData1={(byte) 0x9c,(byte) 0x04};
        byte[] returnData2=intToBytes(UserAppID);
        byte[] returnData3=byteMerger(returnData1, returnData2);
        return returnData3;
    }
    protected static byte[] queryUserAppIDPacket() {
        byte[] returnData={(byte) 0x9d,(byte) 0x01,(byte) 0x00};
        return returnData;
    }

    // Little-endian encoding
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
}
