/*
 * Defines byte constants, grouped by name prefix into tag, length and type or data values,
 * together with the UUIDs of Bluetooth LE services, characteristics and descriptors. The class
 * holds only static final fields and no methods, so it keeps no mutable state and needs no call
 * order. Callers read these fields directly. The protected byte fields are visible within this
 * package and to subclasses elsewhere, while the UUID fields are public.
 */
package com.dalnolio.compress;

import java.util.UUID;

/**
 * Code outside this package must extend this class to read the protected byte fields; the UUID
 * fields need no subclass.
 */
public class DigitalNoteInfoBlur1 {

    /**
     * Each byte field has a constant initializer, so Java copies its value into every class that
     * reads it at compile time. After changing a value here, those classes must be recompiled too,
     * or they keep the old byte.
     */
    protected static final byte REAL_TIME_PACKET_TAG = 0x13;
    protected static final byte REAL_TIME_PACKET_LEN1P = 0x22;
    protected static final byte REAL_TIME_PACKET_LEN2P = 0x23;
    protected static final byte REAL_TIME_PACKET_LEN3P = 0x14;

    protected static final byte CONTROL_PACKET_MODE_SWITCH_TAG = 0x54;
    protected static final byte CONTROL_PACKET_MODE_SWITCH_LEN = 0x41;
    protected static final byte CONTROL_PACKET_MODE_SWITCH_TYPE_REAL_TIME = 0x20;
    protected static final byte CONTROL_PACKET_MODE_SWITCH_TYPE_UPLOAD = 0x31;

    /**
     * Java bytes are signed and hold only -128 to 127, so any literal above 0x7F needs the (byte)
     * cast. 0xB4 (180) is stored as 180 - 256 = -76. A byte read from a packet still compares
     * equal to it, because both sides are bytes.
     */
    protected static final byte CONTROL_PACKET_FW_UPDATE_TAG = (byte) 0xB4;
    protected static final byte CONTROL_PACKET_FW_UPDATE_LEN = 0x21;
    protected static final byte CONTROL_PACKET_FW_UPDATE_TYPE_BLE_SoC = 0x10;
    protected static final byte CONTROL_PACKET_FW_UPDATE_TYPE_MCU = 0x51;

    /**
     * Holds the same value, 0x25, as RESET_TAG, so a comparison against either constant accepts
     * the same byte.
     */
    protected static final byte CONTROL_PACKET_FLOW_TAG = 0x25;
    protected static final byte CONTROL_PACKET_FLOW_LEN = 0x02;
    protected static final byte CONTROL_PACKET_FLOW_TYPE_ACK = 0x10;
    protected static final byte CONTROL_PACKET_FLOW_TYPE_NACK = 0x11;

    protected static final byte CONTROL_PACKET_STOP_TRANSFER_TAG = 0x24;
    protected static final byte CONTROL_PACKET_STOP_TRANSFER_LEN = 0x01;
    protected static final byte CONTROL_PACKET_STOP_TRANSFER_TYPE_NA = 0x00;

    protected static final byte CONTROL_PACKET_RESET_TAG = (byte) 0xB5;
    protected static final byte CONTROL_PACKET_RESET_LEN = 0x01;
    protected static final byte CONTROL_PACKET_RESET_TYPE_NA = 0x00;

    protected static final byte CONTROL_PACKET_SYNC_DATE_TAG = 0x26;
    protected static final byte CONTROL_PACKET_SYNC_DATE_LEN = 0x04;
    /**
     * Together with CONTROL_PACKET_SYNC_DATE_LEN, this gives the single tag 0x26 two length
     * values, 0x04 and 0x01.
     */
    protected static final byte CONTROL_PACKET_SYNC_DATE_ASK_LEN = 0x01;
    protected static final byte CONTROL_PACKET_SYNC_DATE_ASK_DATA = 0x00;

