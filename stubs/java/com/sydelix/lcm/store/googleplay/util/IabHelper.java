/*
 * Stand-in for the in-app billing helper over the Play Store's billing service. There is no Play
 * Store here: setup succeeds, an inventory lists the queried skus and the purchases bought and not
 * yet consumed, and consuming succeeds. The buy screen answers with the billing response that
 * setPurchaseAnswer gave, by default an error: nothing is paid unless a test's own call sets
 * BILLING_RESPONSE_RESULT_OK. Its answer comes back through handleActivityResult, as the screen's
 * activity result would; listeners are called on the main thread.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String TAG = "IabHelper";

    /** The store's purchases bought and not yet consumed, by sku. */
    private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
    private static int sPurchaseAnswer = BILLING_RESPONSE_RESULT_ERROR;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /** Sets the billing response the buy screen gives; for tests only. */
    public static void setPurchaseAnswer(int response) {
        sPurchaseAnswer = response;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void dispose() {
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inv;
        synchronized (sOwned) {
            inv = new Inventory(sOwned);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inv.addSkuDetails(new SkuDetails(sku));
            }
        }
        mHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv));
    }

    /** Opens the buy screen for sku; its answer arrives at handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        final Intent data = new Intent().putExtra(RESPONSE_CODE, sPurchaseAnswer);
        if (sPurchaseAnswer == BILLING_RESPONSE_RESULT_OK) {
            try {
                data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", mContext.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", extraData)
                        .put("purchaseToken", UUID.randomUUID().toString()).toString());
            } catch (JSONException e) {
                Log.e(TAG, "purchase data", e);
            }
        }
        mHandler.post(() -> handleActivityResult(requestCode, Activity.RESULT_OK, data));
    }

    /** Handles the buy screen's result; false when it is not the pending purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        int response = resultCode != Activity.RESULT_OK ? IABHELPER_USER_CANCELLED
                : data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        logDebug("Purchase answer: " + response);
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Missing purchase data reads as "null", which is no JSON object either.
                purchase = new Purchase(String.valueOf(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA)));
                synchronized (sOwned) {
                    sOwned.put(purchase.getSku(), purchase);
                }
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response,
                purchase != null ? "Success" : "Problem purchasing item."), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned;
        synchronized (sOwned) {
            owned = sOwned.remove(purchase.getSku()) != null;
        }
        mHandler.post(() -> listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku())));
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
