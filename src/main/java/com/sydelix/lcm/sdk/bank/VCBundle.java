/*
 * Holds one purchasable bundle as parsed from the bank list and drives its purchase. getAsList
 * fetches bundles through LCMBankTask. purchase creates a server order, then either skips the
 * store in sandbox mode or runs the StoreProvider purchase, and afterwards notifies the bank
 * server of success, failure or cancel. The notify reply decides what Wallet.WalletCallback
 * receives: a Wallet built from the returned balances and this bundle's currency, payment info,
 * the memo, and an LCMError that is null only on a fully successful purchase. mApplication is set
 * when the order is created and read later by the store callback, so purchase must run before
 * doPurchase.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.HostConfig;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VCBundle {

    /**
     * Assigned from the activity in purchase's order callback; doPurchase's store callback reads
     * it and relies on that earlier assignment.
     */
    private LCMApplication mApplication;
    public static final String TAG = VCBundle.class.getSimpleName();


    private String sku;
    private String bundleDesc;
    private String priceTier;
    /**
     * Taken from the list's lnum field.
     */
    private int value;
    /**
     * Preformatted "price unit" text. price and currency hold the same two parts separately for
     * the store and for tracking.
     */
    private String displayPrice;
    private double price;
    /**
     * Taken from unit4Show, and also used as the currency of every Wallet returned after a
     * purchase.
     */
    private String currency;

    /**
     * These values are sent to the server as the notify status and also form the leading digit in
     * genFinalNotifyErrorCode.
     */
    public static final int PURCHASE_STATE_SUCCESS = 0;
    public static final int PURCHASE_STATE_FAILURE = 1;
    public static final int PURCHASE_STATE_CANCEL = 2;

    public VCBundle(String sku, String bundleDesc, String priceTier, int value, String displayPrice, double price, String currency) {
        this.sku = sku;
        this.bundleDesc = bundleDesc;
        this.priceTier = priceTier;
        this.value = value;
        this.displayPrice = displayPrice;
        this.price = price;
        this.currency = currency;
    }

    /**
     * Reports through a single callback shape: a list with a null error on success, or a null list
     * with the error otherwise.
     */
    public static void getAsList(final Activity activity, final VCBundleCallback callback) {
        LCMLog.d(TAG, "Invoke getAsList()");
        // When callback is null nothing can be reported, so only a log line is written.
        if (activity != null && callback != null) {
            LCMBankTask.getInstance(activity).getVCBundles(new LCMBankTask.OnGetVCBundles() {
                @Override
                public void onComplete(List<VCBundle> bundles) {
                    LCMLog.d(TAG, "getAsList success. Bundle list size :" + bundles.size());
                    LCMLog.d(TAG, "====================== bundles START ======================");
                    for (VCBundle cell : bundles) {
                        // Relies on toString to log each bundle's fields.
                        LCMLog.d(TAG, "bundle: " + cell);
                    }
                    LCMLog.d(TAG, "====================== bundles END ======================");
                    callback.onComplete(bundles, null);
                }

                @Override
                public void onError(LCMError error) {
                    LCMLog.e(TAG, "getAsList error. errorMsg=" + error.getErrorMsg());
                    callback.onComplete(null, error);
                }
            });
        } else {
            LCMLog.e(TAG, "activity & callback could not be null");
            if (callback != null) {
                callback.onComplete(null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
        }
    }

    /**
     * memo is sent with the order. The memo later passed to callback is whatever the notify reply
     * carries, and callback receives (wallet, payInfo, memo, error).
     */
    public void purchase(final Activity activity, String memo, final Wallet.WalletCallback callback) {
        LCMLog.d(TAG, "Invoke purchase()");
        if (activity == null || callback == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            if (callback != null) {
                callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
            return;
        }

        // Limit quantity to 1
        final int quantity = 1;

        LCMBankTask.getInstance(activity).createOrder(getSku(), String.valueOf(quantity), memo, new LCMBankTask.OnCreateOrder() {
            @Override
            public void onComplete(String transactionId) {
                try {
                    // Stored in the field because doPurchase's asynchronous store callback reads
                    // the sandbox flag from it.
                    mApplication = (LCMApplication) activity.getApplication();
                    // In sandbox mode no store is contacted: the order is notified as successful
                    // with a null payInfo, and the sandbox flag later suppresses purchase
                    // tracking.
                    if (mApplication.getSandbox()) {
                        LCMLog.e(TAG, "Current environment is sandbox, do not run real purchasing flow!");
                        doNotifyAfterPurchaseSuccess(activity, callback, transactionId, null, quantity, mApplication.getSandbox());
                    } else {
                        Map<String, String> storeInfoMap = mApplication.getStoreInfoMap();
                        doPurchase(activity, callback, storeInfoMap, transactionId, quantity);
                    }
                } catch (Exception e) {
                    // Catches failures while preparing the store purchase, including a
                    // JSONException thrown out of doPurchase, and reports them as
                    // BANK_CREATE_ORDER_ERROR without notifying the server.
                    LCMLog.e(TAG, e.getMessage(), e);
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                }
            }
            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "createOrder error. errorMsg=" + error.getErrorMsg());
                callback.onComplete(null, null, null, error);
            }
        });
    }

    /**
     * Asks the store to charge this bundle, passing the order's transactionId both as
     * transactionId and as developerPayLoad, then notifies the server with the store's outcome.
     */
    private void doPurchase(final Activity activity,
                            final Wallet.WalletCallback callback,
                            Map<String, String> storeInfoMap,
                            final String transactionId, final int quantity) throws JSONException, IllegalArgumentException, StoreProviderException {
        JSONObject jo = new JSONObject();
        jo.put("transactionId", transactionId);
        jo.put("sku", getSku());
        // Putting a NaN or infinite price throws JSONException, which propagates to the catch in
        // purchase.
        jo.put("price", getPrice());
        jo.put("currency", getCurrency());
        jo.put("developerPayLoad", transactionId);

        try {
            // The store is chosen from storeInfoMap and the host domain. If it cannot be created,
            // the catch below notifies the server of a failure with an empty error JSON.
            StoreProvider storeProvider = StoreProvider.getInstance(activity, storeInfoMap, HostConfig.getInstance().getDomain());
            storeProvider.purchase(activity, jo, new StoreProvider.OnPurchase() {
                    @Override
                    public void onComplete(JSONObject response) {
                        LCMLog.d(TAG, "Purchase success. response:" + response.toString());
                        doNotifyAfterPurchaseSuccess(activity, callback, transactionId, response, quantity, mApplication.getSandbox());
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        LCMLog.e(TAG, "Purchase failed. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                        JSONObject finalErrorJson = new JSONObject();

                        try {
                            // The store's errorMsg is forwarded to the server only when it parses
                            // as JSON; otherwise an empty object is sent.
                            finalErrorJson = new JSONObject(errorMsg);
                        } catch (Exception e) {
                            LCMLog.w(TAG,"Parse errorMsg to JSONObject error"
                                    + "(purchase maybe canceled by user)"
                                    + ",invoke 'notify()' without passing 'type' and 'subtype'.");
                        }

                        // 1002 marks a purchase canceled by the user
                        int status = (errorCode == 1002) ?
                                PURCHASE_STATE_CANCEL : PURCHASE_STATE_FAILURE;

                        doNotifyAfterPurchaseNotSuccess(activity, callback, transactionId, status, finalErrorJson);
                    }
                }
            );
        } catch (LCMException | StoreProviderException e) {
            // Setup failures count as purchase failures, not cancels, so they reach the server
            // with status PURCHASE_STATE_FAILURE.
            LCMLog.e(TAG, e.getMessage(), e);
            JSONObject finalErrorJson = new JSONObject();

            int status = PURCHASE_STATE_FAILURE;
            doNotifyAfterPurchaseNotSuccess(activity, callback, transactionId, status, finalErrorJson);
        }
    }

    /**
     * Tells the server that the store charged successfully and turns the reply into the callback
     * result; sandbox only controls whether ad tracking runs.
     */
    private void doNotifyAfterPurchaseSuccess(final Activity activity,
                                              final Wallet.WalletCallback callback,
                                              final String transactionId,
                                              final JSONObject response,
                                              final int quantity,
                                              final boolean sandbox) {
        LCMBankTask.getInstance(activity).notify(transactionId, PURCHASE_STATE_SUCCESS, response, new LCMBankTask.OnNotifyListener() {
            @Override
            public void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo) {
                LCMLog.d(TAG, "notify success. paidBalance:" + paidBalance + "; freeBalance: "  + freeBalance +"; orderStatus: " + orderStatus + "; memo: " + memo);
                // Only an orderStatus of exactly "0200" counts as a completed order. Any other
                // value yields an error whose code is that status parsed as an int.
                if ("0200".equals(orderStatus)) {

                    if (!sandbox) {

                        LCMLog.w(TAG, "Not sandbox, purchase success and notify success, so track this purchase event!");

                        LCMLog.d(VCBundle.TAG,"LCMSDK.advTypeList.size()=" + LCMSDK.advTypeList.size());

                        // Sends one tracking event per provider type in LCMSDK.advTypeList; an
                        // empty list tracks nothing.
                        for (String advType: LCMSDK.advTypeList) {
                            // Store type, product id and affcode are read again for each provider,
                            // so every event carries the same values.
                            LCMApplication application = (LCMApplication) activity.getApplication();
                            String storeType = application.getStoreInfoMap().get("storeType");
                            String productId = application.getProductId();
                            String affcode = application.loadAppInfo(activity).get("affcode");
                            try {
                                JSONObject json = new JSONObject();
                                // Revenue is sent as the price's decimal text, e.g. 4.99 becomes
                                // "4.99".
                                json.put("revenue", String.valueOf(getPrice()));
                                json.put("sku", getSku());
                                json.put("orderId", transactionId);
                                json.put("quantity", quantity);
                                json.put("currency", getCurrency());
                                json.put("storeType", storeType);
                                json.put("productId", productId);
                                json.put("affcode", affcode);

                                AdvertisementProvider.getInstance(activity, advType).trackingPurchase(activity, json);
                            } catch (JSONException e) {
                                // A JSON failure skips only this provider, and the loop continues
                                // with the next one.
                                LCMLog.e(TAG, "Generate JSONObject error, can not track this purchase by AppsFlyer", e);
                            }
                        }
                    }
                    // Balances come from the notify reply, while the currency is the bundle's own
                    // rather than one returned by the server.
                    Wallet wallet = new Wallet(paidBalance, freeBalance, currency);
                    JSONObject payInfo = new JSONObject();
                    try {
                        payInfo.put("orderId", transactionId);
                        // In sandbox the response is null, so payType is null and, under org.json
                        // put, no payType key is stored.
                        payInfo.put("payType", response == null ? null : response.optString("payType"));
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Json error", e);
                    }
                    callback.onComplete(wallet,payInfo,  memo, null);
                } else {
                    callback.onComplete(null, null, null, new LCMError(Integer.parseInt(orderStatus),"Purchase success but notify error",
                            LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR));
                }
            }

            @Override
            public void onError(LCMError error) {
                // The purchase succeeded, so the joined code starts with 0 and that digit drops
                // out, e.g. notify code 500 stays 500.
                int finalErrorCode = genFinalNotifyErrorCode(PURCHASE_STATE_SUCCESS, error.getErrorCode());
                LCMLog.e(TAG, "notify error. errorCode: " + finalErrorCode + "; errorMsg: " + error.getErrorMsg());
                callback.onComplete(null, null, null, new LCMError(finalErrorCode,error.getErrorMsg(),
                        LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR));
            }
        });
    }


    /**
     * Notifies the server of a failed or canceled store purchase. The branches below only tell
     * PURCHASE_STATE_CANCEL apart from everything else, so any other status is handled as a
     * failure.
     */
    private void doNotifyAfterPurchaseNotSuccess(final Activity activity,
                                                 final Wallet.WalletCallback callback,
                                                 final String transactionId,
                                                 final int status, /*purchase status*/
                                                 final JSONObject finalErrorJson) {

        LCMBankTask.getInstance(activity).notify(transactionId, status, finalErrorJson, new LCMBankTask.OnNotifyListener() {
            @Override
            public void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo) {
                LCMLog.d(TAG, "notify success. paidBalance: " + paidBalance + "; freeBalance: "  + freeBalance +"; orderStatus: " + orderStatus
                        + "; memo: " + memo + "; status: " + (status == PURCHASE_STATE_CANCEL ? "PURCHASE_STATE_CANCEL" : "PURCHASE_STATE_FAILURE"));

                // Even on failure or cancel, a successful notify returns a Wallet with the
                // server's current balances.
                Wallet wallet = new Wallet(paidBalance, freeBalance, currency);
                // A cancel returns no payInfo. A failure adds the orderId and any payType found in
                // the store's error JSON.
                if (status == PURCHASE_STATE_CANCEL) {
                    callback.onComplete(wallet, null, memo, new LCMError(Integer.parseInt(orderStatus),"Purchase cancel and notify success",
                            LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS));
                } else {
                    JSONObject payInfo = new JSONObject();
                    try {
                        payInfo.put("orderId", transactionId);
                        payInfo.put("payType", finalErrorJson == null ? null : finalErrorJson.optString("payType"));
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Json error", e);
                    }
                    callback.onComplete(wallet, payInfo, memo, new LCMError(Integer.parseInt(orderStatus),"Purchase failure and notify success",
                            LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_SUCCESS));
                }
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "notify error. errorCode: " + error.getErrorCode() + "; errorMsg=" + error.getErrorMsg());
                // When notify itself fails, no Wallet or memo is returned, and the error code
                // joins the purchase status and the notify code, e.g. cancel 2 and code 404 give
                // 2404.
                if (status == PURCHASE_STATE_CANCEL) {
                    int finalErrorCode = genFinalNotifyErrorCode(status, error.getErrorCode());
                    callback.onComplete(null, null, null, new LCMError(finalErrorCode, error.getErrorMsg(),
                            LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR));
                } else {
                    // A failure still returns payInfo with the orderId; e.g. status 1 and notify
                    // code 500 give 1500.
                    int finalErrorCode = genFinalNotifyErrorCode(status, error.getErrorCode());
                    JSONObject payInfo = new JSONObject();
                    try {
                        payInfo.put("orderId", transactionId);
                        payInfo.put("payType", finalErrorJson == null ? null : finalErrorJson.optString("payType"));
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Json error", e);
                    }
                    callback.onComplete(null, payInfo, null, new LCMError(finalErrorCode, error.getErrorMsg(),
                            LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR));
                }
            }
        });

    }

    public String getSku() {
        return sku;
    }

    public String getBundleDesc() {
        return bundleDesc;
    }

    public String getPriceTier() {
        return priceTier;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Used by the getAsList logging, and lists every field.
     */
    @Override
    public String toString() {
        return "{sku:" + sku + ", " +
                "bundleDesc:" + bundleDesc + ", " +
                "priceTier:" + priceTier + ", " +
                "value:" + value + ", " +
                "displayPrice:" + displayPrice + ", " +
                "price:" + price + ", " +
                "currency:" + currency + "}";
    }

    /**
     * In getAsList's paths exactly one argument is non-null per call.
     */
    public interface VCBundleCallback {
        void onComplete(List<VCBundle> vcBundles, LCMError error);
    }
    
    /**
     * return final errorCode when notify error
     *
     * The first code is purchase result(success:0, failure:1, cancel:2)
     * errorCode = 0 + NotifyErrorCode when purchase success and notify error
     * errorCode = 1 + NotifyErrorCode when purchase failure and notify error
     * errorCode = 2 + NotifyErrorCode when purchase cancel and notify error
     *
     * A leading 0 is lost when the joined code is parsed as int
     *
     * @param status purchase status
     * @param errorCode notify errorCode
     * @return final errorCode
     */
    private int genFinalNotifyErrorCode(int status, int errorCode){
        // Joins the digits as text rather than adding them, e.g. status 1 and errorCode 404 give
        // "1404", which parses to 1404.
        String orderStatus =  "" + status + errorCode;
        LCMLog.i(TAG, "final notify errorCode = " + orderStatus);

        int finalErrorCode = Integer.parseInt(orderStatus);
        if(status == PURCHASE_STATE_SUCCESS){
            LCMLog.i(TAG, "The first code is 0, so purchase is succeeded, but final notify errorCode will become to " + finalErrorCode);
        }
        return finalErrorCode;
    }
}
