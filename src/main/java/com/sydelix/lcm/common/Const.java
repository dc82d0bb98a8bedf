/*
 * Shared constants: a date pattern for server response dates, region codes, separator strings,
 * HTTP timeouts and the OK status, and key strings used elsewhere.
 */
package com.sydelix.lcm.common;

public class Const {

    // http server response data is gsondate.
    public static final String GSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    
    public static final String ONE_TIME_CODE = "oneTimeCode";

    // Region
    public static final String REGION_NA = "NA";
    public static final String REGION_AP = "AP";
    public static final String REGION_CN = "CN";
    
    // Common const
    public static final String COLON = ":";
    public static final String HYPHEN = "-";
    public static final String SPACE = " ";
    
    // HTTP
    public static final int CONNECTION_TIMEOUT_MS = 30 * 1000;
    public static final int SO_TIMEOUT_MS = 30 * 1000;
    public static final int HTTP_STATUS_OK = 200;
    
    public static final String PUSH_MESSAGE_TYPE_GCM = "google";
    
    // LCM
    public static final String LCM_ERROR_MESSAGE = "message";
    
}
