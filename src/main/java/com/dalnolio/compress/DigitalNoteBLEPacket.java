/*
 * Builds the command packets for the device as byte arrays, using tag, length and type constants
 * inherited from DigitalNoteInfo. Most builders return a fixed three-byte array of tag, length and
 * one data byte. The others add a payload: digit values of a file name, four clock bytes, a device
 * name, 8-byte key chunks or a little-endian integer. Every call creates a new array, so callers
 * may change what they receive. hexStringToBytes, intToBytes and byteMerger turn numbers into
 * payload bytes.
 */
package com.dalnolio.compress;

import java.util.ArrayList;

public class DigitalNoteBLEPacket  extends DigitalNoteInfo
{

    protected static byte[] switchModeToRealTime(){
        byte[] returnData={CONTROL_PACKET_MODE_SWITCH_TAG,CONTROL_PACKET_MODE_SWITCH_LEN,CONTROL_PACKET_MODE_SWITCH_TYPE_REAL_TIME};
        return returnData;
    }
    protected static byte[] switchModeToUpload(){
        byte[] returnData={CONTROL_PACKET_MODE_SWITCH_TAG,CONTROL_PACKET_MODE_SWITCH_LEN,CONTROL_PACKET_MODE_SWITCH_TYPE_UPLOAD};
        return returnData;
    }
    protected static byte[] updateBLESoC(){
        byte[] returnData={CONTROL_PACKET_FW_UPDATE_TAG,CONTROL_PACKET_FW_UPDATE_LEN,CONTROL_PACKET_FW_UPDATE_TYPE_BLE_SoC};
        return returnData;
    }

    /**
     * Shares its tag and length with updateBLESoC and differs only in the type byte.
     */
    protected static byte[] updateMCU (){
        byte[] returnData={CONTROL_PACKET_FW_UPDATE_TAG,CONTROL_PACKET_FW_UPDATE_LEN,CONTROL_PACKET_FW_UPDATE_TYPE_MCU};
        return returnData;
    }
    protected static byte[] flowACK(){
        byte[] returnData={CONTROL_PACKET_FLOW_TAG,CONTROL_PACKET_FLOW_LEN,CONTROL_PACKET_FLOW_TYPE_ACK};
        return returnData;
    }
    protected static byte[] flowNACK(){
        byte[] returnData={CONTROL_PACKET_FLOW_TAG,CONTROL_PACKET_FLOW_LEN,CONTROL_PACKET_FLOW_TYPE_NACK};
        return returnData;
    }

    protected static byte[] requestDiscoveryFilecount(){
        byte[] returnData={UPLOAD_MODE_REQ_FILE_LIST_TAG,UPLOAD_MODE_REQ_FILE_LIST_LEN,UPLOAD_MODE_REQ_FILE_LIST_TYPE_NA};
        return returnData;
    }

    protected static byte[] requestDiscoveryFileEncryptionStatus(){
        byte[] returnData={QUERY_FILE_ENCRYPTION_TAG,QUERY_FILE_ENCRYPTION_LEN,QUERY_FILE_ENCRYPTION_COMMAND};
        return returnData;
    }

    protected static byte[] appReady(){
        byte[] returnData={UPLOAD_MODE_APP_READY_TAG,UPLOAD_MODE_APP_READY_LEN,UPLOAD_MODE_APP_READY_TYPE_READY};
        return returnData;
    }

    protected static byte[] appNOTReady(){
        byte[] returnData={UPLOAD_MODE_APP_READY_TAG,UPLOAD_MODE_APP_READY_LEN,UPLOAD_MODE_APP_READY_TYPE_NOT_READY};
        return returnData;
    }
    protected static byte[] actionAppReadyDataTranfer(){
        byte[] returnData={UPLOAD_MODE_ACTION_TAG,UPLOAD_MODE_ACTION_LEN,UPLOAD_MODE_ACTION_TYPE_TRANSFER};
        return returnData;
    }

