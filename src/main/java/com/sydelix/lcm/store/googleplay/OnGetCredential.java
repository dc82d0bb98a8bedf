package com.sydelix.lcm.store.googleplay;

/**
 * This is a separate type from StoreProvider.OnGetCredential with the same methods; neither can
 * stand in for the other.
 */
public interface OnGetCredential {
    /** Called when user credential token retrieve successfully */
    void onGetToken(String token);

    /**
     * Called when user token retrieve failed or user canceled
     *
     * @param errorCode The error code of failed or canceled
     * @param error     The String description of error or cancel cause
     */
    void onError(int errorCode, String error);

}
