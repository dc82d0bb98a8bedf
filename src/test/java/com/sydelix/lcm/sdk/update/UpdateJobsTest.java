/*
 * Drives the forced-update flow. update() writes targetAppVersion, canSkip and urlType into the
 * harness server's settings, and clearSettings removes them after each test. launchWithUpdate
 * launches the app and polls for the newest AlertDialog, whose buttons the tests click.
 * runDownload finds the DownloadService intent the app started and runs it, and awaitActivity
 * waits for an ACTION_VIEW activity: the store page or the package installer. In these tests
 * urlType 0 opens the store page and 1 downloads the file. LCMUpdater is also used directly, to
 * get the target file path and to check download errors.
 */
package com.sydelix.lcm.sdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.galnetra.gintamadkg.lcm.LCMSDKWrap;
import com.sun.net.httpserver.HttpServer;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMError;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import lcmserver.LcmServer;

/**
 * The forced update: an init answer with forceUpdate shows the update dialog; skip logs
 * in, the store type opens the store page, the download type fetches the file (continuing a
 * partial one), checks its MD5 and starts the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    /**
     * The MIME type the installer intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";

    @After
    public void clearSettings() throws Exception {
        // Removing keys through keySet removes their entries from the map, so the next test's init
        // answer has no forceUpdate.
        AppHarness.server().settings.keySet().removeAll(Arrays.asList("targetAppVersion", "canSkip", "urlType"));
    }

    @Test
    public void skipLogsInAndTheSameVersionNeedsNoDialog() throws Exception {
        AlertDialog dialog = launchWithUpdate("2.0.0", true, 0);
        // canSkip true with urlType 0 gives a dialog with a negative (skip) button.
        assertEquals("Version 2.0.0 is out.", shadowOf(dialog).getMessage().toString());
        // Skip continues the login the update had held back.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.await("cbLoginOK");

        // The version the app already has: onUpdate resumes the login without a dialog.
        update("1.0.0", false, 0);
        AppHarness.launch();
        AppHarness.await("cbLoginOK");
        // The latest dialog is still the one from the first launch, so no new dialog was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storeUpdateOpensTheStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri market = Uri.parse("market://details?id=" + app.getPackageName());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers an activity that resolves this VIEW intent, so the package manager finds a
        // handler for the store link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);

        AlertDialog dialog = launchWithUpdate("2.0.0", false, 0);
        // With canSkip false the skip button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started activity views the store page for this package.
        assertEquals(market, awaitActivity().getData());
    }

    @Test
    public void downloadUpdateChecksMd5AndStartsTheInstaller() throws Exception {
        AlertDialog dialog = launchWithUpdate("2.0.0", false, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button only starts DownloadService; the service has to be run here before
        // any install intent appears.
        ServiceController<DownloadService> service = runDownload();

        Intent install = awaitActivity();
        assertEquals(APK, install.getType());
        // The file handed to the installer is byte-for-byte the server's file.
        assertArrayEquals(AppHarness.server().update.file, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The unfinished-task flag is cleared once the download completes.
        assertFalse(new PreferencesUtils(RuntimeEnvironment.getApplication()).getUnfinishedTaskFlag());
    }

    @Test
    public void partialFileIsContinued() throws Exception {
        LcmServer server = AppHarness.server();
        // Built only to get the path; it uses version 2.0.0 like the launch below, so both point
        // at the same file.
        String path = new LCMUpdater(RuntimeEnvironment.getApplication(), "2.0.0", "", false, 1, "", "").getTargetFilePath();
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes the first 5000 bytes as a partial download.
            out.write(server.update.file, 0, 5000);
        }
        // Cleared so that only the requests of this download are seen.
        server.update.rangesAsked.clear();

        launchWithUpdate("2.0.0", false, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runDownload();
        assertEquals(path, awaitActivity().getData().getPath());
        // Exactly one request was made, asking for byte 5000 onward.
        assertEquals(Arrays.asList("bytes=5000-"), server.update.rangesAsked);
        assertArrayEquals(server.update.file, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadReportsNoUrlOrNoNetworkAndKeepsAPartialFileWhoseFullSizeIsUnknown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<LCMError> error = new AtomicReference<>();
        LCMUpdater.ProcessChangeListener listener = new LCMUpdater.ProcessChangeListener() {
            public void onProcessChange(long current, long total) {
            }

            public void onError(LCMError e) {
                error.set(e);
            }
        };
        // An empty url yields UPDATE_DOWNLOAD_ERROR. The error is read as soon as download
        // returns, so it must be reported before that.
        new LCMUpdater(app, "3.0.0", "", false, 1, "", "").download(listener);
        assertEquals(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR, error.get().getErrorType());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, so download reports NETWORK_ERROR before contacting the url.
        shadowOf(cm).setActiveNetworkInfo(null);
        new LCMUpdater(app, "3.0.0", "http://127.0.0.1/app.apk", false, 1, "", "").download(listener);
        // Restored before the assertion so the later downloads see a network again.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(LCMError.ErrorType.NETWORK_ERROR, error.get().getErrorType());

        // A server that sends no length, then the same port closed.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the response chunked with no declared length, and closing right
            // away sends an empty body.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        chunked.start();
        String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/app.apk";
        // The first round runs with the server up; after stop(0), the second finds the same port
        // closed.
        for (int i = 0; i < 2; i++) {
            LCMUpdater updater = new LCMUpdater(app, "3.0.0", url, false, 1, "", "");
            new File(updater.getTargetFilePath()).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(updater.getTargetFilePath())) {
                // A 5000-byte partial file whose full size the server never states.
                out.write(new byte[5000]);
            }
            updater.download(listener);
            // Each round must start DownloadService, or startedDownload throws.
            startedDownload();
            // The partial file was neither cut nor grown.
            assertEquals(5000, new File(updater.getTargetFilePath()).length());
            chunked.stop(0);
        }
    }

    @Test
    public void appInfoWithAColonInAValueOrWithoutAppVersionStillLeadsToTheDialog() {
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // canSkip true and urlType 0; the message is the one the dialog shows.
        LCMUpdater updater = new LCMUpdater(activity, "2.0.0", "", true, 0, "", "Version 2.0.0 is out.");
        // The three cases: a value holding a colon, JSON without appVersion, and an empty
        // resource.
        String[] appInfos = {"{\"appVersion\":\"1.0.0\",\"url\":\"http://example.com\"}", "{\"region\":\"AP\"}", ""};
        for (int i = 0; i < appInfos.length; i++) {
            activity.appInfo = appInfos[i];
            new LCMSDKWrap(activity).onUpdate(updater);
            // Each call adds one shown dialog, so after case i there are i + 1.
            assertEquals(i + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    /** An activity whose raw resource appinfo reads as appInfo, once that is set. */
    public static class AppInfoActivity extends Activity {
        /**
         * While null, the real resources are returned.
         */
        String appInfo;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Every raw resource id reads as appInfo.
            return appInfo == null ? r : new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return new ByteArrayInputStream(appInfo.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }

    private static void update(String version, boolean canSkip, int urlType) throws Exception {
        LcmServer server = AppHarness.server();
        server.settings.put("targetAppVersion", version);
        server.settings.put("canSkip", String.valueOf(canSkip));
        // Stored as strings, the form the server's settings map holds.
        server.settings.put("urlType", String.valueOf(urlType));
    }

    /** Launches the app against an init answer with forceUpdate and waits for the update dialog. */
    private static AlertDialog launchWithUpdate(String version, boolean canSkip, int urlType) throws Exception {
        update(version, canSkip, urlType);
        AppHarness.launch();
        // Polls up to 200 rounds of idle(100) for the dialog.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            AppHarness.idle(100);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no update dialog", dialog);
        return dialog;
    }

    /** Runs the DownloadService that the app started, as the device would. */
    private static ServiceController<DownloadService> runDownload() throws Exception {
        // Runs the service as the system would: create, then a start command with flags 0 and
        // start id 1.
        return Robolectric.buildService(DownloadService.class, startedDownload()).create().startCommand(0, 1);
    }

    /** Waits for the app to start the DownloadService and returns its intent. */
    private static Intent startedDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200; i++) {
            Intent intent;
            // Drains the queue of started services; intents for other services are discarded.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            AppHarness.idle(100);
        }
        // Reached after 200 rounds of idle(100) without a DownloadService start.
        throw new AssertionError("DownloadService was not started");
    }

    private static Intent awaitActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200; i++) {
            Intent intent;
            // Drains started activities; those that are not ACTION_VIEW are discarded.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    return intent;
                }
            }
            AppHarness.idle(100);
        }
        // Reached after 200 rounds of idle(100) without a matching activity.
        throw new AssertionError("no ACTION_VIEW activity was started");
    }
}
