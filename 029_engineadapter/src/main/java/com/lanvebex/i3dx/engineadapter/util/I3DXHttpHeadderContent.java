/*
 * Gathers the HTTP header names, the keys used inside the X-3DX information headers, small enum
 * value sets and numeric request-type codes as static fields, so every layer of the protocol stack
 * reads the same strings instead of repeating literals.
 */
package com.lanvebex.i3dx.engineadapter.util;

/**
 * Common naming across HTTP headders to that values can be shared across the 
 * implementation of the different layers of the protocol stack
 */
public class I3DXHttpHeadderContent {

    /**
     * The constants are spelled exactly as their values; enum name() returns these spellings with
     * case kept, so renaming one changes the resulting string.
     */
    public enum I3DXCompressionType {
        gzip,
        catianozip,
        SIDL
    }

    public enum I3DXConnectionType {
        keepalive
    }

    public enum I3DXResponseContentType {
        none,
        multipart
    }

    public static String REQ_HEADER_NAME_Accept = "Accept";
    public static String REQ_HEADER_NAME_UserAgent = "User-Agent";
    public static String REQ_HEADER_NAME_AcceptEncoding = "Accept-Encoding";
    /**
     * Request and response sides each keep their own Content-Encoding constant, though both hold
     * the same header name, so either can be used when matching.
     */
    public static String REQ_HEADER_NAME_ContentEncoding = "Content-Encoding";
    public static String REQ_HEADER_NAME_CATIAInformation = "X-3DX-Client-Information";
    public static String REQ_HEADER_NAME_CATIAVerbose = "X-3DX-Verbose";
    public static String REQ_HEADER_NAME_CATIAConnection = "X-3DX-Connection";
    public static String REQ_HEADER_NAME_CATIAConnection_Info = "X-3DX-Connection-Info";
    public static String REQ_HEADER_NAME_CATIARequestInformation = "X-3DX-Request-Information";
    public static String REQ_HEADER_NAME_ODTName = "OdtName";
    public static String REQ_HEADER_NAME_ClientStack = "ClientStack";
    public static String RES_HEADER_ContentEncoding = "Content-Encoding";
    public static String RES_HEADER_ERROR = "X-XMQL-error";
    public static String RES_HEADER_ContentType = "Content-Type";
    public static String RES_HEADER_Connection = "Connection";
    public static String RES_HEADER_RequestID = "X-I3DX-RequestID";
    /**
     * Short field keys grouped by prefix with the information header constants above them.
     */
    public static String CATIAInformation_pid = "pid";
    public static String CATIAInformation_tid = "tid";
    public static String CATIAInformation_ip = "ip";
    public static String CATIAInformation_mac = "mac";
    public static String CATIAInformation_hostname = "host";
    public static String CATIARequestInformation_requestname = "classname";
    public static String CATIARequestInformation_requestid = "requestid";
    public static String CATIARequestInformation_classnameid = "classnameId";

    /**
     * Only codes 1 and 2 have a label field; code 0 marks an ordinary request that is neither ping
     * nor cancel.
     */
    public static int REQUEST_TYPE_CANCEL_SERVICE = 2;
    public static String REQUEST_TYPE_CANCEL_SERVICE_LABEL = "cancel";
    public static int REQUEST_TYPE_PING_SERVICE = 1;
    public static String REQUEST_TYPE_PING_SERVICE_LABEL = "ping";
    public static int REQUEST_TYPE_NOT_SERVICE = 0;
}