    /**
     * Produces the same three bytes as actionAppReadyDataTranfer.
     */
    protected static byte[] actionDataTranfer(){
        byte[] returnData={UPLOAD_MODE_ACTION_TAG,UPLOAD_MODE_ACTION_LEN,UPLOAD_MODE_ACTION_TYPE_TRANSFER};
        return returnData;
    }

    /**
     * Uses the same tag and length as the transfer actions, with a different action byte.
     */
    protected static byte[] actionNewestDataTranfer(){
        byte[] returnData={UPLOAD_MODE_ACTION_TAG,UPLOAD_MODE_ACTION_LEN,UPLOAD_MODE_ACTION_NEWEST_TYPE_TRANSFER};
        return returnData;
    }

    protected static byte[] actionRequestSizeAndDataTimeOfTransferedFile () {
        byte[] returnData={UPLOAD_MODE_REQUEST_SIZE_AND_DATE_TIME,UPLOAD_MODE_REQUEST_SIZE_AND_DATE_TIME_LEN,UPLOAD_MODE_REQUEST_SIZE_AND_DATE_TIME_DATA};
        return returnData;
    }
    // File name digits are sent as raw values ('0' subtracted)
    protected static byte[] selectFileName(String fileName){
        // The name must be at most 5 bytes, or the copy throws IndexOutOfBoundsException. For
        // example, "00012" gives the payload 0,0,0,1,2, while slots a shorter name leaves empty
        // start at 0 and end as 0xD0 after the subtraction.
        byte[] selectFileName=new byte[7];
        selectFileName[0]=UPLOAD_MODE_SELECT_FILE_TAG;
        selectFileName[1]=UPLOAD_MODE_SELECT_FILE_LEN;
        System.arraycopy(fileName.getBytes(), 0, selectFileName, 2, fileName.getBytes().length);
        for(int i=2;i<selectFileName.length;i++){
            selectFileName[i]-='0';
        }
        return selectFileName;
    }

    protected static byte[] stopTransferFile(){
        byte[] returnData={CONTROL_PACKET_STOP_TRANSFER_TAG,CONTROL_PACKET_STOP_TRANSFER_LEN,CONTROL_PACKET_STOP_TRANSFER_TYPE_NA};
        return returnData;
    }

    protected static byte[] resetPacket() {
        byte[] returnData={CONTROL_PACKET_RESET_TAG,CONTROL_PACKET_RESET_LEN,CONTROL_PACKET_RESET_TYPE_NA};
        return returnData;
    }

    protected static byte[] syncDateTime(int seconds) {

        // The hex digits of seconds are padded on the right with zeros to eight, and only lengths
        // 2, 4, 6 and 8 are handled. An odd digit count such as 0x12345 keeps "00000000". For
        // example, 0x1234 becomes "12340000", which gives the bytes 0x12, 0x34, 0x00, 0x00.
        String date="00000000";
        if(Integer.toHexString(seconds).length()==2){
            date=Integer.toHexString(seconds)+"000000";
        }else if(Integer.toHexString(seconds).length()==4){
            date=Integer.toHexString(seconds)+"0000";
        }else if(Integer.toHexString(seconds).length()==6){
            date=Integer.toHexString(seconds)+"00";
        }else if(Integer.toHexString(seconds).length()==8){
            date=Integer.toHexString(seconds);
        }
        // Each two-digit slice becomes one byte, first slice first, giving six bytes in all; a
        // negative seconds value has eight hex digits and is sent as its 32-bit pattern.
        byte[] returnData={CONTROL_PACKET_SYNC_DATE_TAG,CONTROL_PACKET_SYNC_DATE_LEN, hexStringToBytes(date.substring(0,2))[0],hexStringToBytes(date.substring(2,4))[0],hexStringToBytes(date.substring(4,6))[0],hexStringToBytes(date.substring(6,8))[0]};
        return returnData;
    }

