/*
 * Holds one announcement: an id, a layout as JSON text, start and end times, and six targeting
 * strings. The constructor sets all of them, and they are read back through getters, with no
 * setters in this class. toString prints every field and adds a formatted copy of each time for
 * logging.
 */
package com.sydelix.lcm.sdk.announcement;

import android.content.Context;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.DateUtil;

public class LCMAnnouncement {

    private static final String TAG = LCMAnnouncement.class.getSimpleName();

    private Context mContext;

    private LCMApplication application;

    private int announcementId;

    /**
     * The layout is stored exactly as passed, with no parsing here, and toString prints it as it
     * is.
     */
    private String layoutJson;

    /**
     * Start and end are raw long values, and toString passes each to DateUtil.parseDate before
     * formatting it, so their unit is whatever parseDate expects.
     */
    private long startTime;

    private long endTime;

    private String targetStoreType;

    private String targetCountry;

    private String targetAffcode;

    private String targetLid;

    private String targetAppVersion;

    private String targetSdkVersion;

    public LCMAnnouncement(Context context, int announcementId, String layoutJson, long startTime,
                           long endTime, String targetStoreType, String targetCountry,
                           String targetAffcode, String targetLid, String targetAppVersion,
                           String targetSdkVersion) {

        mContext = context;
        // The cast needs the app's Application class to be LCMApplication, and any other class
        // makes this constructor throw ClassCastException.
        application = (LCMApplication) context.getApplicationContext();

        this.announcementId = announcementId;
        this.layoutJson = layoutJson;
        this.startTime = startTime;
        this.endTime = endTime;
        this.targetStoreType = targetStoreType;
        this.targetCountry = targetCountry;
        this.targetAffcode = targetAffcode;
        this.targetLid = targetLid;
        this.targetAppVersion = targetAppVersion;
        this.targetSdkVersion = targetSdkVersion;
    }

    public int getAnnouncementId() {
        return announcementId;
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTargetStoreType() {
        return targetStoreType;
    }

    public String getTargetCountry() {
        return targetCountry;
    }

    public String getTargetAffcode() {
        return targetAffcode;
    }

    public String getTargetLid() {
        return targetLid;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getTargetSdkVersion() {
        return targetSdkVersion;
    }

    @Override
    public String toString() {

        // Both the raw long and its formatted form are printed, so a wrong conversion can be
        // spotted against the original number.
        String startTimeForDisp = DateUtil.date2StringDefault(DateUtil.parseDate(startTime));
        String endTimeForDisp =  DateUtil.date2StringDefault(DateUtil.parseDate(endTime));

        // Values are joined without quotes or escaping, and a null field becomes the text null, so
        // the result looks like JSON but is meant for logs, not for parsing.
        return "{"
                    + "announcementId:" + announcementId
                    + ", layoutJson:" + layoutJson
                    + ", startTime:" + startTime
                    + ", startTimeForDisp:" + startTimeForDisp
                    + ", endTime:" + endTime
                    + ", endTimeForDisp:" + endTimeForDisp
                    + ", targetStoreType:" + targetStoreType
                    + ", targetCountry:" + targetCountry
                    + ", targetAffcode:" + targetAffcode
                    + ", targetLid:" + targetLid
                    + ", targetAppVersion:" + targetAppVersion
                    + ", targetSdkVersion:" + targetSdkVersion
                    + "}";
    }

}