    protected static final byte CONTROL_PACKET_QUERY_DATE_TAG = 0x2D;
    protected static final byte CONTROL_PACKET_QUERY_DATE_LEN = 0x04;

    protected static final byte CONTROL_PACKET_QUERY_FW_VER_TAG = 0x27;
    protected static final byte CONTROL_PACKET_QUERY_FW_VER_LEN = 0x01;
    protected static final byte CONTROL_PACKET_QUERY_FW_VER_TYPE_BLE = 0x00;
    protected static final byte CONTROL_PACKET_QUERY_FW_VER_TYPE_MCU = 0x01;
    protected static final byte CONTROL_PACKET_QUERY_FW_VER_TYPE_BOTH = 0x02;

    protected static final byte CONTROL_PACKET_NEW_FW_VER_TAG = 0x28;
    protected static final byte CONTROL_PACKET_NEW_FW_VER_LEN = 0x08;
    protected static final byte CONTROL_PACKET_NEW_FW_VER_TYPE_BLE = 0x00;
    protected static final byte CONTROL_PACKET_NEW_FW_VER_TYPE_MCU = 0x01;

    protected static final byte CONTROL_QUERY_BATTERY_CHARGING_STATUS_TAG = 0x29;
    protected static final byte CONTROL_QUERY_BATTERY_CHARGING_STATUS_LEN = 0x01;
    protected static final byte CONTROL_QUERY_BATTERY_CHARGING_STATUS_DATA = 0x00;
    /**
     * Its value 0x2A is one more than CONTROL_QUERY_BATTERY_CHARGING_STATUS_TAG (0x29).
     */
    protected static final byte CONTROL_BATTERY_CHARGING_STATUS_TAG = 0x2A;
    protected static final byte CONTROL_BATTERY_CHARGING_STATUS_LEN = 0x02;


    /**
     * Neither the set-name tag nor its neighbour 0x2C has a length constant for a set-name payload
     * here; only the get-name request has LEN and DATA values.
     */
    protected static final byte CONTROL_SET_DEVICE_NAME_TAG = 0x2B;
    protected static final byte CONTROL_GET_DEVICE_NAME_TAG = 0x2C;
    protected static final byte CONTROL_GET_DEVICE_NAME_LEN = 0x01;
    protected static final byte CONTROL_GET_DEVICE_NAME_DATA = 0x00;

    /**
     * 0xBE is stored as -66. This is the same byte as UPLOAD_MODE_FILE_TRANSFER_FLAG_START and
     * FW_UPDATE_PACKET_TYPE_START.
     */
    protected static final byte CONTROL_QUERY_DEVICE_ID_TAG = (byte) 0xBE;
    protected static final byte CONTROL_QUERY_DEVICE_ID_LEN = 0x01;
    protected static final byte CONTROL_QUERY_DEVICE_ID_DATA = 0x00;
    /**
     * One above the query tag: 0xBF versus 0xBE, stored as -65 versus -66.
     */
    protected static final byte CONTROL_QUERY_DEVICE_ID_RESP_TAG = (byte) 0xBF;
    protected static final byte CONTROL_QUERY_DEVICE_ID_RESP_LEN = 0x08;


    protected static final byte UPLOAD_MODE_REQ_FILE_LIST_TAG = 0x31;
    protected static final byte UPLOAD_MODE_REQ_FILE_LIST_LEN = 0x01;
    protected static final byte UPLOAD_MODE_REQ_FILE_LIST_TYPE_NA = 0x00;

    protected static final byte UPLOAD_MODE_FILE_LIST_CNT_TAG = 0x32;
    protected static final byte UPLOAD_MODE_FILE_LIST_CNT_LEN = 0x02;

    protected static final byte UPLOAD_MODE_APP_READY_TAG = 0x33;
    protected static final byte UPLOAD_MODE_APP_READY_LEN = 0x01;
    protected static final byte UPLOAD_MODE_APP_READY_TYPE_READY = 0x00;
    protected static final byte UPLOAD_MODE_APP_READY_TYPE_NOT_READY = 0x01;

