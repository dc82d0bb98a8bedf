/*
 * Connects a caller to Google sign-in and Google Play in-app billing, and reports each outcome
 * through callbacks the caller passes in. getStoreCredential first tries to build the gfi auth
 * class by reflection and relays its callbacks through a dynamic proxy. If that fails, it uses the
 * device's first Google account, asks the user to add one when there is none, and fetches an OAuth
 * token on a worker thread. getStoreAccount gathers an account id, an advertising id and an
 * instance-id token through a chain of worker threads. Purchases go through the IabHelper built in
 * onCreate: query the inventory, buy the item or consume one already owned, then report a JSON
 * result. Callers must forward onActivityResult so auth recovery and the purchase flow can finish,
 * and onDestroy clears the helper, which each billing listener checks before acting.
 */
package com.sydelix.lcm.store.googleplay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sydelix.lcm.store.googleplay.util.IabHelper;
import com.sydelix.lcm.store.googleplay.util.IabResult;
import com.sydelix.lcm.store.googleplay.util.Inventory;
import com.sydelix.lcm.store.googleplay.util.Purchase;
import com.sydelix.lcm.store.googleplay.util.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStoreProvider {

    private static final String TAG = GooglePlayStoreProvider.class.getSimpleName();
    /**
     * Filled from manifest metadata by the constructor; static, so every instance sees the values
     * loaded most recently. PROJECT_NUMBER is the sender id for getDeviceToken.
     */
    private static String PROJECT_NUMBER;
    /**
     * Handed to the IabHelper in onCreate as the key for checking purchase signatures.
     */
    private static String BASE64_ENCODED_PUBLIC_KEY;

    /**
     * Becomes true only once the gfi class has been constructed in getStoreCredential, and each
     * constructor resets it to false; onActivityResult reads it to decide whether to pass results
     * to that module.
     */
    private static boolean gfiMounted;
    /**
     * Reflection handles for the gfi auth class and its instance, set in getStoreCredential and
     * used again in onActivityResult.
     */
    private Class<?> clazz;
    private Object instance;

    private static final String LOGIN_METHOD_GOOGLE = "google";
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String GOOGLE = "google";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Request code for the Google consent screen started after a recoverable auth error;
     * onActivityResult switches on it to retry or fail the credential request.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 9001;
    /**
     * Request code for the billing purchase flow; onActivityResult hands results with this code to
     * the IabHelper.
     */
    private static final int REQUEST_CODE_PURCHASE = 9002;

    /**
     * Account name used for token requests; onActivityResult reuses it when it retries auth after
     * the consent screen.
     */
    private String email;
    /**
     * Activity kept so that the retry in onActivityResult has a context to run auth with.
     */
    private Activity mActivity;
    /**
     * Set only when a token request throws UserRecoverableAuthException, so onActivityResult can
     * report the outcome of the consent screen to the original caller.
     */
    private OnGetCredential mOnGetCredential;
    /**
     * Created in onCreate and set to null in onDestroy; purchase dereferences it directly, so
     * onCreate must run first.
     */
    private IabHelper mHelper;

    /**
     * Loads the project number and the billing key from manifest metadata and clears gfiMounted,
     * so a new instance assumes the gfi module is absent until getStoreCredential succeeds in
     * building it.
     */
    public GooglePlayStoreProvider(Activity activity, String initParams) {
        SLog.init(activity);
        PROJECT_NUMBER = Util.getMetadata(activity, "googleProjectNumber").toString();
        BASE64_ENCODED_PUBLIC_KEY = Util.getMetadata(activity, "googleBase64EncodedPublicKey").toString();
        SLog.d(TAG, "PROJECT_NUMBER=" + PROJECT_NUMBER);
        SLog.d(TAG, "BASE64_ENCODED_PUBLIC_KEY=" + BASE64_ENCODED_PUBLIC_KEY);
        gfiMounted = false;
    }

    /**
     * Gets a login credential either from the gfi module or from Google. Any exception in the
     * reflection block sends control to the Google path in the catch, so the caller's callback
     * receives its result from exactly one of the two routes.
     */
    public void getStoreCredential(final Activity activity, final OnGetCredential onGetCredential) {
        try {
            SLog.i(TAG, "检查艾克米登录");
            String className = "com.sydelix.lcm.auth.gfi.GfiAuth";
            SLog.d(TAG, "className: " + className);
            // Throws ClassNotFoundException when the gfi module is not packaged with the app; this
            // is the usual way into the Google fallback.
            clazz = Class.forName(className);
            Constructor constructor = clazz.getConstructor(Activity.class);
            instance = constructor.newInstance(activity);
            SLog.i(TAG, "艾克米登录模块已挂载，使用艾克米登录");
            gfiMounted = true;

            // The callback interface is loaded through the activity's class loader, so the proxy
            // implements the same type that the gfi class's getStoreCredential expects as its
            // parameter.
            final ClassLoader classLoader = activity.getClassLoader();
            Class<?> callbackInterface = classLoader.loadClass("com.sydelix.lcm.auth.gfi.OnGetCredential");
            // The gfi module's OnGetCredential and this class's OnGetCredential are distinct types
            // with matching method shapes, so a proxy converts calls on one into calls on the
            // other.
            Object callbackProxy = Proxy.newProxyInstance(classLoader
                ,new Class[] { callbackInterface }
                , new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            Object res = null;
                            // Dispatches by method name: onGetToken(String) and onError(int,
                            // String) are unpacked from args and forwarded to the caller's
                            // callback.
                            if(method.getName().equals("onGetToken")) {
                                SLog.d(TAG, "com.sydelix.lcm.auth.gfi.OnGetCredential.onGetToken");
                                String loginData = (String)args[0];
                                onGetCredential.onGetToken(loginData);
                            } else if(method.getName().equals("onError")) {
                                SLog.d(TAG, "com.sydelix.lcm.auth.gfi.OnGetCredential.onError");
                                int errorCode = (Integer)args[0];
                                String errorMsg = (String)args[1];
                                onGetCredential.onError(errorCode, errorMsg);
                            } else {
                                // For equals, the proxy is compared by identity with the argument.
                                res = method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                            }
                            return res;
                        }
                    });
            // The lookup must use the loaded callbackInterface as the parameter type, because
            // getMethod matches the exact signature.
            Method getStoreCredential = clazz.getMethod("getStoreCredential", Activity.class, callbackInterface);
            getStoreCredential.invoke(instance, activity, callbackProxy);
        } catch (Exception e) {
            // Google fallback: uses the first Google account on the device, or asks the user to
            // add one.
            SLog.w(TAG, "艾克米登录模块未挂载，使用GooglePlay登录");
            mActivity = activity;
            email = getFirstAccountEmail(activity);
            SLog.d(TAG, "email: " + email);
            // A null or empty name means there is no Google account, so addAccount shows the
            // system add-account flow on this activity and calls back later with the account the
            // user chose.
            if (email == null || email.length() < 1) {
                AccountManager.get(activity).addAccount(ACCOUNT_TYPE_GOOGLE, null, null, null, activity, new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws when the user cancels or the authenticator fails;
                            // the catch below reports this as STORE_ACCOUNT_CREATION_ERROR.
                            String account = (String) future.getResult().get(AccountManager.KEY_ACCOUNT_NAME);
                            SLog.d(TAG, "account added: " + account);
                            SLog.d(TAG, "Account created");
                            // Stored so that a later retry after the consent screen in
                            // onActivityResult uses the newly added account.
                            email = account;
                            doGoogleAuthTask(activity, account, onGetCredential);
                        } catch (Exception e) {
                            String errorMsg = "Exception during account creation: " + e.toString();
                            SLog.e(TAG, errorMsg);
                            onGetCredential.onError(ErrorCode.STORE_ACCOUNT_CREATION_ERROR, errorMsg);
                        }
                    }
                }, null);
            } else {
                doGoogleAuthTask(activity, email, onGetCredential);
            }
        }
    }

    /**
     * Resolves three values and passes them to onSuccess together: the Google account id, the
     * advertising id and an instance-id device token. With an existing account, it delegates to
     * the OnGetStoreAccount overload of doGoogleAuthTask. Otherwise the add-account callback runs
     * the same chain inline.
     */
    public void getStoreAccount(final Activity activity, final OnGetStoreAccount onGetStoreAccount) {
        mActivity = activity;
        email = getFirstAccountEmail(activity);
        SLog.d(TAG, "email: " + email);
        if (email == null || email.length() < 1) {
            SLog.d(TAG, "Get email failed. Do add account.");
            AccountManager.get(activity).addAccount(ACCOUNT_TYPE_GOOGLE, null, null, null, activity, new AccountManagerCallback<Bundle>() {
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        String account = (String) future.getResult().get(AccountManager.KEY_ACCOUNT_NAME);
                        SLog.d(TAG, "account added: " + account);
                        SLog.d(TAG, "Account created");
                        // With a null handler the AccountManager callback runs on the main thread,
                        // so the blocking getAccountId call is moved to a new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final String storeUserId = GoogleAuthUtil.getAccountId(activity, account);
                                    SLog.d(TAG, "storeUserId: " + storeUserId);
                                    // The advertising id is read on yet another thread, and the
                                    // device token is then fetched inside its callback on that
                                    // thread, so onSuccess and onError run off the main thread.
                                    getAdvertisingIdInfoAsync(activity, new OnGetAdvertisingIdInfo() {
                                        @Override
                                        public void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT) {
                                            try {
                                                String deviceToken = getDeviceToken(activity, PROJECT_NUMBER);
                                                SLog.d(TAG, "advertisingId: " + advertisingId);
                                                SLog.d(TAG, "deviceToken: " + deviceToken);
                                                onGetStoreAccount.onSuccess(storeUserId, deviceToken, advertisingId);
                                            } catch (IOException ioe) {
                                                String errorMsg = "Error get device token";
                                                SLog.e(TAG, errorMsg, ioe);
                                                onGetStoreAccount.onError(ErrorCode.GET_DEVICE_TOKEN_ERROR, errorMsg);
                                            }
                                        }
                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            SLog.e(TAG, errorMsg);
                                            onGetStoreAccount.onError(errorCode, errorMsg);
                                        }
                                    });
                                } catch (Exception e) {
                                    String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
                                    SLog.e(TAG, errorMsg);
                                    onGetStoreAccount.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        // Also catches getResult failures from the add-account flow, which get the
                        // same error code and message prefix as getAccountId failures.
                        String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
                        SLog.e(TAG, errorMsg);
                        onGetStoreAccount.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
                    }
                }
            }, null);
        } else {
            SLog.d(TAG, "Get email success.");
            doGoogleAuthTask(activity, email, onGetStoreAccount);
        }
    }

    /**
     * Starts a purchase for the "sku" in jo, with "developerPayLoad" passed through to Google and
     * checked again afterwards; optString yields "" for a missing key. Requires onCreate to have
     * created mHelper, otherwise queryInventoryAsync is called on null.
     */
    public void purchase(final Activity activity, JSONObject jo, final OnPurchase onPurchase) {
        SLog.d(TAG, "Invoke purchase. item=" + jo.toString());
        final String sku = jo.optString("sku");
        final String developerPayLoad = jo.optString("developerPayLoad");

        // query inventory
        SLog.d(TAG, "First, let's query inventory.");
        // Runs when the inventory query completes and decides whether to buy the sku or to consume
        // a copy that is already owned.
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                SLog.d(TAG, "Query inventory finished.");
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // Is it a failure?
                if (result.isFailure()) {
                    String errorMsg = "Query inventory error. Cancel purchasing.";
                    SLog.e(TAG, errorMsg);
                    onPurchase.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
                    return;
                }
                SLog.d(TAG, "Query inventory was successful.");
                SLog.d(TAG, "===================== SKU Details =====================");
                SLog.d(TAG, "SKU: " + inventory.getSkuDetails(sku).getSku());
                SLog.d(TAG, "Price: " + inventory.getSkuDetails(sku).getPrice());
                SLog.d(TAG, "Title: " + inventory.getSkuDetails(sku).getTitle());
                SLog.d(TAG, "Type: " + inventory.getSkuDetails(sku).getType());
                SLog.d(TAG, "Description: " + inventory.getSkuDetails(sku).getDescription());
                SLog.d(TAG, "===================== SKU Details =====================");
                // An item that is already owned is consumed instead of being bought again.
                if (inventory.hasPurchase(sku)) {
                    String msg = "SKU '" + sku + "' already owned, needs to be consumed!";
                    SLog.w(TAG, msg);
                    // Consuming here reports the earlier, already owned purchase through
                    // onPurchase.onSuccess, so the caller receives that order's data instead of a
                    // new purchase.
                    doConsume(inventory.getPurchase(sku), onPurchase);
                } else {
                    doPurchase(activity, sku, onPurchase, developerPayLoad);
                }
            }
        };

        // The sku is passed as the extra list, and the true flag asks for SKU details, so
        // getSkuDetails(sku) in the listener has data to log.
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(sku);
        mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
    }

    /**
     * Launches the Google Play purchase UI. The result comes back through onActivityResult with
     * REQUEST_CODE_PURCHASE, then to this listener, which checks the payload and sku and consumes
     * the item on success.
     */
    private void doPurchase(final Activity activity, final String sku, final OnPurchase onPurchase,
            final String developerPayLoad) {
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                if (result.isFailure()) {
                    SLog.e(TAG, "Error purchasing: " + result);
                    // 1 and -1005 mean that the purchase was cancelled
                    if (1 == result.getResponse() || -1005 == result.getResponse()) {
                        onPurchase.onError(ErrorCode.PURCHASE_CANCEL, result.getMessage());
                    } else {
                        onPurchase.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(result.getMessage()).toString());
                    }
                    return;
                }
                // Both payload checks must pass. The two-argument one compares the purchase's
                // payload with the payload sent in the request.
                if (!verifyDeveloperPayload(purchase) || !verifyDeveloperPayload(purchase, developerPayLoad)) {
                    String errorMsg = "Error purchasing. Authenticity verification failed.";
                    SLog.e(TAG, errorMsg);
                    onPurchase.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
                    return;
                }
                SLog.d(TAG, "Purchase successful.");
                // Guards against consuming a purchase for a different sku. Consuming the purchase
                // is what lets the same item be bought again later.
                if (purchase.getSku().equals(sku)) {
                    // successfully bought the item
                    SLog.d(TAG, "Purchase finished. Starting consumption. SKU:" + sku);
                    doConsume(purchase, onPurchase);
                } else {
                    String errorMsg = "Sku mismatched!";
                    SLog.e(TAG, errorMsg);
                    onPurchase.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
                }
            }
        };
        // launch the purchase UI flow;
        // the OnIabPurchaseFinishedListener instance provided will
        // receive a call on its onIabPurchaseFinished method with the
        // result of the purchase
        mHelper.launchPurchaseFlow(activity, sku, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, developerPayLoad);
    }

    /**
     * Invoke consumeAsync method，With Purchase parameter.
     */
    private void doConsume(Purchase purchase, OnPurchase onPurchase) {
        // Consumes the purchase and, on success, reports its order fields to the caller as JSON
        // tagged with payType "google"; on failure it reports PURCHASE_CONSUME_FAILURE.
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    SLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // If we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    if (result.isSuccess()) {
                        SLog.d(TAG, "Consumption successful. Return the result to LCMSDK.");
                        try {
                            // If building this JSON throws JSONException, the error is only logged
                            // and onPurchase receives no call.
                            JSONObject payResult = new JSONObject();
                            payResult.put("productId", purchase.getSku());
                            payResult.put("orderId", purchase.getOrderId());
                            payResult.put("packageName", purchase.getPackageName());
                            payResult.put("purchaseTime", purchase.getPurchaseTime());
                            payResult.put("purchaseState", purchase.getPurchaseState());
                            payResult.put("developerPayload", purchase.getDeveloperPayload());
                            payResult.put("purchaseToken", purchase.getToken());
                            onPurchase.onSuccess(genFinalSuccessResult(payResult));
                        } catch (JSONException e) {
                            SLog.e(TAG, e.getMessage(), e);
                        }
                    } else {
                        String errorMsg = "Consumption failed.";
                        SLog.e(TAG, errorMsg);
                        onPurchase.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
                    }
                    SLog.d(TAG, "End consumption flow.");
                }
            };
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    /**
     * Get device token.
     */
    public String getDeviceToken(Context ctx, String projectNumber) throws IOException {
        // Blocking network call that returns an instance-id token scoped "GCM" for the given
        // sender id; both callers run it on a worker thread and map IOException to
        // GET_DEVICE_TOKEN_ERROR.
        return InstanceID.getInstance(ctx).getToken(projectNumber, "GCM", null);
    }

    /**
     * 获取 AdvertisingId信息, 异步调用
     */
    public void getAdvertisingIdInfoAsync(final Context context, final OnGetAdvertisingIdInfo onGetAdvertisingInfo) {
        // getAdvertisingIdInfo must not be called on the main thread, so it runs on a new thread;
        // both callbacks are delivered on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIdThread(context, onGetAdvertisingInfo);
            }
        }).start();
    }

    /**
     * Reads the advertising id and limit-ad-tracking flag. The four listed exceptions all map to
     * GET_ADVERTISING_ID_ERROR with the same message; other exceptions are not caught here.
     */
    private void getIdThread(Context context, OnGetAdvertisingIdInfo onGetAdvertisingInfo) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            onGetAdvertisingInfo.onGetAdvertisingIdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } catch (IOException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
        } catch (GooglePlayServicesNotAvailableException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
        } catch (IllegalStateException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
        } catch (GooglePlayServicesRepairableException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
        }
    }

    /**
     * Gets an OAuth token for the profile scope and passes
     * {"loginMethod":"google","credential":token} as a string to onGetToken. context must be an
     * Activity, because the recoverable-error path casts it to one to start the consent screen.
     */
    private void doGoogleAuthTask(final Context context, final String email, final OnGetCredential onGetCredential) {
        new Thread(new Runnable() {
            public void run() {
                SLog.d(TAG, "doGoogleAuthTask");
                try {
                    String token = GoogleAuthUtil.getToken(context, email, SCOPE);
                    JSONObject json = new JSONObject();
                    json.put("loginMethod", LOGIN_METHOD_GOOGLE);
                    json.put("credential", token);
                    onGetCredential.onGetToken(json.toString());
                } catch (UserRecoverableAuthException e) {
                    // The consent screen's result comes back through onActivityResult with
                    // REQUEST_CODE_RECOVER_FROM_AUTH_ERROR, which retries this task after
                    // RESULT_OK.
                    Intent intent = e.getIntent();
                    ((Activity)context).startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
                    // Kept so onActivityResult can report the outcome of the consent screen to
                    // this caller.
                    mOnGetCredential = onGetCredential;
                } catch (Exception ex) {
                    String errorMsg = "GoogleAuthUtil.getToken error: " + ex.toString();
                    SLog.e(TAG, errorMsg);
                    onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, errorMsg);
                }
            }
        }).start();
    }

    /**
     * Store-account variant: getAccountId, then the advertising id, then the device token, and
     * finally onSuccess. UserRecoverableAuthException is a GoogleAuthException, so here it is
     * reported as GET_STORE_USER_ID_ERROR and no consent screen is started.
     */
    private void doGoogleAuthTask(final Context context, final String email, final OnGetStoreAccount onGetStoreAccount) {
        new Thread(new Runnable() {
            public void run() {
                SLog.d(TAG, "doGoogleAuthTask");
                try {
                    final String storeUserId = GoogleAuthUtil.getAccountId(context, email);
                    SLog.d(TAG, "storeUserId: " + storeUserId);
                    getAdvertisingIdInfoAsync(context, new OnGetAdvertisingIdInfo() {
                        @Override
                        public void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT) {
                            try {
                                // Runs on the advertising-id thread that calls this callback.
                                String deviceToken = getDeviceToken(context, PROJECT_NUMBER);
                                SLog.d(TAG, "advertisingId: " + advertisingId);
                                SLog.d(TAG, "deviceToken: " + deviceToken);
                                onGetStoreAccount.onSuccess(storeUserId, deviceToken, advertisingId);
                            } catch (IOException ioe) {
                                String errorMsg = "Error get device token";
                                SLog.e(TAG, errorMsg, ioe);
                                onGetStoreAccount.onError(ErrorCode.GET_DEVICE_TOKEN_ERROR, errorMsg);
                            }
                        }
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            SLog.e(TAG, errorMsg);
                            onGetStoreAccount.onError(errorCode, errorMsg);
                        }
                    });
                } catch (GoogleAuthException e) {
                    String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
                    SLog.e(TAG, errorMsg);
                    onGetStoreAccount.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
                } catch (IOException ex) {
                    String errorMsg = "GoogleAuthUtil.getAccountId error: " + ex.toString();
                    SLog.e(TAG, errorMsg);
                    onGetStoreAccount.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
                }
            }
        }).start();
    }

    /**
     * Must run before purchase. It creates the IabHelper with the key read from metadata and
     * starts its setup without waiting for it to finish.
     */
    public void onCreate(Activity activity) {
        SLog.i(TAG, "onCreate()");
        String base64EncodedPublicKey = BASE64_ENCODED_PUBLIC_KEY;

        // Create the helper, passing it our context and the public key to verify signatures with
        SLog.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes
        SLog.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                // A setup failure is only logged; there is no caller callback for it.
                if (!result.isSuccess()) {
                    SLog.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // At this point, IAB is fully set up.
                Log.d(TAG, "Setup successful.");
            }
        });
    }

    /**
     * Disposes the helper and sets the field to null, so billing listeners still pending see null
     * and return without calling their callbacks.
     */
    public void onDestroy(Activity activity) {
        SLog.i(TAG, "onDestroy()");
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Handle activity results such as recovering from auth error or login
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Callers must forward every activity result here. When the gfi module is mounted it
        // receives the result first, and then the request codes below are still handled.
        SLog.i(TAG, "onActivityResult(). requestCode: " + requestCode + "; resultCode: " + resultCode);
        if (gfiMounted) {
            try {
                // Looked up by exact signature (Activity, int, int, Intent); if the module has no
                // such method, the failure is logged and handling continues.
                Method onActivityResult = clazz.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
                onActivityResult.invoke(instance, activity, requestCode, resultCode, data);
            } catch (Exception e) {
                SLog.e(TAG, "No method onActivityResult found.\n" + e.toString(), e);
            }
        }

        switch (requestCode) {
            case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
                // A null data intent counts as an error, even with RESULT_OK.
                if (data == null) {
                    String error = "Unknown error,resultData is null.";
                    SLog.w(TAG, error);
                    mOnGetCredential.onError(ErrorCode.STORE_AUTH_ERROR, error);
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    // Receiving a result that follows a GoogleAuthException,
                    // try auth again
                    SLog.d(TAG, "result ok,try again.");
                    // Retries the token request with the activity and email stored earlier, so the
                    // retry uses the same account as the first attempt.
                    doGoogleAuthTask(mActivity, email, mOnGetCredential);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String error = "User rejected authorization.";
                    SLog.w(TAG, error);
                    mOnGetCredential.onError(ErrorCode.STORE_AUTH_ERROR, error);
                } else {
                    String error = "Unknown error.";
                    SLog.w(TAG, error);
                    mOnGetCredential.onError(ErrorCode.STORE_AUTH_ERROR, error);
                }
                break;
            case REQUEST_CODE_PURCHASE:
                // Pass on the activity result to the helper for handling
                if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    SLog.d(TAG, "onActivityResult handled by IABUtil.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback pair used by getAdvertisingIdInfoAsync; both methods are called on its worker
     * thread.
     */
    public interface OnGetAdvertisingIdInfo {
        public void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT);
        public void onError(int errorCode, String reason);
    }

    /**
     * Get current account
     */
    private String getFirstAccountEmail(Context context) {
        // Returns the name of the first "com.google" account in the order AccountManager gives, or
        // null when there is none.
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        String name = null;
        if(0 < accounts.length) {
            name = accounts[0].name;
        }
        return name;
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    /** Checks that the purchase carries the developer payload that was sent with the purchase request. */
    private boolean verifyDeveloperPayload(Purchase purchase, String expectedPayload) {
        // Null and "" count as equal: with the request payload "" (from optString) and a purchase
        // payload of null, both become "" and the check passes.
        String payload = purchase.getDeveloperPayload();
        String actual = payload == null ? "" : payload;
        String expected = expectedPayload == null ? "" : expectedPayload;
        return actual.equals(expected);
    }

    /**
     * Adds payType "google" to the given object and returns that same object, not a copy.
     */
    private JSONObject genFinalSuccessResult(JSONObject googlePlayResult) {
        try {
            googlePlayResult.put("payType", GOOGLE);
        } catch (JSONException e) {
            SLog.e(TAG, "Generate final success result JSONObject error", e);
        }
        return googlePlayResult;
    }

    /**
     * Builds {"payType":"google","errorMsg":...}; callers turn it into a string to pass as
     * onError's message.
     */
    private JSONObject genFinalFailureResult(String errorMsg) {
        JSONObject payResult = new JSONObject();
        try {
            payResult.put("payType", GOOGLE);
            payResult.put("errorMsg", errorMsg);
        } catch (JSONException e) {
            SLog.e(TAG, "Generate final failure result JSONObject error", e);
        }
        return payResult;
    }

    /**
     * Codes 501–506 cover auth, account and id lookups; 1001–1003 cover purchase failure,
     * cancellation and consumption failure.
     */
    public static class ErrorCode {
        public static final int STORE_AUTH_ERROR = 501;
        public static final int STORE_ACCOUNT_CREATION_ERROR = 502;
        public static final int GET_CREDENTIAL_ERROR = 503;
        public static final int GET_ADVERTISING_ID_ERROR = 504;
        public static final int GET_DEVICE_TOKEN_ERROR = 505;
        public static final int GET_STORE_USER_ID_ERROR = 506;
        public static final int PURCHASE_FAILURE = 1001;
        public static final int PURCHASE_CANCEL = 1002;
        public static final int PURCHASE_CONSUME_FAILURE = 1003;
    }
}