    /**
     * Returns null for null or empty input and ignores a trailing odd character. Upper-casing
     * first lets the lowercase digits from Integer.toHexString match the table in charToByte, so
     * "3c" becomes 0x3C = 60.
     */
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
        // indexOf gives the digit value 0-15 for an upper-case hex character.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    protected static byte[] querySNnumberPacket(){
        byte[] returnData={QUERY_SN_NUMBER_TAG,QUERY_SN_NUMBER_LEN,ASK_QUERY_SN_NUMBERE_DATA};
        return returnData;
    }
    protected static byte[] queryPageCodePacket(){
        byte[] returnData={QUERY_PAGE_CODE_TAG,QUERY_PAGE_CODE_LEN,QUERY_PAGE_CODE_DATA};
        return returnData;
    }
    protected static byte[] queryBLEFWVersion(){
        byte[] returnData={CONTROL_PACKET_QUERY_FW_VER_TAG,CONTROL_PACKET_QUERY_FW_VER_LEN,CONTROL_PACKET_QUERY_FW_VER_TYPE_BLE};
        return returnData;
    }
    protected static byte[] queryMCUFWVersion(){
        byte[] returnData={CONTROL_PACKET_QUERY_FW_VER_TAG,CONTROL_PACKET_QUERY_FW_VER_LEN,CONTROL_PACKET_QUERY_FW_VER_TYPE_MCU};
        return returnData;
    }

    /**
     * Shares its tag with syncDateTime but sends the ask length and data byte instead of four
     * clock bytes.
     */
    protected static byte[] queryDeviceTime(){
        byte[] returnData={CONTROL_PACKET_SYNC_DATE_TAG,CONTROL_PACKET_SYNC_DATE_ASK_LEN,CONTROL_PACKET_SYNC_DATE_ASK_DATA};
        return returnData;
    }
    protected static byte[] queryBothFWVersion(){
        byte[] returnData={CONTROL_PACKET_QUERY_FW_VER_TAG,CONTROL_PACKET_QUERY_FW_VER_LEN,CONTROL_PACKET_QUERY_FW_VER_TYPE_BOTH};
        return returnData;
    }
    protected static byte[] firmwareFileStart(){
        byte[] returnData={FW_UPDATE_PACKET_TAG,FW_UPDATE_PACKET_LEN,FW_UPDATE_PACKET_TYPE_START};
        return returnData;
    }
    /**
     * The start and end markers share a tag and length and differ only in the type byte.
     */
    protected static byte[] firmwareFileEnd(){
        byte[] returnData={FW_UPDATE_PACKET_TAG,FW_UPDATE_PACKET_LEN,FW_UPDATE_PACKET_TYPE_END};
        return returnData;
    }
    protected static byte[] setCRCPacket(byte[] CRC){
        // Writes CRC[3] first, down to CRC[0], reversing the first four bytes; the array needs at
        // least four entries.
        byte[] returnData={FW_UPDATE_CRC_TAG,FW_UPDATE_CRC_LEN,CRC[3],CRC[2],CRC[1],CRC[0]};
        return returnData;
    }

    protected static byte[] getBatteryChargingStatus(){
        byte[] returnData={CONTROL_QUERY_BATTERY_CHARGING_STATUS_TAG,CONTROL_QUERY_BATTERY_CHARGING_STATUS_LEN,CONTROL_QUERY_BATTERY_CHARGING_STATUS_DATA};
        return returnData;
    }
    protected static byte[] transferFileComplete(){
        byte[] returnData={UPLOAD_MODE_TRANSFER_RESULT_TAG,UPLOAD_MODE_TRANSFER_RESULT_LEN,UPLOAD_MODE_TRANSFER_RESULT_SUCCESS};
        return returnData;
    }
    protected static byte[] transferFileFail(){
        byte[] returnData={UPLOAD_MODE_TRANSFER_RESULT_TAG,UPLOAD_MODE_TRANSFER_RESULT_LEN,UPLOAD_MODE_TRANSFER_RESULT_FAIL};
        return returnData;
    }

    protected static ArrayList<byte[]> setDeviceNamePacket(String DeviceName){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        // Prints the name, and on success the packet in hex, to standard output.
        System.out.println(DeviceName);
        // getBytes uses the platform default charset, so the 14 limit counts encoded bytes, not
        // characters. A name of 1 to 14 bytes gives a list with one packet whose second byte is
        // that length; anything else gives an empty list.
        byte[] DeviceNamebyte=DeviceName.getBytes();
        if(DeviceNamebyte.length <= 14 && DeviceNamebyte.length != 0) {

            byte[] returnData1 = new byte[2 + DeviceNamebyte.length];
            returnData1[0] = CONTROL_SET_DEVICE_NAME_TAG;
            returnData1[1] = (byte) (DeviceNamebyte.length);
            System.arraycopy(DeviceNamebyte, 0, returnData1, 2, DeviceNamebyte.length);
            arrayByte.add(returnData1);
            System.out.println(toHexadecimal(returnData1));
            return arrayByte;
        }else{
            return arrayByte;
        }
    }

    /**
     * Gives two lowercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0aff".
     */
    private static String toHexadecimal(byte[] digest){

        String hash = "";
        for(byte aux : digest) {
            int b = aux & 0xff;
            if (Integer.toHexString(b).length() == 1) hash += "0";
            hash += Integer.toHexString(b);
        }
        return hash;

    }
    protected static  ArrayList<byte[]> setFileEncryptionPacket(String key){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        byte[] keyBytes=key.getBytes();
        if(keyBytes.length <= 8 && keyBytes.length != 0) {
            key+="\n";
            keyBytes=key.getBytes();
            // After the newline is added, keyBytes.length/8 sets the packet count. A 7-byte key
            // plus the newline fills exactly one 8-byte chunk. An 8-byte key becomes 9 bytes and
            // gives one packet holding the key without the newline. A key under 7 bytes gives no
            // packet.
            for(int i=0;i<keyBytes.length/8;i++){
                byte[] returnData1 = new byte[8+3];
                returnData1[0] = SET_FILE_ENCRYPTION_TAG;
                returnData1[1] = SET_FILE_ENCRYPTION_LEN;
                returnData1[2] = SET_FILE_ENCRYPTION_OPEN;
                System.arraycopy(keyBytes,8*i, returnData1, 3, 8);
                arrayByte.add(returnData1);
            }
            return arrayByte;
        }else{
            return arrayByte;
        }
    }
    protected static  ArrayList<byte[]> removeFileEncryptionPacket(String key){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        byte[] keyBytes=key.getBytes();
        if(keyBytes.length <= 8 && keyBytes.length != 0) {
            key+="\n";
            keyBytes=key.getBytes();
            for(int i=0;i<keyBytes.length/8;i++){
                byte[] returnData1 = new byte[8+3];
                returnData1[0] = SET_FILE_ENCRYPTION_TAG;
                returnData1[1] = SET_FILE_ENCRYPTION_LEN;
                // Only this third byte differs from setFileEncryptionPacket; the key check and
                // chunking are the same.
                returnData1[2] = SET_FILE_ENCRYPTION_CLOSE;
                System.arraycopy(keyBytes,8*i, returnData1, 3, 8);
                arrayByte.add(returnData1);
            }
            return arrayByte;
        }else{
            return arrayByte;
        }
    }
    /**
     * Uses the verify tag, length and command with the same chunking, so only keys of 7 or 8 bytes
     * produce a packet.
     */
    protected static  ArrayList<byte[]> verifyFileEncryptionPacket(String key){
        ArrayList<byte[]> arrayByte = new ArrayList<byte[]>();
        byte[] keyBytes=key.getBytes();
        if(keyBytes.length <= 8 && keyBytes.length != 0) {
            key+="\n";
            keyBytes=key.getBytes();
            for(int i=0;i<keyBytes.length/8;i++){
                byte[] returnData1 = new byte[8+3];
                returnData1[0] = VERIFY_FILE_ENCRYPTION_TAG;
                returnData1[1] = VERIFY_FILE_ENCRYPTION_LEN;
                returnData1[2] = VERIFY_FILE_ENCRYPTION_COMMAND;
                System.arraycopy(keyBytes,8*i, returnData1, 3, 8);
                arrayByte.add(returnData1);
            }
            return arrayByte;
        }else{
            return arrayByte;
        }
    }
    /**
     * Unlike most builders this is an instance method, so it needs a DigitalNoteBLEPacket object
     * to call.
     */
    protected byte[] getDeviceNameCommand(){
        byte[] returnData={CONTROL_GET_DEVICE_NAME_TAG,CONTROL_GET_DEVICE_NAME_LEN,CONTROL_GET_DEVICE_NAME_DATA};
        return returnData;
    }
    /**
     * Returns the same bytes as getBatteryChargingStatus.
     */
    protected byte[] getBatteryState(){
        byte[] returnData={CONTROL_QUERY_BATTERY_CHARGING_STATUS_TAG,CONTROL_QUERY_BATTERY_CHARGING_STATUS_LEN,CONTROL_QUERY_BATTERY_CHARGING_STATUS_DATA};
        return returnData;
    }

    public static byte[] queryDeviceID()
    {
        byte[] returnData={CONTROL_QUERY_DEVICE_ID_TAG,CONTROL_QUERY_DEVICE_ID_LEN,CONTROL_QUERY_DEVICE_ID_DATA};
        return returnData;
    }

    protected static byte[] resetUserInfoPacket() {
        byte[] returnData={RESET_USER_INFO_TAG,RESET_USER_INFO_LEN,RESET_USER_INFO_DATA};
        return returnData;
    }
    protected static byte[] resetHardwarePacket() {
        byte[] returnData={RESET_TAG,RESET_LEN,RESET_HARDWARE_DATA};
        return returnData;
    }
    protected static byte[] resetFactoryPacket() {
        byte[] returnData={RESET_TAG,RESET_LEN,RESET_FACTORY_DATA};
        return returnData;
    }
    protected static byte[] enableUsbFunction() {
        byte[] returnData={USB_FUNCTION_TAG,USB_FUNCTION_LEN,USB_FUNCTION_ENABLE};
        return returnData;
    }
    protected static byte[] queryUsbFunction() {
        byte[] returnData={USB_FUNCTION_TAG,USB_FUNCTION_LEN,USB_FUNCTION_QUERY};
        return returnData;
    }
    protected static byte[] queryProductDeviceTypePacket() {
        byte[] returnData={QUERY_PRODUCT_DEVICE_TYPE_TAG,QUERY_PRODUCT_DEVICE_TYPE_LEN,QUERY_PRODUCT_DEVICE_TYPE_SIZE};
        return returnData;
    }
    protected static byte[] setAutoSleepTimePacket(int sleepTime) {
        // Two header bytes followed by the value in little-endian order, six bytes in all; 300
        // gives 2C 01 00 00 after the header.
        byte[] returnData={SET_AUTO_SLEEP_TIME_TAG,SET_AUTO_SLEEP_TIME_LEN};
        return byteMerger(returnData, intToBytes(sleepTime));
    }
    protected static byte[] queryAutoSleepTimePacket() {
        byte[] returnData={QUERY_AUTO_SLEEP_TIME_RESULT_TAG,QUERY_AUTO_SLEEP_TIME_RESULT_LEN,QUERY_AUTO_SLEEP_TIME_RESULT_SIZE};
        return returnData;
    }
    protected static byte[] queryStoragePacket() {
        byte[] returnData={(byte) 0x98,(byte) 0x01,(byte) 0x00};
        return returnData;
    }
    protected static byte[] setUserAppIDPacket(int UserAppID) {
        // Uses the same layout as the sleep-time packet: tag, length, then four little-endian
        // bytes of the ID.
        byte[] returnData={SET_USER_APP_ID_TAG,SET_USER_APP_ID_LEN};
        return byteMerger(returnData, intToBytes(UserAppID));
    }
    protected static byte[] queryUserAppIDPacket() {
        byte[] returnData={QUERY_USER_APP_ID_TAG,QUERY_USER_APP_ID_LEN,QUERY_USER_APP_ID_SIZE};
        return returnData;
    }

    // Little-endian encoding
    public static byte[] intToBytes(int value) {
        // For example, 0x12345678 gives 78 56 34 12; masking with 0xFF keeps one byte from each
        // shift, and a negative value keeps its two's-complement bytes.
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }
    /**
     * Copies bt1 and then bt2 into a new array of their combined length, leaving both inputs
     * unchanged.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
}
