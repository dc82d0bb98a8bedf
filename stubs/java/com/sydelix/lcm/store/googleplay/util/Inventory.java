/*
 * Stand-in for the in-app billing helper's Inventory: the queried items and the purchases owned.
 */
package com.sydelix.lcm.store.googleplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshots the stub's owned purchases; the real helper fills it from Play queries.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory(Map<String, Purchase> owned) {
        mPurchaseMap.putAll(owned);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
