/*
 * Launches AppActivity through AppHarness and waits for cbLoginOK. Then calls PlatformApi statics
 * or LCMSDK and checks their effects through Robolectric shadows: the vibrator, started intents,
 * window flags, connectivity, shown dialogs, a WebView's URL and log tags. The ad setup is steered
 * by the server's "advs" setting, which is removed after each test. The Facebook checks read log
 * lines under tag AppEventsLogger.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sydelix.lcm.customerserviceprovider.CustomerServiceActivity;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.authorize.AuthApiConst;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** PlatformApi, the customer-service screen (LCMSDK.showCS) and the ad providers' lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    /**
     * Removes "advs" so a later launch in the same sandbox does not get this test's ad list.
     */
    @After
    public void clearSettings() throws Exception {
        AppHarness.server().settings.remove("advs");
    }

    @Test
    public void platformApiAnswersForTheLaunchedApp() throws Exception {
        Activity activity = AppHarness.launch().get();
        AppHarness.await("cbLoginOK");
        Application app = RuntimeEnvironment.getApplication();

        // The app id and version values are those of the package under test in this Robolectric
        // configuration; the memory figure only has to be positive.
        assertEquals("com.galnetra.gintamadkg", PlatformApi.getAppId());
        assertEquals("1", PlatformApi.getVersionCode());
        assertEquals("1.0.0", PlatformApi.getVersionName());
        assertTrue(PlatformApi.getThisProcessMemeryInfo() > 0);

        PlatformApi.vibrate(120);
        // The vibrator shadow records the duration of the last request.
        assertEquals(120, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        PlatformApi.openUrl("https://example.com/news");
        // openUrl must start an ACTION_VIEW intent carrying the URL as its data; the test reads it
        // from the application's started activities.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        PlatformApi.keepScreenOn();
        // The keep-screen-on bit is checked by masking the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void networkStatusPrefersWifiThenCellularElseNone() throws Exception {
        AppHarness.launch();
        AppHarness.await("cbLoginOK");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each step changes one network type. Both connected gives 1, Wi-Fi off gives 2, and both
        // off gives 0.
        network(cm, ConnectivityManager.TYPE_WIFI, true);
        network(cm, ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(1, PlatformApi.getNetworkStatus());
        network(cm, ConnectivityManager.TYPE_WIFI, false);
        assertEquals(2, PlatformApi.getNetworkStatus());
        network(cm, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(0, PlatformApi.getNetworkStatus());
    }

    @Test
    public void eachAlertDialogShowsItsOwnText() throws Exception {
        AppHarness.launch();
        AppHarness.await("cbLoginOK");

        PlatformApi.alertDialog("first");
        PlatformApi.alertDialog("second");
        // The dialogs may be shown from posted work, so the loop idles in 50 ms steps until two
        // appear or 5 s pass. The texts are sorted because the test does not check display order.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getShownDialogs().size() < 2 && System.currentTimeMillis() < end) {
            AppHarness.idle(50);
        }
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            texts.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        Collections.sort(texts);
        assertEquals(Arrays.asList("first", "second"), texts);
    }

    @Test
    public void showCSOpensTheDomainPageAndItsResumeAndPauseUpdateTheSession() throws Exception {
        Activity activity = AppHarness.launch().get();
        String userId = new JSONObject(AppHarness.await("cbLoginOK")).getString("userid");

        LCMSDK.showCS(activity);
        // showCS only records a started intent; Robolectric does not launch it, so the test builds
        // CustomerServiceActivity from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerServiceActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CustomerServiceActivity> cs = Robolectric.buildActivity(CustomerServiceActivity.class, intent).setup();
        // The page is the first child of the content view, and its last loaded URL must be the
        // auth domain.
        WebView page = (WebView) ((ViewGroup) cs.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AuthApiConst.getDomain(), shadowOf(page).getLastLoadedUrl());
        // Resume, then pause, each update the session of the same user.
        String resumed = new JSONObject(AppHarness.await("cbRefreshToken")).getString("token");
        // The pause must yield a second cbRefreshToken, and both tokens must map to the logged-in
        // user.
        cs.pause();
        String paused = new JSONObject(AppHarness.await("cbRefreshToken")).getString("token");
        assertEquals(userId, AppHarness.server().userOf(resumed));
        assertEquals(userId, AppHarness.server().userOf(paused));
    }

    @Test
    public void facebookFromTheInitAnswerStartsWithItsAppIdAndFollowsTheLifecycle() throws Exception {
        // The list holds an unknown type and a facebook entry. Only "facebook" may appear in
        // advTypeList, and activation must use the server's appid.
        AppHarness.server().settings.put("advs",
                "[{\"advType\":\"unknownNetwork\"},{\"advType\":\"facebook\",\"advParams\":{\"appid\":\"server-app-7\"}}]");
        ActivityController<AppActivity> app = AppHarness.launch();
        AppHarness.await("cbLoginOK");

        assertEquals(Arrays.asList("facebook"), LCMSDK.advTypeList);
        assertTrue(appEvents().contains("activateApp. package=com.galnetra.gintamadkg applicationId=server-app-7"));

        // The log is cleared so only the pause and resume events are counted: exactly one
        // deactivateApp followed by one activateApp. Each step also yields a cbRefreshToken, and
        // both are awaited before reading the log.
        ShadowLog.clear();
        app.pause();
        app.resume();
        AppHarness.await("cbRefreshToken");
        AppHarness.await("cbRefreshToken");
        List<String> events = appEvents();
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("deactivateApp."));
        assertTrue(events.get(1).startsWith("activateApp."));
    }

    @Test
    public void theManifestsFacebookAppIdWinsOverTheServers() throws Exception {
        AppHarness.server().settings.put("advs",
                "[{\"advType\":\"facebook\",\"advParams\":{\"appid\":\"server-app-7\"}}]");
        // The manifest meta-data is set before launch, and activation must then carry
        // manifest-app-3 rather than the server's server-app-7.
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.facebook.sdk.ApplicationId", "manifest-app-3");
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        AppHarness.launch();
        AppHarness.await("cbLoginOK");

        assertTrue(appEvents().contains("activateApp. package=com.galnetra.gintamadkg applicationId=manifest-app-3"));
    }

    private static void network(ConnectivityManager cm, int type, boolean connected) {
        // Builds a NetworkInfo whose DetailedState and State agree, with subtype 0 and available
        // set, and registers it on the shadow for that type.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static List<String> appEvents() {
        List<String> messages = new ArrayList<>();
        // Collects, in logged order, the message text of each entry tagged AppEventsLogger.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
