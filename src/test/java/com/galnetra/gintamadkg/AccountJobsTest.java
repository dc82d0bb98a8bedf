/*
 * Drives the account features end to end. Each test launches AppActivity through AppHarness, sends
 * bridge commands with JNIProxy.loadJson, and waits by name for the callback string the game would
 * receive, such as cbLink or cbLoginOK. The server behind the SDK comes from AppHarness.server():
 * userOf maps a token to its user id, and a settings entry keyed "answer <path>" replaces the body
 * that path returns. The post helper acts as a second device by calling that server directly.
 * Setup waits for the first login and its link info, and teardown lets late answers arrive.
 */
package com.galnetra.gintamadkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.galnetra.gintamadkg.util.AndroidAdapter;
import com.galnetra.gintamadkg.util.JNIProxy;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.sydelix.lcm.socialprovider.SocialProviderClassMap;
import com.sydelix.lcm.socialprovider.facebook.OnGetSocialAccount;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppHarness;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The account jobs of the bridge (Login, Logout, Link, unLink, Load, reset, getLinkInfo) and LCMSDK's user calls. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ActivityController<AppActivity> app;
    /**
     * The first cbLoginOK payload, holding userid and token, which later logins are compared
     * against.
     */
    private JSONObject login;

    @Before
    public void launch() throws Exception {
        app = AppHarness.launch();
        login = new JSONObject(AppHarness.await("cbLoginOK"));
        // The login fetches the link info, which unLink needs already there.
        for (int i = 0; i < 500 && "[]".equals(AndroidAdapter.getLinkInfo()); i++) {
            AppHarness.idle(20);
        }
    }

    /**
     * Lets the answers still in flight arrive before Robolectric drops the main looper's queue, so
     * none is lost or reaches the next test's app.
     */
    @After
    public void drain() throws Exception {
        AppHarness.idle(1000);
        // Removes only the per-path answer overrides, so the next test gets the server's normal
        // answers while its other settings stay.
        AppHarness.server().settings.keySet().removeIf(key -> key.startsWith("answer "));
    }

    @Test
    public void loginMakesTheNextSessionUpdateAFreshLogin() throws Exception {
        // A Login during a live session makes the next pause and resume log in again, and the same
        // user id comes back.
        JNIProxy.loadJson("{\"method\":\"Login\"}");
        app.pause().resume();
        assertEquals(login.getString("userid"), new JSONObject(AppHarness.await("cbLoginOK")).getString("userid"));
    }

    @Test
    public void logoutResumesTheSessionAsAFreshLogin() throws Exception {
        JNIProxy.loadJson("{\"method\":\"Logout\"}");
        JSONObject again = new JSONObject(AppHarness.await("cbLoginOK"));
        // Logout is followed by an automatic login as the same user, since the server maps the new
        // token to that user, but under a new token.
        assertEquals(login.getString("userid"), AppHarness.server().userOf(again.getString("token")));
        assertNotEquals(login.getString("token"), again.getString("token"));
    }

    @Test
    public void linkOneTimeCodeIssuesACodeThatGetLinkInfoShows() throws Exception {
        String code = linkCode();
        // The code is 8 characters long, and getLinkInfo then lists it as the oneTimeCode account.
        assertEquals(8, code.length());
        assertEquals(code, linkInfo().get("oneTimeCode"));
    }

    @Test
    public void linkFacebookTakesTheProfileFromTheLoginScreenAndACancelFails() throws Exception {
        JNIProxy.loadJson("{\"method\":\"Link\",\"type\":\"facebook\"}");
        // Answering the login screen with RESULT_CANCELED ends the link with ret false and msg
        // 704.
        answerFacebook(Activity.RESULT_CANCELED, null);
        assertEquals("{\"ret\":false,\"msg\":\"704\"}", AppHarness.await("cbLink"));

        JNIProxy.loadJson("{\"method\":\"Link\",\"type\":\"facebook\"}");
        // The profile comes back as the extras id and name on the result Intent, and the id
        // becomes the facebook social account.
        answerFacebook(Activity.RESULT_OK, new Intent().putExtra("id", "1000234").putExtra("name", "Gin"));
        assertTrue(new JSONObject(AppHarness.await("cbLink")).getBoolean("ret"));
        assertEquals("1000234", linkInfo().get("facebook"));

        // A device that cannot start the login screen.
        shadowOf(app.get().getApplication()).checkActivities(true);
        JNIProxy.loadJson("{\"method\":\"Link\",\"type\":\"facebook\"}");
        assertEquals("{\"ret\":false,\"msg\":\"103\"}", AppHarness.await("cbLink"));
    }

    @Test
    public void aSocialProviderMayKeepItsCallbackInASet() throws Exception {
        SocialProviderClassMap types = new SocialProviderClassMap();
        types.put("keeping", KeepingProvider.class.getName());
        types.put("keepingCallback", OnGetSocialAccount.class.getName());
        types.put("keepingCallbackSuccess", "onGetSocialAccountSuccess");
        // Replaces the static class map by reflection so that SocialProvider resolves the type
        // "keeping" to KeepingProvider, with the callback interface and the success method name
        // looked up from the same map.
        Field map = SocialProvider.class.getDeclaredField("socialProviderClassMap");
        map.setAccessible(true);
        map.set(null, types);

        AtomicReference<String> answer = new AtomicReference<>();
        // SocialProvider hands the provider a proxy of OnGetSocialAccount, and the answer is
        // "true" only if that proxy behaves as a set element and answers equals and toString.
        SocialProvider.getInstance(app.get(), "keeping").getSocialAccount(app.get(), new SocialProvider.OnGetSocialAccount() {
            public void onSuccess(JSONObject account) {
                answer.set(account.optString("userId"));
            }

            public void onError(int errorType, String msg) {
                answer.set(msg);
            }
        });
        assertEquals("true", answer.get());
    }

    /** A social provider whose code keeps its callback in a set and answers whether it finds it there. */
    public static class KeepingProvider {
        public KeepingProvider(Activity activity) {
        }

        public void getSocialAccount(Activity activity, OnGetSocialAccount callback) throws Exception {
            // Putting the proxy into a HashSet calls its hashCode and equals, so this checks that
            // Object methods routed through the proxy neither throw nor misanswer.
            boolean kept = new HashSet<>(List.of(callback)).contains(callback) && callback.equals(callback);
            // The boolean goes under userId, which the test's onSuccess reads back with optString
            // as "true" or "false".
            callback.onGetSocialAccountSuccess(new JSONObject().put("userId", kept && callback.toString() != null));
        }
    }

    @Test
    public void theSocialTypeIsLookedUpIgnoringCaseAndAnUnknownOneIsRefused() throws Exception {
        for (String method : new String[] {"Link", "unLink", "Load"}) {
            // All three commands are sent before any answer is awaited; each answers under its own
            // callback name, so they can be checked in any order.
            JNIProxy.loadJson("{\"method\":\"" + method + "\",\"type\":\"twitter\",\"oneCode\":\"\"}");
        }
        assertEquals("{\"ret\":false,\"msg\":\"Error!no the social type\"}", AppHarness.await("cbLink"));
        assertEquals("{\"ret\":false,\"msg\":\"Error!no the social type\"}", AppHarness.await("cbUnlink"));
        assertEquals("{\"ret\":false,\"msg\":\"Error!no the social type\"}", AppHarness.await("cbLoad"));

        JNIProxy.loadJson("{\"method\":\"Link\",\"type\":\"ONETIMECODE\"}");
        // An upper-case type still selects the one-time-code link, whose message names the type in
        // its mixed-case spelling.
        assertTrue(AppHarness.await("cbLink").contains("socialType: oneTimeCode"));
    }

    @Test
    public void unlinkClearsTheLinkAndASecondUnlinkFails() throws Exception {
        linkCode();
        JNIProxy.loadJson("{\"method\":\"unLink\",\"type\":\"oneTimeCode\"}");
        assertEquals("{\"ret\":true,\"msg\":\"success\"}", AppHarness.await("cbUnlink"));
        // After unlinking, getLinkInfo still lists oneTimeCode, but with an empty account, which
        // counts as not linked.
        assertEquals("", linkInfo().get("oneTimeCode"));

        JNIProxy.loadJson("{\"method\":\"unLink\",\"type\":\"oneTimeCode\"}");
        // Unlinking what is no longer linked is refused, and the server's status 400 arrives as
        // the message.
        assertEquals("{\"ret\":false,\"msg\":\"400\"}", AppHarness.await("cbUnlink"));
    }

    @Test
    public void unlinkRightAfterALoginFetchesTheLinkInfoFirst() throws Exception {
        linkCode();
        JNIProxy.loadJson("{\"method\":\"Logout\"}");
        AppHarness.await("cbLoginOK");
        // The fresh login's link info is still on its way.
        JNIProxy.loadJson("{\"method\":\"unLink\",\"type\":\"oneTimeCode\"}");
        assertEquals("{\"ret\":true,\"msg\":\"success\"}", AppHarness.await("cbUnlink"));
    }

    @Test
    public void loadWithAnotherDevicesCodeLogsInAsItsUserAndAWrongCodeFails() throws Exception {
        JNIProxy.loadJson("{\"method\":\"Load\",\"type\":\"oneTimeCode\",\"oneCode\":\"NOSUCHCD\"}");
        assertEquals("{\"ret\":false,\"msg\":\"404\"}", AppHarness.await("cbLoad"));

        // A second user is created by a session with a different Google credential, and /auth/link
        // returns that user's one-time code in its message field.
        JSONObject other = post("/auth/session/create", null, new JSONObject().put("credential",
                "{\"loginMethod\":\"google\",\"credential\":\"ya29.load-other\"}"));
        String token = other.getString("accessToken");
        String code = post("/auth/link", token, new JSONObject().put("social_type", "oneTimeCode")).getString("message");

        JNIProxy.loadJson("{\"method\":\"Load\",\"type\":\"oneTimeCode\",\"oneCode\":\"" + code + "\"}");
        assertEquals("{\"ret\":true,\"msg\":\"success\"}", AppHarness.await("cbLoad"));
        // A successful load is followed by a login as the loaded user, after which the SDK's
        // access token belongs to that user.
        JSONObject loaded = new JSONObject(AppHarness.await("cbLoginOK"));
        assertEquals(other.getJSONObject("userInfo").getString("userId"), loaded.getString("userid"));
        assertEquals(loaded.getString("userid"), AppHarness.server().userOf(LCMSDK.getAccessToken()));
    }

    @Test
    public void resetGivesANewUserAndSwitchUserGoesBackToAListedOne() throws Exception {
        String old = login.getString("userid");
        JNIProxy.loadJson("{\"method\":\"reset\"}");
        assertEquals("{\"ret\":true,\"msg\":\"success\"}", AppHarness.await("cbReset"));
        String fresh = new JSONObject(AppHarness.await("cbLoginOK")).getString("userid");
        assertNotEquals(old, fresh);

        AtomicReference<List<String>> ids = new AtomicReference<>();
        // Collects each returned IdBean's lid; the callback may run later, so the list is read
        // through AppHarness.until.
        LCMSDK.getAllUserIds(app.get(), (list, error) -> {
            List<String> lids = new ArrayList<>();
            for (IdBean id : list) {
                lids.add(id.getLid());
            }
            ids.set(lids);
        });
        // After a reset, both the old and the new user ids are listed for the account.
        assertTrue(AppHarness.until(ids).containsAll(List.of(old, fresh)));

        AtomicReference<String> switched = new AtomicReference<>();
        // The callback receives the users from before and after the switch, so the expected text
        // is fresh>old.
        LCMSDK.switchUser(app.get(), old, (before, after, token, error) ->
                switched.set(before.getUserId() + ">" + after.getUserId()));
        assertEquals(fresh + ">" + old, AppHarness.until(switched));
        assertEquals(old, String.valueOf(LCMSDK.getCurrentUser().getUserId()));
        assertEquals(old, AppHarness.server().userOf(LCMSDK.getAccessToken()));
    }

    @Test
    public void aResumeRefusedWith403ReportsTheSessionOccupiedWhileOtherErrorsStartANewSession() throws Exception {
        LCMApplication application = (LCMApplication) app.get().getApplication();
        // An access token the server does not know makes resume refresh the session, and
        // cbRefreshToken carries a new token for the same user.
        application.setAccessToken("expired");
        LCMSDK.resume(app.get());
        String token = new JSONObject(AppHarness.await("cbRefreshToken")).getString("token");
        assertEquals(login.getString("userid"), AppHarness.server().userOf(token));

        // Another device loads this user with its one-time code.
        JSONObject other = post("/auth/session/create", null, new JSONObject().put("credential",
                "{\"loginMethod\":\"google\",\"credential\":\"ya29.occupier\"}"));
        // Another device loads this user by a one-time code that this device linked, so this
        // device's next resume is refused with 403.
        post("/auth/load", other.getString("accessToken"),
                new JSONObject().put("social_type", "oneTimeCode").put("social_account", linkCode()));
        ShadowLog.clear();
        LCMSDK.resume(app.get());
        AppHarness.idle(1000);
        // The refusal is only logged by LCMSDKWrap as status and message, and the access token
        // stays unchanged, with no new session.
        assertTrue(ShadowLog.getLogsForTag("LCMSDKWrap").stream().anyMatch(l -> l.msg.equals("403,AUTH_SESSION_OCCUPIED")));
        assertEquals(token, LCMSDK.getAccessToken());
    }

    @Test
    public void answersThatLackTheirPartsReachTheCallersAsErrors() throws Exception {
        Map<String, String> settings = AppHarness.server().settings;
        // Each override answers with an error code or without the fields the SDK reads, and every
        // call must still reach its callback as a failure.
        settings.put("answer /auth/link", "{\"code\":500,\"message\":\"busy\"}");
        JNIProxy.loadJson("{\"method\":\"Link\",\"type\":\"oneTimeCode\"}");
        assertEquals("{\"ret\":false,\"msg\":\"500\"}", AppHarness.await("cbLink"));

        settings.put("answer /auth/load", "{\"accessToken\":\"t\"}");
        JNIProxy.loadJson("{\"method\":\"Load\",\"type\":\"oneTimeCode\",\"oneCode\":\"ABCDEFGH\"}");
        assertFalse(new JSONObject(AppHarness.await("cbLoad")).getBoolean("ret"));

        settings.put("answer /auth/lid/reset", "{\"accessToken\":\"t\"}");
        JNIProxy.loadJson("{\"method\":\"reset\"}");
        assertFalse(new JSONObject(AppHarness.await("cbReset")).getBoolean("ret"));

        settings.put("answer /auth/lid/switch", "{\"accessToken\":\"t\"}");
        AtomicReference<LCMError> switched = new AtomicReference<>();
        LCMSDK.switchUser(app.get(), login.getString("userid"), (before, after, token, error) -> switched.set(error));
        assertEquals(LCMError.ErrorType.AUTH_SWITCH_USER_ERROR, AppHarness.until(switched).getErrorType());

        // An empty object for the id list gives an empty list rather than an error.
        settings.put("answer /auth/lid/list", "{}");
        AtomicReference<List<IdBean>> ids = new AtomicReference<>();
        LCMSDK.getAllUserIds(app.get(), (list, error) -> ids.set(list));
        assertTrue(AppHarness.until(ids).isEmpty());

        // A missing socialList and an entry that is not an object both make getLinkInfo fail with
        // AUTH_GET_LINK_INFO_ERROR.
        for (String info : new String[] {"{}", "{\"socialList\":[1]}"}) {
            settings.put("answer /auth/link/info", info);
            AtomicReference<LCMError> failed = new AtomicReference<>();
            LCMSDK.getCurrentUser().getLinkInfo(app.get(), (list, error) -> failed.set(error));
            assertEquals(LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR, AppHarness.until(failed).getErrorType());
        }
    }

    @Test
    public void anLCMErrorTakesTheHttpStatusAndMessageOrTheNetworkErrorWithoutAResponse() {
        byte[] body = "{\"message\":\"code not found\"}".getBytes(StandardCharsets.UTF_8);
        // With a response, the code is its HTTP status and the message is the message field of its
        // JSON body.
        LCMError http = new LCMError(new VolleyError(new NetworkResponse(404, body, Collections.emptyMap(), false)),
                LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR);
        assertEquals(404, http.getErrorCode());
        assertEquals("code not found", http.getErrorMsg());
        assertEquals(LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR, http.getErrorType());

        LCMError none = new LCMError(new VolleyError("timed out"), LCMError.ErrorType.AUTH_SESSION_ERROR);
        // Without a response, the code is 903 and the message is the VolleyError's own.
        assertEquals(903, none.getErrorCode());
        assertEquals("timed out", none.getErrorMsg());

        LCMError notJson = new LCMError(new VolleyError(new NetworkResponse(502, new byte[0], Collections.emptyMap(), false)),
                LCMError.ErrorType.AUTH_SESSION_ERROR);
        assertEquals(502, notJson.getErrorCode());
        // A body that is not JSON leaves the message null, while the status still comes through.
        assertNull(notJson.getErrorMsg());
    }

    /** Links a one-time code through the bridge and returns it. */
    private static String linkCode() throws Exception {
        JNIProxy.loadJson("{\"method\":\"Link\",\"type\":\"oneTimeCode\"}");
        JSONObject link = new JSONObject(AppHarness.await("cbLink"));
        assertTrue(link.getBoolean("ret"));
        String msg = link.getString("msg");
        // The code is the last space-separated word of the success message.
        return msg.substring(msg.lastIndexOf(' ') + 1);
    }

    /** AndroidAdapter.getLinkInfo() as socialType -> socialAccount. */
    private static JSONObject linkInfo() throws Exception {
        JSONArray rows = new JSONArray(AndroidAdapter.getLinkInfo());
        JSONObject byType = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            // A later row of the same type overwrites an earlier one in the map.
            byType.put(rows.getJSONObject(i).getString("socialType"), rows.getJSONObject(i).getString("socialAccount"));
        }
        return byType;
    }

    /** Answers the Facebook login screen that the link started. */
    private void answerFacebook(int resultCode, Intent data) throws Exception {
        ShadowActivity shadow = shadowOf(app.get());
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // Delivers the result to the activity as if the started login screen had finished, which
        // completes the pending link.
        shadow.receiveResult(started, resultCode, data);
    }

    /** A request of another device, straight to the stand-in server. */
    private static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server().url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            // The token is sent with the Bearer scheme; calls such as session creation pass null
            // and send no header.
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