    /**
     * 0xC4 needs the cast and is stored as -60; its length value 0x05 matches
     * UPLOAD_MODE_SELECT_FILE_LEN.
     */
    protected static final byte UPLOAD_MODE_LIST_FILE_NAME_TAG = (byte) 0xC4;
    protected static final byte UPLOAD_MODE_LIST_FILE_NAME_LEN = 0x05;

    protected static final byte UPLOAD_MODE_ACTION_TAG = 0x34;
    protected static final byte UPLOAD_MODE_ACTION_LEN = 0x01;
    protected static final byte UPLOAD_MODE_ACTION_TYPE_TRANSFER = 0x00;
    protected static final byte UPLOAD_MODE_ACTION_NEWEST_TYPE_TRANSFER = 0x01;

    protected static final byte UPLOAD_MODE_REQUEST_SIZE_AND_DATE_TIME = 0x35;
    protected static final byte UPLOAD_MODE_REQUEST_SIZE_AND_DATE_TIME_LEN = 0x01;
    protected static final byte UPLOAD_MODE_REQUEST_SIZE_AND_DATE_TIME_DATA = 0x00;

    protected static final byte UPLOAD_MODE_SELECT_FILE_TAG = (byte) 0xC6;
    protected static final byte UPLOAD_MODE_SELECT_FILE_LEN = 0x05;

    protected static final byte UPLOAD_MODE_FILE_NAME_SIZE_TAG = 0x36;
    protected static final byte UPLOAD_MODE_FILE_NAME_SIZE_LEN = 0x08;

    protected static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_TAG = 0x37;
    protected static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_LEN = 0x01;
    /**
     * START 0xBE is stored as -66 and END 0xED as -19. The firmware-update flags below reuse these
     * exact two bytes.
     */
    protected static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_START = (byte) 0xBE;
    protected static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_END = (byte) 0xED;

    protected static final byte UPLOAD_MODE_CRC_TAG = 0x38;
    protected static final byte UPLOAD_MODE_CRC_LEN = 0x04;

    protected static final byte UPLOAD_MODE_TRANSFER_RESULT_TAG = 0x39;
    protected static final byte UPLOAD_MODE_TRANSFER_RESULT_LEN = 0x01;
    protected static final byte UPLOAD_MODE_TRANSFER_RESULT_SUCCESS = 0x00;
    protected static final byte UPLOAD_MODE_TRANSFER_RESULT_FAIL = 0x01;

    protected static final byte UPLOAD_MODE_NOTIFY_FILE_TAG = (byte) 0xCB;
    protected static final byte UPLOAD_MODE_NOTIFY_FILE_LEN = 0x01;
    protected static final byte UPLOAD_MODE_NOTIFY_FILE_DATE_TAG = (byte) 0xCD;
    protected static final byte UPLOAD_MODE_NOTIFY_FILE_DATE_LEN = 0x06;

    /**
     * The firmware-update tags run 0xD1, 0xD2, 0xD3, stored as -47, -46 and -45. Each is above
     * 0x7F and so needs the cast.
     */
    protected static final byte FW_UPDATE_PACKET_TAG = (byte) 0xD1;
    protected static final byte FW_UPDATE_PACKET_LEN = 0x01;
    protected static final byte FW_UPDATE_PACKET_TYPE_START = (byte) 0xBE;
    protected static final byte FW_UPDATE_PACKET_TYPE_END = (byte) 0xED;

    protected static final byte FW_UPDATE_CRC_TAG = (byte) 0xD2;
    protected static final byte FW_UPDATE_CRC_LEN = 0x04;

    protected static final byte FW_UPDATE_RESULT_TAG = (byte) 0xD3;
    protected static final byte FW_UPDATE_RESULT_LEN = 0x01;
    protected static final byte FW_UPDATE_RESULT_TYPE_SUCCESS = 0x00;
    protected static final byte FW_UPDATE_RESULT_TYPE_FAIL = 0x01;

