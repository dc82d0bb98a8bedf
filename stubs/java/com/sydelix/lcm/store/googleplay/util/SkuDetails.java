/*
 * Stand-in for the in-app billing helper's SkuDetails: a store item. With no Play Store console
 * behind it, an item is known by its sku alone, which also serves as title and description; it
 * has no price.
 */
package com.sydelix.lcm.store.googleplay.util;

public class SkuDetails {
    private final String mSku;

    public SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return IabHelper.ITEM_TYPE_INAPP;
    }

    public String getPrice() {
        return "";
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return mSku;
    }
}
