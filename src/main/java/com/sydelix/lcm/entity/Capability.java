/*
 * Collects the device and app facts for a session request through setters. toJson is the only way
 * to read them back out. Gson reads the private fields directly, so renaming a field changes the
 * JSON key the server receives.
 */
package com.sydelix.lcm.entity;

import com.google.gson.GsonBuilder;
import com.sydelix.lcm.exception.LCMException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app and device facts sent with every createSession. Each field becomes a key of the same
 * name in toJson(); unset values are sent as null.
 */
public class Capability {

    private String productId;
    private String bundleId;
    private String signatureSHA1;
    private String apiProvider;
    private String storeType;
    private String googleClientId;
    private String advertisingId;
    private String androidId;
    private String deviceToken;
    private String appVersion;
    private String sdkVersion;
    /**
     * A primitive is never null, so an unset sandbox or stage goes out as false, not null.
     */
    private boolean sandbox;
    private boolean stage;
    private String manufacturer;
    private String deviceName;
    private String osVersion;
    private String locale;
    private String carrier;
    private String networkType;
    /**
     * An unset width or height goes out as 0.
     */
    private int deviceWidth;
    private int deviceHeight;
    private String timeZoneName;
    /**
     * Gson writes this long as a plain JSON number.
     */
    private long timeZoneOffset;
    private String idfa;
    private String imei;
    private String imsi;
    private String mac;
    private String region;
    private String affcode;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setSignatureSHA1(String signatureSHA1) {
        this.signatureSHA1 = signatureSHA1;
    }

    public void setApiProvider(String apiProvider) {
        this.apiProvider = apiProvider;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setStage(boolean stage) {
        this.stage = stage;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    public void setTimeZoneOffset(long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAffcode(String affcode) {
        this.affcode = affcode;
    }

    public JSONObject toJson() throws LCMException {
        try {
            // Gson writes the object to a string, and JSONObject parses that string back. The
            // result is a separate object, so later setter calls do not change it. For example,
            // with only productId set to "p1", the result has productId "p1", bundleId null,
            // sandbox false and deviceWidth 0.
            return new JSONObject(new GsonBuilder().serializeNulls().create().toJson(this));
        } catch (JSONException e) {
            // A parse failure becomes the SDK's checked LCMException, so callers handle one
            // exception type.
            throw new LCMException("capability to json failed: " + e.getMessage());
        }
    }
}