    /**
     * These two bytes have no TAG or LEN partner in this class, unlike most groups.
     */
    protected static final byte BUTTPN_CALLBACK_TYPE_1 = 0x2E;
    protected static final byte BUTTPN_CALLBACK_TYPE_2 = 0x44;

    protected static final byte SET_FILE_ENCRYPTION_TAG = (byte) 0x60;
    protected static final byte SET_FILE_ENCRYPTION_LEN = 0x09;
    protected static final byte SET_FILE_ENCRYPTION_OPEN = 0x01;
    protected static final byte SET_FILE_ENCRYPTION_CLOSE = 0x00;

    protected static final byte QUERY_FILE_ENCRYPTION_TAG = (byte) 0x62;
    protected static final byte QUERY_FILE_ENCRYPTION_LEN = 0x01;
    protected static final byte QUERY_FILE_ENCRYPTION_COMMAND= 0x00;

    protected static final byte VERIFY_FILE_ENCRYPTION_TAG = (byte) 0x64;
    protected static final byte VERIFY_FILE_ENCRYPTION_LEN = 0x09;
    protected static final byte VERIFY_FILE_ENCRYPTION_COMMAND= 0x02;

    /**
     * Each response tag is one more than its request tag: 0x61 follows SET 0x60, 0x63 follows
     * QUERY 0x62, and 0x65 follows VERIFY 0x64. For all three, SUCCESS is 0x01 and FAIL is 0x00.
     */
    protected static final byte SET_FILE_ENCRYPTION_RESPONSE_TAG = (byte) 0x61;
    protected static final byte SET_FILE_ENCRYPTION_RESPONSE_SUCCESS = 0x01;
    protected static final byte SET_FILE_ENCRYPTION_RESPONSE_FAIL = 0x00;

    protected static final byte VERIFY_FILE_ENCRYPTION_RESPONSE_TAG = (byte) 0x65;
    protected static final byte VERIFY_FILE_ENCRYPTION_RESPONSE_SUCCESS = 0x01;
    protected static final byte VERIFY_FILE_ENCRYPTION_RESPONSE_FAIL = 0x00;

    protected static final byte QUERY_FILE_ENCRYPTION_RESPONSE_TAG = (byte) 0x63;
    protected static final byte QUERY_FILE_ENCRYPTION_RESPONSE_SUCCESS = 0x01;
    protected static final byte QUERY_FILE_ENCRYPTION_RESPONSE_FAIL = 0x00;

    protected static final byte RESET_USER_INFO_TAG = (byte) 0xE1;
    protected static final byte RESET_USER_INFO_LEN = 0x01;
    protected static final byte RESET_USER_INFO_DATA= 0x00;

    /**
     * Same byte as CONTROL_PACKET_FLOW_TAG (0x25). Its LEN value of 0x01 differs from that
     * constant's 0x02.
     */
    protected static final byte RESET_TAG = 0x25;
    protected static final byte RESET_LEN = 0x01;
    protected static final byte RESET_HARDWARE_DATA = 0x00;
    protected static final byte RESET_FACTORY_DATA = 0x01;

    protected static final byte QUERY_SN_NUMBER_TAG = (byte) 0x70;
    protected static final byte QUERY_SN_NUMBER_LEN = 0x01;
    protected static final byte ASK_QUERY_SN_NUMBERE_DATA = 0x00;

    /**
     * One above QUERY_SN_NUMBER_TAG (0x70), with no length constant declared for it.
     */
    protected static final byte GET_SN_NUMBER_TAG = (byte) 0x71;

