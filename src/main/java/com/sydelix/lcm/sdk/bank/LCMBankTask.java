/*
 * Sends the bank HTTP requests through Volley: listing VCBundle entries, creating an order,
 * notifying the server of a purchase result and reading a user's balance. Each public method
 * builds its URL from BankApiConst, queues a request on VolleyManager and returns at once. The
 * outcome arrives later through one of the listener interfaces declared here. A missing domain or
 * a local failure while building the request goes to the same listener's onError before the method
 * returns. Store type and the current user come from the LCMApplication captured when the single
 * instance is created.
 */
package com.sydelix.lcm.sdk.bank;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.LCMStringRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMBankTask {
    /**
     * Process-wide instance, created by the first getInstance call and reused afterwards.
     */
    private static LCMBankTask mInstance;
    private Context mContext;
    private LCMApplication application;
    public static final String TAG = LCMBankTask.class.getSimpleName();

    /**
     * The context's application context must be an LCMApplication, otherwise the cast throws
     * ClassCastException.
     */
    private LCMBankTask(Context context) {
        mContext = context;
        application = (LCMApplication) context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static LCMBankTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMBankTask(context);
        }
        return mInstance;
    }

    /**
     * GETs the bundle list for the current storeType and maps each element of the reply's bundles
     * array, in order, to a VCBundle.
     */
    public void getVCBundles(final OnGetVCBundles callback) {
        try {
            String api = BankApiConst.getGetAsListApi();
            StringBuilder params = new StringBuilder();
            // storeType is read from the application's store info map on each call, so the next
            // request sees a changed map.
            params.append("?storeType=").append(application.getStoreInfoMap().get("storeType"));

            String url = api + params.toString();
            LCMLog.i(TAG, "getVCBundles request/url=" + url);

            LCMStringRequest request = new LCMStringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LCMLog.i(TAG, "getVCBundles success. response=" + response);
                    try {
                        // A reply without a bundles array throws JSONException and ends in
                        // LCM_ERROR. Missing fields inside an element fall back to the opt
                        // defaults (empty string, 0, NaN) instead of failing.
                        JSONArray ja = new JSONObject(response).getJSONArray("bundles");
                        List<VCBundle> bundles = new ArrayList<VCBundle>();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject cell = ja.getJSONObject(i);
                            // The display price joins the numeric price and the unit with a space,
                            // e.g. price4Show 4.99 and unit4Show "USD" give "4.99 USD"; lnum
                            // becomes the bundle value.
                            VCBundle bundle = new VCBundle(cell.optString("sku"),
                                    cell.optString("bundleDesc"),
                                    cell.optString("pricetier"),
                                    cell.optInt("lnum"),
                                    cell.optDouble("price4Show") + " " + cell.optString("unit4Show"),
                                    cell.optDouble("price4Show"),
                                    cell.optString("unit4Show"));
                            bundles.add(bundle);
                        }
                        callback.onComplete(bundles);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "can not parse json", e);
                        callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "getVCBundles error", error);
                    // Network or HTTP failures carry the VolleyError inside a
                    // BANK_GET_VCBUNDLE_ERROR, which separates them from local parse or domain
                    // errors reported as LCM_ERROR.
                    callback.onError(new LCMError(error, LCMError.ErrorType.BANK_GET_VCBUNDLE_ERROR));
                }
            });

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            // The LCMException that BankApiConst throws for an empty domain lands here, and no
            // request is queued.
            LCMLog.e(TAG, e.getMessage(), e);
            callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }

    /**
     * POSTs a body of the form {"item":{"sku":...,"quantity":...},"memo":...} and hands the
     * reply's transactionId field to onComplete.
     */
    public void createOrder(String sku, String quantity, String memo, final OnCreateOrder callback) {
        try {
            String api = BankApiConst.getGetCreateOrderApi();
            Map<String, Object> param = new HashMap<String, Object>();
            JSONObject value = new JSONObject();
            value.put("sku", sku);
            // quantity is sent as a JSON string, exactly as received, not as a number.
            value.put("quantity", quantity);
            param.put("item", value);
            // When Utils.isEmpty(memo) holds, the memo key is left out of the body.
            if (!Utils.isEmpty(memo)) {
                param.put("memo", memo);
            }
            // The map is wrapped into a JSONObject, and the nested item object stays a JSON object
            // rather than becoming a string.
            JSONObject jo = new JSONObject(param);

            LCMLog.i(TAG, "createOrder request/url=" + api);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api,
                    jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "createOrder success. response=" + response);
                            // A reply without transactionId yields an empty string, not null.
                            String transactionId = response.optString("transactionId");
                            callback.onComplete(transactionId);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "createOrder error", error);
                            callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                        }
                    });

            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            // Catches Exception, so a JSON build failure and an empty domain both become
            // LCM_ERROR.
            LCMLog.e(TAG, e.getMessage(), e);
            callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }

    /**
     * POSTs the purchase outcome for a transaction. The shown callers pass one of VCBundle's
     * PURCHASE_STATE values as status and pass the store's reply or error JSON as payInfo.
     */
    public void notify(String transactionId, int status, JSONObject payInfo, OnNotifyListener listener) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("transactionId", transactionId);
            jo.put("status", status);
            // With org.json, putting a null value removes the key, so the sandbox path, which
            // passes null, sends no payInfo field.
            jo.put("payInfo", payInfo);

            String api = BankApiConst.getNotifyApi();
            LCMLog.i(TAG, "notify request/url=" + api);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.d(TAG, "notify success. response=" + response);
                            // Missing balance fields read as 0 and missing strings as empty, so
                            // onComplete receives non-null orderStatus and memo.
                            int paidBalance = response.optInt("paidBalance");
                            int freeBalance = response.optInt("freeBalance");
                            String orderStatus = response.optString("orderStatus");
                            String memo = response.optString("memo");
                            listener.onComplete(paidBalance, freeBalance, orderStatus, memo);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "notify error.", error);
                            listener.onError(new LCMError(error, LCMError.ErrorType.BANK_NOTIFY_ERROR));
                        }
                    });

            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            // Local failures here report BANK_NOTIFY_ERROR rather than LCM_ERROR, unlike
            // getVCBundles and createOrder.
            listener.onError(new LCMError(LCMError.ErrorType.BANK_NOTIFY_ERROR));
        }
    }

    /**
     * GETs the current user's balance from the balance path, the numeric user id and a storeType
     * query, e.g. user 42 gives .../bank/balance/42?storeType=<storeType>.
     */
    public void getCurrentBalance(final OnGetCurrentBalance listener) {
        try {
            // Any exception while reading the user or the store info is caught below, as is an
            // empty domain, and reported as BANK_GET_CURRENT_BALANCE_ERROR without sending a
            // request.
            User user = application.getCurrentUser();
            long userId = user.getUserId();
            String storeType = application.getStoreInfoMap().get("storeType");
            
            String api = BankApiConst.getGetCurrentBalanceApi() + userId;
            StringBuilder params = new StringBuilder();
            params.append("?storeType=").append(storeType);

            String url = api + params.toString();
            LCMLog.i(TAG, "getCurrentBalance request/url=" + url);

            LCMStringRequest request = new LCMStringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LCMLog.i(TAG, "getCurrentBalance success. response=" + response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        jo.optString("lid");
                        // paidBalance and freeBalance default to 0 and currency to an empty string
                        // when absent.
                        int paidBalance = jo.optInt("paidBalance");
                        int freeBalance = jo.optInt("freeBalance");
                        String currency = jo.optString("currency");

                        listener.onComplete(paidBalance, freeBalance, currency);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "can not parse json", e);
                        listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "getCurrentBalance error", error);
                    listener.onError(new LCMError(error, LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
                }
            });

            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
        }

    }


    /**
     * Result of getVCBundles; onComplete gets the parsed list, which is empty when the bundles
     * array is empty.
     */
    public interface OnGetVCBundles {
        void onComplete(List<VCBundle> bundles);

        void onError(LCMError error);
    }

    /**
     * onComplete receives the order's transactionId despite the parameter name.
     */
    public interface OnCreateOrder {
        void onComplete(String response);

        void onError(LCMError error);
    }

    public interface OnGetPayWay {
        void onComplete(JSONObject response);

        void onError(LCMError error);
    }

    /**
     * Receives the balances, orderStatus and memo that the server returns after a notify.
     */
    public interface OnNotifyListener {
        void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo);

        void onError(LCMError error);
    }

    public interface OnGetCurrentBalance {
        void onComplete(int paidBalance, int freeBalance, String currency);

        void onError(LCMError error);
    }

}
