package com.sydelix.lcm.store.googleplay;

/**
 * Receives the Google Play store account. StoreProvider reaches it by name through StoreClassMap
 * and forwards it to StoreProvider.OnGetStoreAccount.
 */
public interface OnGetStoreAccount {
    /** Called with the store user id, the push device token and the advertising id. */
    void onSuccess(String storeUserId, String deviceToken, String advertisingId);

    /** Called with one of GooglePlayStoreProvider.ErrorCode and a description. */
    void onError(int errorCode, String error);
}
