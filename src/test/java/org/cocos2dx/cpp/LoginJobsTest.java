package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider;
import com.sydelix.lcm.store.googleplay.OnGetCredential;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The start and the automatic login (jobs 1 and 13), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @After
    public void clearSettings() throws Exception {
        AppHarness.server().settings.remove("announcement");
        AppHarness.server().settings.remove("initRefusals");
    }

    @Test
    public void launchLogsInAndCarriesTheFirstSessionsAnnouncement() throws Exception {
        String layout = "{\"title\":\"Maintenance\",\"body\":\"Tonight\"}";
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

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        String token = new JSONObject(AppHarness.await("cbRefreshToken")).getString("token");
        assertNotEquals(login.getString("token"), token);
        assertEquals(login.getString("userid"), AppHarness.server().userOf(token));
    }

    @Test
    public void aRefusedInitIsRetriedAfterFiveSecondsAndThenLogsIn() throws Exception {
        AppHarness.server().settings.put("initRefusals", "1");
        long start = System.currentTimeMillis();
        AppHarness.launch();

        JSONObject login = new JSONObject(AppHarness.await("cbLoginOK"));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals("0", AppHarness.server().settings.get("initRefusals"));
        assertFalse(login.getString("token").isEmpty());
    }

    @Test
    public void aStoreIsMadeWithoutMetaDataAndOnADeviceWithoutAGoogleAccountAddsOneForItsCredential() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(
                activity.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = null;
        new GooglePlayStoreProvider(activity, "");
        // Back, since the store keeps the project number, which later logins use, in a static field.
        info.metaData = metaData;
        AccountManager accounts = AccountManager.get(activity);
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
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            AppHarness.idle(20);
        }
        assertTrue(answer.get(), answer.get().contains("\"credential\":\"ya29."));
    }
}
