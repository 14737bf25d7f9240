package com.bixolon.commonlib;

/**
 * Fields of an interface are implicitly public, static and final, so implementing classes can use
 * these names unqualified.
 */
public interface BXLCommonConst {

    /**
     * Library version
     */
    public final static String COMMON_LIB_VERSION = "V1.4.3";

    /**
     * Port Type
     */
    public final static int _PORT_BLUETOOTH     = 0;
    /**
     * Port types run 0 to 6, and each value must stay distinct to be told apart.
     */
    public final static int _PORT_NETWORK       = 1;
    public final static int _PORT_USB           = 2;
    public final static int _PORT_BLUETOOTH_LE  = 3;
    public final static int _PORT_WIFI_DIRECT   = 4;
    public final static int _PORT_ETHERNET      = 5;
    public final static int _PORT_WIFI          = 6;

    /**
     * Result code
     */
    public final static int _BXL_RC_FAIL                    = -1;   // common
    public final static int _BXL_RC_SUCCESS                 = 0;    // common

    public final static int _BXL_RC_DEVICE_ALREADY_CONNECTED    = 1;
    public final static int _BXL_RC_FAIL_WRITE_PORT             = 50;
    public final static int _BXL_RC_FAIL_READ_PORT              = 100;
    public final static int _BXL_RC_USB_NOT_AVAILABLE           = 202;
    /**
     * Codes are compared by exact value and do not form ranges per kind: connection loss is 4,
     * sitting below the write and read port codes 50 and 100.
     */
    public final static int _BXL_RC_DEVICE_CONNECTION_LOSS      = 4;

    public final static int _BXL_RC_DEVICE_CONNECTION_FAIL      = 1000;   // Result code for connection fail.
    public final static int _BXL_RC_CONNECTION_TIMEOUT          = 1011;   // connection timeout
    public final static int _BXL_RC_INVALID_PARAMETER           = 1004;   // invalid parameter
    public final static int _BXL_RC_DEVICE_NOT_CONNECTED        = 1006;   // device is not connected
    public final static int _BXL_RC_NOT_SUPPORTED               = 1007;   // device is not supported function

    public final static int _BXL_RC_BT_NOT_AVAILABLE            = 1021;   // bluetooth is not supported in this device
    public final static int _BXL_RC_BT_NOT_ENABLED              = 1022;   // bluetooth is not enabled

    public final static int _BXL_RC_SOCKET_ERROR                = 2000;

    /**
     * Connection Status
     */
    public final static int _CONNECTION_STATE_NONE              = 0;    // Not connected.
    public final static int _CONNECTION_STATE_CONNECTING        = 1;    // Currently attempting to connect.
    public final static int _CONNECTION_STATE_CONNECTED         = 2;    // Connected.

    /**
     * Log Level
     */
    public final static int _LOG_LEVEL_HIGH                     = 3;
    /**
     * A larger number means a higher level, from LOW 1 to HIGH 3.
     */
    public final static int _LOG_LEVEL_MIDDLE                   = 2;
    public final static int _LOG_LEVEL_LOW                      = 1;
}
