/*
 * Drives push handling end to end. start() launches the app, waits for its login, then runs
 * initSDK again on a RecordingWrap so that messages reach a handler the test can inspect; that
 * start yields a second cbLoginOK. receive() hands bundles straight to
 * LCMGcmListenerService.onMessageReceived. background() sets the process importance the shadow
 * ActivityManager reports. The tests expect that importance to decide between calling the handler
 * and posting a notification with a stored row. Results are read from the shadow
 * NotificationManager, LCMDBHelper.selectAll and the recorded messages, and controller pauses and
 * resumes the activity to trigger delivery.
 */
package com.sydelix.lcm.pushmessageprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnetra.gintamadkg.lcm.LCMSDKWrap;
import com.google.android.gms.iid.InstanceID;
import com.sydelix.lcm.common.LCMDBHelper;
import com.sydelix.lcm.pushmessageprovider.gcm.LCMGcmListenerService;
import com.sydelix.lcm.pushmessageprovider.gcm.LCMInstanceIDListenerService;
import com.sydelix.lcm.sdk.push.NotificationBean;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppHarness;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Push: a message in the foreground reaches the EventHandler; in the background it becomes
 * a status-bar notification and a stored row, delivered on the next resume (the tapped one when
 * the launch intent names it) and then cancelled and deleted; the device token is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** The app's EventHandler, recording what reaches its (empty) onRemoteMessage. */
    static class RecordingWrap extends LCMSDKWrap {
        /**
         * Each entry is message and extras joined with "|", in the order they arrived.
         */
        final List<String> messages = new ArrayList<>();

        RecordingWrap(Activity activity) {
            super(activity);
        }

        @Override
        public void onRemoteMessage(String message, String extras) {
            messages.add(message + "|" + extras);
            // Still calls the app's own handler, so recording changes nothing else.
            super.onRemoteMessage(message, extras);
        }
    }

    /**
     * Kept so tests can pause, resume and deliver new intents to the same activity.
     */
    private ActivityController<AppActivity> controller;
    private RecordingWrap wrap;
    private String userId;

    @Test
    public void foregroundMessageReachesTheHandlerAndTokenIsUploaded() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();

        // The instance id service that initPushNotification started fetches the token.
        Intent started = shadowOf(app).getNextStartedService();
        // The first started service must be the instance id service.
        assertEquals(LCMInstanceIDListenerService.class.getName(), started.getComponent().getClassName());
        // Runs the service as the system would: create, then a start command with flags 0 and
        // start id 1.
        Robolectric.buildService(LCMInstanceIDListenerService.class, started).create().startCommand(0, 1);
        // Asks for the token with the same arguments, so it can be compared with what the server
        // stored.
        String expected = InstanceID.getInstance(app).getToken("YOUR_GCM_PROJECT_NUMBER", "GCM", null);
        // The upload is asynchronous, so this polls up to 100 rounds of idle(100) until the server
        // records a token for the user.
        for (int i = 0; i < 100 && AppHarness.server().push.deviceTokenOf(userId) == null; i++) {
            AppHarness.idle(100);
        }
        assertEquals(expected, AppHarness.server().push.deviceTokenOf(userId));

        // background() was not called, so the test expects the foreground path.
        receive("hello", "{\"k\":1}");
        assertEquals(Arrays.asList("hello|{\"k\":1}"), wrap.messages);
        // Foreground messages leave no notification and no stored row.
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(new LCMDBHelper(app).selectAll().isEmpty());
    }

    @Test
    public void backgroundMessagesAreNotifiedStoredAndDeliveredOnResume() throws Exception {
        start();
        background(true);
        receive("first", "e1");
        receive("second", "e2");

        List<NotificationBean> rows = new LCMDBHelper(RuntimeEnvironment.getApplication()).selectAll();
        // Rows come back in arrival order, so index 1 is the second message.
        assertEquals(2, rows.size());
        assertEquals("second", rows.get(1).getMessage());
        assertEquals("e2", rows.get(1).getExtras());
        // Each notification is posted under the id stored in its row.
        Notification notification = shadowOf(notificationManager()).getNotification(rows.get(1).getNotificationId());
        assertNotNull(notification);
        assertEquals("second", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification title is the app's label, read through labelRes.
        assertEquals(RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getApplicationInfo().labelRes),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent carries the row's notificationId; this is how a tap names its
        // message.
        assertEquals(rows.get(1).getNotificationId(), launchIntent(notification).getIntExtra("notificationId", -1));
        // Nothing reaches the handler while the process is in the background.
        assertTrue(wrap.messages.isEmpty());

        // Back in front without a notification tap: the newest message is delivered once.
        background(false);
        // Delivery happens on resume; the pause is needed so that resume runs again.
        controller.pause().resume();
        // Only the newest message is delivered; "first" is dropped.
        assertEquals(Arrays.asList("second|e2"), wrap.messages);
        // Both notifications and both rows are gone after the delivery.
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(new LCMDBHelper(RuntimeEnvironment.getApplication()).selectAll().isEmpty());
    }

    @Test
    public void tappedNotificationIsTheOneDelivered() throws Exception {
        start();
        background(true);
        receive("first", "e1");
        receive("second", "e2");
        receive("third", "e3");
        List<NotificationBean> rows = new LCMDBHelper(RuntimeEnvironment.getApplication()).selectAll();
        // Taps the oldest notification, not the newest.
        Intent tap = launchIntent(shadowOf(notificationManager()).getNotification(rows.get(0).getNotificationId()));

        background(false);
        controller.pause();
        // The new intent has to arrive before resume, so that the resume sees which notification
        // was tapped.
        controller.newIntent(tap);
        controller.resume();
        // The tapped message wins over the newest ("third").
        assertEquals(Arrays.asList("first|e1"), wrap.messages);
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(new LCMDBHelper(RuntimeEnvironment.getApplication()).selectAll().isEmpty());
    }

    /** Launches the app, then starts the SDK once more with the recording handler and logs in. */
    private void start() throws Exception {
        controller = AppHarness.launch();
        // The login from the app's own SDK start has to be consumed before the wrap's second
        // start.
        AppHarness.await("cbLoginOK");
        wrap = new RecordingWrap(controller.get());
        wrap.initSDK();
        // This await reads the login produced by wrap.initSDK.
        userId = new JSONObject(AppHarness.await("cbLoginOK")).getString("userid");
    }

    /** Hands a message to the push service as the GCM client does. */
    private static void receive(String message, String extras) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("extras", extras);
        // Each call builds and creates a fresh service instance.
        Robolectric.buildService(LCMGcmListenerService.class).create().get().onMessageReceived("sender", data);
    }

    /** Reports the app's process to the system as in the background or in front. */
    private static void background(boolean background) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        // CACHED stands for background and FOREGROUND for front.
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Replaces the whole process list with this single entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent launchIntent(Notification notification) {
        // Reads the intent stored in the notification's PendingIntent, i.e. what a tap would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
