package com.sydelix.lcm.store.googleplay;

import org.json.JSONObject;

/**
 * Receives the result of a Google Play purchase. StoreProvider reaches it by name through
 * StoreClassMap and forwards it to StoreProvider.OnPurchase.
 */
public interface OnPurchase {
    /** Called with the consumed purchase: productId, orderId, purchaseToken, payType and so on. */
    void onSuccess(JSONObject result);

    /**
     * Called with one of GooglePlayStoreProvider.ErrorCode; for a failure the message is a JSON
     * object holding payType and errorMsg.
     */
    void onError(int errorCode, String error);
}