    protected static final byte USB_FUNCTION_TAG = (byte) 0x76;
    protected static final byte USB_FUNCTION_LEN = 0x01;
    protected static final byte USB_FUNCTION_ENABLE= (byte) 0x01;
    /**
     * (byte) 0xFF is stored as -1. Widening it to int gives -1, not 255; masking with & 0xFF
     * restores 255 when the unsigned value is needed.
     */
    protected static final byte USB_FUNCTION_QUERY = (byte) 0xFF;

    /**
     * One above USB_FUNCTION_TAG (0x76). Its enable value 0x01 equals USB_FUNCTION_ENABLE, and its
     * disable value is 0x00.
     */
    protected static final byte USB_STATES_TAG = (byte) 0x77;
    protected static final byte USB_STATES_ENABLE_TAG = (byte) 0x01;
    protected static final byte USB_STATES_DISABLE_TAG = (byte) 0x00;

    /**
     * The UUID fields are built when the class initializes. UUID.fromString throws
     * IllegalArgumentException on a malformed string, which would surface as
     * ExceptionInInitializerError and leave every field of this class unreadable.
     */
    public static final UUID SERVICE_REAL_TIME = UUID.fromString("1b7e1311-2242-41c3-b46e-cf057c562023");
    public static final UUID CHARACTERISTIC_REAL_TIME = UUID.fromString("1b7e1312-2242-41c3-b46e-cf057c562023");
    /**
     * Unlike the other descriptors here, this one is not 00002902 in the standard Bluetooth base
     * UUID.
     */
    public static final UUID DESCRIPTOR_REAL_TIME = UUID.fromString("00002322-2242-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UPLOAD = UUID.fromString("1b7e1321-2132-41c3-b46e-cf057c562023");
    public static final UUID CHARACTERISTIC_UPLOAD_NOTIFY = UUID.fromString("1b7e1322-2132-41c3-b46e-cf057c562023");
    /**
     * 00002902-0000-1000-8000-00805f9b34fb is the standard Bluetooth Client Characteristic
     * Configuration Descriptor, which a client writes to turn on notifications for a
     * characteristic.
     */
    public static final UUID DESCRIPTOR_UPLOAD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Parses from the same string as CHARACTERISTIC_COMMAND_WRITE. UUID.equals compares values, so
     * the two constants are interchangeable in any equality check or map lookup.
     */
    public static final UUID CHARACTERISTIC_UPLOAD_WRITE = UUID.fromString("1b7e8272-2877-41c3-b46e-cf057c562023");

    /**
     * SERVICE_UPLOAD_FILE, CHARACTERISTIC_UPLOAD_FILE_NOTIFY and CHARACTERISTIC_UPLOAD_FILE_WRITE
     * all parse from one identical string, so each of them equals the other two.
     */
    public static final UUID SERVICE_UPLOAD_FILE = UUID.fromString("1b7e2132-2877-41c3-b46e-cf057c562023");
    public static final UUID CHARACTERISTIC_UPLOAD_FILE_NOTIFY = UUID.fromString("1b7e2132-2877-41c3-b46e-cf057c562023");
    public static final UUID DESCRIPTOR_UPLOAD_FILE = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UPLOAD_FILE_WRITE = UUID.fromString("1b7e2132-2877-41c3-b46e-cf057c562023");


    /**
     * Like the upload service above, the command service groups one notify characteristic, its
     * configuration descriptor, and one write characteristic.
     */
    public static final UUID SERVICE_COMMAND = UUID.fromString("1b7e8271-2877-41c3-b46e-cf057c562023");
    public static final UUID CHARACTERISTIC_COMMAND_NOTIFY = UUID.fromString("1b7e8273-2877-41c3-b46e-cf057c562023");
    /**
     * The same standard configuration descriptor UUID as DESCRIPTOR_UPLOAD and
     * DESCRIPTOR_UPLOAD_FILE; all three constants are equal.
     */
    public static final UUID DESCRIPTOR_COMMAND_NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_COMMAND_WRITE = UUID.fromString("1b7e8272-2877-41c3-b46e-cf057c562023");


}
