package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.StoreClassMap;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider;
import com.sydelix.lcm.store.googleplay.OnGetCredential;
import com.sydelix.lcm.store.googleplay.OnGetStoreAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lcmserver.AuthRoutes;

/** The start, the automatic login and the first session's announcement, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Runs after each test, because the server object outlives the test. It removes the fixed keys
     * and, by prefix, every "answer " override, so one test's server behaviour never reaches the
     * next.
     */
    @After
    public void clearSettings() throws Exception {
        AppHarness.server().settings.remove("announcement");
        AppHarness.server().settings.remove("initRefusals");
        AppHarness.server().settings.keySet().removeIf(key -> key.startsWith("answer "));
    }

    @Test
    public void launchLogsInAndCarriesTheFirstSessionsAnnouncement() throws Exception {
        String layout = "{\"title\":\"Maintenance\",\"body\":\"Tonight\"}";
        // The layout is put before launch so the first session carries it; the exact string must
        // come back in cbLoginOK.
        AppHarness.server().settings.put("announcement", layout);
        AppHarness.launch();

        JSONObject login = new JSONObject(AppHarness.await("cbLoginOK"));
        assertFalse(login.getString("userid").isEmpty());
        assertEquals(login.getString("userid"), AppHarness.server().userOf(login.getString("token")));
        assertEquals(layout, login.getString("announcement"));
    }

    @Test
    public void theTimersSessionUpdateOfTheSameUserRefreshesTheToken() throws Exception {
        AppHarness.launch();
        JSONObject login = new JSONObject(AppHarness.await("cbLoginOK"));

        // idleFor moves the main looper's clock three minutes ahead without real waiting, so work
        // scheduled on it can run; the refreshed token must differ from the login's yet belong to
        // the same user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        String token = new JSONObject(AppHarness.await("cbRefreshToken")).getString("token");
        assertNotEquals(login.getString("token"), token);
        assertEquals(login.getString("userid"), AppHarness.server().userOf(token));
    }

    @Test
    public void aRefusedInitIsRetriedAfterFiveSecondsAndThenLogsIn() throws Exception {
        // "1" has the server refuse one init. The test then expects a retry no sooner than 5000 ms
        // of real time, and "0" left in the setting afterwards.
        AppHarness.server().settings.put("initRefusals", "1");
        long start = System.currentTimeMillis();
        AppHarness.launch();

        JSONObject login = new JSONObject(AppHarness.await("cbLoginOK"));
        // Time is measured from before launch, which itself idles 500 ms, so this is only a lower
        // bound on the retry delay.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals("0", AppHarness.server().settings.get("initRefusals"));
        assertFalse(login.getString("token").isEmpty());
        // The retry's timer leaves no thread behind.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
    }

    @Test
    public void aSessionUpdateWithoutItsUserIsASessionError() throws Exception {
        ActivityController<AppActivity> app = AppHarness.launch();
        AppHarness.await("cbLoginOK");
        // Answers the update path with a body that has an access token but no user. The log is
        // cleared first so only entries from this resume can match "102,AUTH_SESSION_ERROR" under
        // tag LCMSDKWrap.
        AppHarness.server().settings.put("answer /auth/session/update", "{\"accessToken\":\"t\"}");
        ShadowLog.clear();
        LCMSDK.resume(app.get());
        AppHarness.idle(1000);
        assertTrue(ShadowLog.getLogsForTag("LCMSDKWrap").stream().anyMatch(l -> l.msg.equals("102,AUTH_SESSION_ERROR")));
    }

    @Test
    public void aFailedAnnouncementCheckLeavesResumeUpdatingTheSession() throws Exception {
        Activity activity = AppHarness.launch().get();
        AppHarness.await("cbLoginOK");
        // "not json" makes the announcement check fail. A fresh Events handler must then get
        // ANNOUNCEMENT_ERROR, and once the override is removed a resume must still deliver a
        // token.
        AppHarness.server().settings.put("answer " + AuthRoutes.ANNOUNCEMENT_PATH, "not json");
        Events events = new Events();
        LCMSDK.init(activity, events);
        // until yields null if no error arrives within about 10 s, and this line then fails with a
        // NullPointerException.
        assertEquals(LCMError.ErrorType.ANNOUNCEMENT_ERROR, AppHarness.until(events.error).getErrorType());

        AppHarness.server().settings.remove("answer " + AuthRoutes.ANNOUNCEMENT_PATH);
        LCMSDK.resume(activity);
        assertNotNull(AppHarness.until(events.token));
    }

    @Test
    public void aRegionWithoutAHostConfigStopsInitWithAnError() throws Exception {
        Activity activity = AppHarness.launch().get();
        AppHarness.await("cbLoginOK");
        // The region is changed in the map that loadAppInfo returns and put back in finally, so
        // later tests in the sandbox see the old value even if the assertion fails.
        Map<String, String> appInfo = ((LCMApplication) activity.getApplication()).loadAppInfo(activity);
        String region = appInfo.put("region", "XX");
        try {
            Events events = new Events();
            LCMSDK.init(activity, events);
            assertEquals(LCMError.ErrorType.LCM_ERROR, AppHarness.until(events.error).getErrorType());
        } finally {
            appInfo.put("region", region);
        }
    }

    /** The host's handler of LCMSDK events, keeping the last token and error. */
    private static class Events implements LCMSDK.EventHandler {
        /**
         * until polls these references while the main looper runs; each keeps only the last value
         * set.
         */
        final AtomicReference<String> token = new AtomicReference<>();
        final AtomicReference<LCMError> error = new AtomicReference<>();

        public void onSessionUpdate(String token, User user) {
            this.token.set(token);
        }

        public void onSessionError(LCMError error) {
            this.error.set(error);
        }

        /**
         * The remaining events are not needed by these tests and are ignored.
         */
        public void onUpdate(LCMUpdater updater) {
        }

        public void onRemoteMessage(String message, String extras) {
        }

        public void onAnnouncement(LCMAnnouncement message) {
        }
    }

    @Test
    public void aStoreIsMadeWithoutMetaDataAndOnADeviceWithoutAGoogleAccountAddsOneForItsCredential() throws Exception {
        // A bare Activity is used, not AppActivity, so no login runs. Clearing the package's
        // metaData lets the first provider be built with no meta-data at all.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(
                activity.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = null;
        new GooglePlayStoreProvider(activity, "");
        // Back, since the store keeps the project number, which later logins use, in a static field.
        info.metaData = metaData;
        AccountManager accounts = AccountManager.get(activity);
        // The credential is requested before any Google account exists, and the account is added
        // only afterwards. until then polls for the answer, which must hold a credential starting
        // with "ya29.".
        shadowOf(accounts).addAuthenticator("com.google");
        AtomicReference<String> answer = new AtomicReference<>();
        new GooglePlayStoreProvider(activity, "").getStoreCredential(activity, new OnGetCredential() {
            public void onGetToken(String token) {
                answer.set(token);
            }

            public void onError(int errorCode, String error) {
                answer.set(error);
            }
        });
        shadowOf(accounts).addAccount(new Account(AppHarness.ACCOUNT, "com.google"));
        String token = AppHarness.until(answer);
        // Passing the answer as the message shows the whole text, error included, when the check
        // fails.
        assertTrue(token, token.contains("\"credential\":\"ya29."));
    }

    @Test
    public void aStoreMayKeepItsCallbacksInASet() throws Exception {
        // Keys prefixed with the provider name KEEPING give the class to load, plus the callback
        // interface and success method for each request. The map replaces StoreProvider's static
        // storeClassMap through reflection.
        StoreClassMap types = new StoreClassMap();
        types.put("KEEPING", KeepingStore.class.getName());
        types.put("KEEPINGStoreAccountCallback", OnGetStoreAccount.class.getName());
        types.put("KEEPINGStoreAccountCallbackSuccess", "onSuccess");
        types.put("KEEPINGStoreCredentialCallback", OnGetCredential.class.getName());
        types.put("KEEPINGStoreCredentialCallbackSuccess", "onGetToken");
        Field map = StoreProvider.class.getDeclaredField("storeClassMap");
        map.setAccessible(true);
        map.set(null, types);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With store type GOOGLE and API provider KEEPING, getInstance must end up in
        // KeepingStore. Both answers must be "true", one from the account request and one from the
        // credential request.
        StoreProvider store = StoreProvider.getInstance(activity, Map.of(StoreProvider.KEY_STORE_TYPE, "GOOGLE",
                StoreProvider.KEY_API_PROVIDER, "KEEPING"), "example.com");
        List<String> answers = new ArrayList<>();
        store.getStoreAccount(activity, new StoreProvider.OnGetStoreAccount() {
            public void onSuccess(String storeUserId, String deviceToken, String advertisingId) {
                answers.add(storeUserId);
            }

            public void onError(int errorCode, String error) {
                answers.add(error);
            }
        });
        store.getStoreCredential(activity, new StoreProvider.OnGetCredential() {
            public void onGetToken(String token) {
                answers.add(token);
            }

            public void onError(int errorCode, String error) {
                answers.add(error);
            }
        });
        assertEquals(List.of("true", "true"), answers);
    }

    /** A store whose code keeps its callbacks in a set and answers whether it finds them there. */
    public static class KeepingStore {
        public KeepingStore(Activity activity, String domain) {
        }

        public void getStoreAccount(Activity activity, OnGetStoreAccount callback) {
            // Adding the callback to a HashSet and looking it up calls its hashCode and equals;
            // "true" means both work on the object the store receives.
            callback.onSuccess(String.valueOf(new HashSet<>(List.of(callback)).contains(callback)), "", "");
        }

        public void getStoreCredential(Activity activity, OnGetCredential callback) {
            // The answer is "true" when the received callback equals itself and its toString is
            // not null.
            callback.onGetToken(String.valueOf(callback.equals(callback) && callback.toString() != null));
        }
    }
}
