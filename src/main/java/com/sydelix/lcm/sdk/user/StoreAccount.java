/*
 * Mutable holder for a user's store-side identity: advertising ID, store type, store user ID and
 * device token, each read and written through its own accessor. There is no validation, so any
 * field may be null, and toString prints all four, with null fields shown as null.
 */
package com.sydelix.lcm.sdk.user;

/**
 * StoreAccount information.
 */
public class StoreAccount {
    private String advertisingId;//advertising ID
    private String storeType;
    private String storeUserId;
    private String deviceToken;

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getStoreType() { return storeType; }

    public void setStoreType(String storeType) { this.storeType = storeType; }

    public String getStoreUserId() {
        return storeUserId;
    }

    public void setStoreUserId(String storeUserId) {
        this.storeUserId = storeUserId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public String toString() {
        return "{advertisingId:" + advertisingId
                + ", storeType:" + storeType
                + ", storeUserId:" + storeUserId
                + ", deviceToken:" + deviceToken + "}";
    }
}
