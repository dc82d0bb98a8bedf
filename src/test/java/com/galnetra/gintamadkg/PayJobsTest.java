/*
 * Drives the app's Pay and RequestGetBalance commands through JNIProxy.loadJson and reads the JSON
 * answers it posts back (cbPay, cbBalance) through AppHarness.await. It also checks the rules
 * beneath them: VCBundle's notify outcomes, StoreProvider's purchase error codes and LCMBankTask's
 * parsing. Each test calls login() first, which launches the app and records the user id.
 * IabHelper.setPurchaseAnswer decides what the store reports for a purchase. answer() moves the
 * SDK's domain, through the lcm.domain system property, to a local HttpServer that replies per
 * path from the static answers map; restore() moves it back afterwards and empties the map.
 */
package com.galnetra.gintamadkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galnetra.gintamadkg.util.JNIProxy;
import com.sun.net.httpserver.HttpServer;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.bank.LCMBankTask;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.googleplay.util.IabHelper;

import org.cocos2dx.cpp.AppHarness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Pay and RequestGetBalance, against the stand-in server, and the rules beneath
 * them: VCBundle's notify outcomes, StoreProvider's purchase error codes, LCMBankTask's parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Every test that buys this SKU expects the balance to rise by 6, matching the amount given to
     * the VCBundle built in purchase().
     */
    private static final String SKU = "lcm.sydelix.gintamajp.tier01_06";
    /** Answers path -> {status, body}, for the rules that need answers the stand-in never gives. */
    private static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Created on the first answer() call and kept in a static field, so later tests in the class
     * reuse the same port.
     */
    private static HttpServer fake;
    /**
     * Set by login(); purchase() and the store tests use it as the purchase context.
     */
    private Activity activity;
    /**
     * The user id from cbLoginOK, used to build the balance path that
     * unreadableBankAnswersAreErrors overrides.
     */
    private String userId;

    @Before
    public void freshBankTask() throws Exception {
        // Each test has a new Application; the task keeps the one it was first built with.
        Field task = LCMBankTask.class.getDeclaredField("mInstance");
        // setAccessible lets reflection write the field whatever its declared access.
        task.setAccessible(true);
        // A null target works only because the field is static; clearing it makes the next
        // getInstance build a task against this test's Application.
        task.set(null, null);
    }

    @After
    public void restore() throws Exception {
        // Puts back the ERROR answer that tests which set nothing rely on, such as the unpaid
        // purchase in anUnpaidPurchaseIsNotifiedAsFailureAndACancelAsCancel.
        IabHelper.setPurchaseAnswer(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
        // answer() leaves lcm.domain pointing at the local server, so it is reset here before the
        // next test logs in.
        System.setProperty("lcm.domain", AppHarness.server().url());
        // The map is static, so without this one test's overrides would answer the next test's
        // requests.
        answers.clear();
    }

    @Test
    public void aPaidPurchaseIsCreditedAndAnsweredWithTheOrderId() throws Exception {
        login();
        long before = balance();
        // Without this the ERROR answer set by restore() would make the store purchase fail.
        IabHelper.setPurchaseAnswer(IabHelper.BILLING_RESPONSE_RESULT_OK);
        JSONObject paid = pay(SKU);
        assertTrue(paid.getBoolean("ret"));
        // Only the prefix of msg is checked, because its exact value differs from purchase to
        // purchase.
        assertTrue(paid.getString("msg").startsWith("LCM"));
        assertEquals(before + 6, balance());
    }

    @Test
    public void anUnpaidPurchaseIsNotifiedAsFailureAndACancelAsCancel() throws Exception {
        login();
        long before = balance();
        // The purchase answer is still ERROR here, so the store fails. Comparing toString output
        // also checks that no key beyond ret and msg is present.
        assertEquals(new JSONObject().put("ret", false).put("msg", "Purchase failure and notify success").toString(),
                pay(SKU).toString());
        IabHelper.setPurchaseAnswer(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
        assertEquals("Purchase cancel and notify success", pay(SKU).getString("msg"));
        // Neither the failed nor the cancelled purchase changed the balance.
        assertEquals(before, balance());
    }

    @Test
    public void anUnlistedSkuIsRefused() throws Exception {
        login();
        JSONObject answer = pay("no.such.sku");
        assertFalse(answer.getBoolean("ret"));
        // The refusal message names the SKU it could not find.
        assertEquals("Error:no this sku no.such.sku", answer.getString("msg"));
    }

    @Test
    public void inSandboxTheStoreIsSkippedAndTheBundleCredited() throws Exception {
        LCMApplication app = (LCMApplication) RuntimeEnvironment.getApplication();
        // The sandbox flag is set before login() launches the app. The purchase answer stays
        // ERROR, so the credit asserted below can only come from a purchase that skipped the
        // store.
        app.loadAppInfo(app).put("sandbox", "true");
        login();
        long before = balance();
        assertTrue(pay(SKU).getBoolean("ret"));
        assertEquals(before + 6, balance());
    }

    @Test
    public void aSuccessfulPurchaseWhoseNotifyFailsKeepsTheNotifyCode() throws Exception {
        login();
        ((LCMApplication) activity.getApplication()).setSandbox(true);
        fakeOrders();
        // A 200 answer carrying orderStatus "0500" yields error code 500: a numeric status in a
        // 200 body becomes the code.
        answer("/bank/order/notify", 200, "{\"orderStatus\":\"0500\",\"paidBalance\":3}");
        Object[] done = purchase();
        // The wallet slot is null when notify fails, even though the purchase itself succeeded.
        assertNull(done[0]);
        assertError(500, LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR, done[3]);
        // On a non-200 answer the HTTP status (404) becomes the code instead.
        answer("/bank/order/notify", 404, "{\"message\":\"no order\"}");
        assertError(404, LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR, purchase()[3]);
    }

    @Test
    public void aFailureOrCancelIsNotifiedWithItsStatusLeadingAFailedNotifysCode() throws Exception {
        login();
        fakeOrders();
        // The purchase answer is ERROR from restore(), so the store fails and notify then gets
        // HTTP 503.
        answer("/bank/order/notify", 503, "{\"message\":\"busy\"}");
        Object[] failed = purchase();
        // 1503 is 1000 + 503: for a failure the HTTP status is led by 1. The cancel below gets
        // 2503, led by 2.
        assertError(1503, LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR, failed[3]);
        // orderId T9 is the transactionId from fakeOrders, and payType names the store used.
        assertEquals("{\"orderId\":\"T9\",\"payType\":\"google\"}", failed[1].toString());
        IabHelper.setPurchaseAnswer(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
        Object[] cancelled = purchase();
        assertError(2503, LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR, cancelled[3]);
        // A cancel carries no payInfo, unlike the failure above.
        assertNull(cancelled[1]);
        // A 200 notify with orderStatus "0400" counts as a notify success for the cancel: code
        // 400, with the memo passed through.
        answer("/bank/order/notify", 200, "{\"orderStatus\":\"0400\",\"memo\":\"m\"}");
        cancelled = purchase();
        assertError(400, LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS, cancelled[3]);
        assertEquals("m", cancelled[2]);
        // A store that cannot be made is a failure, notified with empty payInfo.
        ((LCMApplication) activity.getApplication()).setStoreInfoMap(Map.of("storeType", "X", "apiProvider", "X"));
        answer("/bank/order/notify", 200, "{\"orderStatus\":\"0500\"}");
        Object[] noStore = purchase();
        assertError(500, LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_SUCCESS, noStore[3]);
        assertEquals("{\"orderId\":\"T9\",\"payType\":\"\"}", noStore[1].toString());
    }

    @Test
    public void theStoresCancelPassesAsCancelAndItsErrorsAsFailure() throws Exception {
        login();
        LCMApplication app = (LCMApplication) activity.getApplication();
        // Builds the store directly against the harness server, bypassing VCBundle and the bank.
        StoreProvider store = StoreProvider.getInstance(activity, app.getStoreInfoMap(), AppHarness.server().url());
        JSONObject item = new JSONObject().put("sku", SKU).put("developerPayLoad", "T1");
        AtomicReference<Object[]> error = new AtomicReference<>();
        // Each callback stores {code, payload}; onComplete uses 0 as the code so both shapes fit
        // one reference.
        StoreProvider.OnPurchase listener = new StoreProvider.OnPurchase() {
            @Override
            public void onComplete(JSONObject info) {
                error.set(new Object[] {0, info});
            }

            @Override
            public void onError(int errorCode, String msg) {
                error.set(new Object[] {errorCode, msg});
            }
        };
        store.purchase(activity, item, listener);
        // The ERROR answer from restore() yields PURCHASE_FAILURE, with a JSON payload in place of
        // a message.
        Object[] failed = until(error);
        assertEquals(StoreProvider.ErrorCode.PURCHASE_FAILURE, failed[0]);
        assertEquals("google", new JSONObject((String) failed[1]).getString("payType"));
        // Cleared so that until() waits for the second purchase's callback instead of returning
        // the first one at once.
        error.set(null);
        IabHelper.setPurchaseAnswer(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
        store.purchase(activity, item, listener);
        assertEquals(StoreProvider.ErrorCode.PURCHASE_CANCEL, until(error)[0]);
    }

    @Test
    public void unreadableBankAnswersAreErrors() throws Exception {
        login();
        // Unparseable JSON and an empty object both end in the generic "LCM error" message.
        answer("/bank/vcbundle/list", 200, "not json");
        assertEquals("LCM error", pay(SKU).getString("msg"));
        answer("/bank/vcbundle/list", 200, "{}");
        assertEquals("LCM error", pay(SKU).getString("msg"));
        // On a non-200 answer the body's message field becomes the Pay answer's msg.
        answer("/bank/vcbundle/list", 500, "{\"message\":\"down\"}");
        assertEquals("down", pay(SKU).getString("msg"));
        // Only the balance path is overridden. The answer still has ret false, count 0 and type
        // "902".
        answer("/bank/balance/" + userId, 200, "oops");
        JNIProxy.loadJson("{\"method\":\"RequestGetBalance\"}");
        assertEquals(new JSONObject().put("ret", false).put("count", 0).put("type", "902").toString(),
                AppHarness.await("cbBalance"));
    }

    private void login() throws Exception {
        activity = AppHarness.launch().get();
        // cbLoginOK carries the user id under the key userid.
        userId = new JSONObject(AppHarness.await("cbLoginOK")).getString("userid");
    }

    private static JSONObject pay(String sku) throws Exception {
        // Pay only needs productId; its answer arrives asynchronously as cbPay.
        JNIProxy.loadJson(new JSONObject().put("method", "Pay").put("productId", sku).toString());
        return new JSONObject(AppHarness.await("cbPay"));
    }

    private static long balance() throws Exception {
        JNIProxy.loadJson("{\"method\":\"RequestGetBalance\"}");
        JSONObject answer = new JSONObject(AppHarness.await("cbBalance"));
        // Each caller therefore also asserts that the balance call succeeded and is counted in
        // jewels.
        assertTrue(answer.getBoolean("ret"));
        assertEquals("jewel", answer.getString("type"));
        return answer.getLong("count");
    }

    /** Buys SKU through VCBundle; gives {wallet, payInfo, memo, error}. */
    private Object[] purchase() throws Exception {
        AtomicReference<Object[]> done = new AtomicReference<>();
        // The four callback arguments are stored as one array so that until() can wait for them
        // together.
        new VCBundle(SKU, "6 jewels", "tier01", 6, "0.99 USD", 0.99, "USD").purchase(activity, "m",
                (wallet, payInfo, memo, error) -> done.set(new Object[] {wallet, payInfo, memo, error}));
        // Returns null if the callback never ran within until's limit.
        return until(done);
    }

    private static void assertError(int code, LCMError.ErrorType type, Object error) {
        // Fails with ClassCastException if the slot holds something other than an LCMError.
        assertEquals(code, ((LCMError) error).getErrorCode());
        assertEquals(type, ((LCMError) error).getErrorType());
    }

    private static <T> T until(AtomicReference<T> ref) throws InterruptedException {
        // Polls for up to 250 rounds of AppHarness.idle(20), stopping at the first non-null value.
        // Returns null on timeout, which makes the callers' assertions fail.
        for (int i = 0; i < 250 && ref.get() == null; i++) {
            AppHarness.idle(20);
        }
        return ref.get();
    }

    private static void fakeOrders() throws Exception {
        // The order id T9 later shows up in the failure payInfo that the tests assert on.
        answer("/bank/order/create", 200, "{\"transactionId\":\"T9\"}");
    }

    /** Points the SDK at the fake server, which answers path with status and body. */
    private static void answer(String path, int status, String body) throws Exception {
        if (fake == null) {
            // Port 0 lets the system pick a free port; the actual one is read back from
            // getAddress().
            fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fake.createContext("/", ex -> {
                // Only the path is matched, so query strings are ignored. A path with no entry
                // gets 404 with body "{}".
                String[] a = answers.getOrDefault(ex.getRequestURI().getPath(), new String[] {"404", "{}"});
                byte[] data = a[1].getBytes(StandardCharsets.UTF_8);
                // The exact byte length is sent, so the client reads a fixed-length body.
                ex.sendResponseHeaders(Integer.parseInt(a[0]), data.length);
                ex.getResponseBody().write(data);
                ex.close();
            });
            fake.start();
        }
        // A later call for the same path replaces the earlier answer. ConcurrentHashMap is used
        // because the server's handler thread reads the map while the test thread writes to it.
        answers.put(path, new String[] {String.valueOf(status), body});
        // Every SDK request now goes to this server, including paths the test did not set.
        System.setProperty("lcm.domain", "http://127.0.0.1:" + fake.getAddress().getPort());
    }
}
