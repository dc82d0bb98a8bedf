/*
 * Fixed lookup table that maps store keys to store provider class names. For each of three
 * callback kinds (credential, account, purchase) it also maps the callback interface name and that
 * interface's success and error method names. A full key is a store key followed by one of the
 * suffix constants. For example, "LCM_A_TW" + STORE_ACCOUNT_CALLBACK gives
 * "LCM_A_TWStoreAccountCallback", which maps to an interface name, and "LCM_A_TW" +
 * STORE_ACCOUNT_CALLBACK_SUCCESS maps to "onSuccess". Both store keys register the same method
 * names, so only the class names differ between them.
 */
package com.sydelix.lcm.store;

import java.util.HashMap;

public class StoreClassMap extends HashMap<String, String> {
	/**
	 * Names a method as a string; it is not used as a key in this map.
	 */
	public static final String METHOD_GETINSTANCE = "getInstance";
	public static final String STORE_CREDENTIAL_CALLBACK = "StoreCredentialCallback";
	public static final String STORE_CREDENTIAL_CALLBACK_SUCCESS = "StoreCredentialCallbackSuccess";
	public static final String STORE_CREDENTIAL_CALLBACK_ERROR = "StoreCredentialCallbackError";

	public static final String STORE_ACCOUNT_CALLBACK = "StoreAccountCallback";
	public static final String STORE_ACCOUNT_CALLBACK_SUCCESS = "StoreAccountCallbackSuccess";
	public static final String STORE_ACCOUNT_CALLBACK_ERROR = "StoreAccountCallbackError";

	public static final String PURCHASE_CALLBACK = "PurchaseCallback";
	public static final String PURCHASE_CALLBACK_SUCCESS = "PurchaseCallbackSuccess";
	public static final String PURCHASE_CALLBACK_ERROR = "PurchaseCallbackError";

	public StoreClassMap() {
		// Each store key needs ten entries: its class, plus an interface, success and error name
		// for each of three kinds. A missing entry makes that lookup return null.
		put("GOOGLE", "com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider");
		put("GOOGLEStoreCredentialCallback", "com.sydelix.lcm.store.googleplay.OnGetCredential");
                        put("GOOGLEStoreCredentialCallbackSuccess", "onGetToken");
                        put("GOOGLEStoreCredentialCallbackError", "onError");

                        put("GOOGLEStoreAccountCallback", "com.sydelix.lcm.store.googleplay.OnGetStoreAccount");
                        put("GOOGLEStoreAccountCallbackSuccess", "onSuccess");
                        put("GOOGLEStoreAccountCallbackError", "onError");

                        put("GOOGLEPurchaseCallback", "com.sydelix.lcm.store.googleplay.OnPurchase");
                        put("GOOGLEPurchaseCallbackSuccess", "onSuccess");
                        put("GOOGLEPurchaseCallbackError", "onError");

		put("LCM_A_TW", "com.sydelix.lcm.store.dena.DenaStoreProvider");
            put("LCM_A_TWStoreCredentialCallback", "com.sydelix.lcm.store.dena.OnGetCredential");
            put("LCM_A_TWStoreCredentialCallbackSuccess", "onGetToken");
            put("LCM_A_TWStoreCredentialCallbackError", "onError");

            put("LCM_A_TWStoreAccountCallback", "com.sydelix.lcm.store.dena.OnGetStoreAccount");
            put("LCM_A_TWStoreAccountCallbackSuccess", "onSuccess");
            put("LCM_A_TWStoreAccountCallbackError", "onError");

            put("LCM_A_TWPurchaseCallback", "com.sydelix.lcm.store.dena.OnPurchase");
            put("LCM_A_TWPurchaseCallbackSuccess", "onSuccess");
            put("LCM_A_TWPurchaseCallbackError", "onError");
	}
}
