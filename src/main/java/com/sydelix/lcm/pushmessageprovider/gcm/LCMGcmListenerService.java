/*
 * Handles incoming GCM events and routes them either to a PushMessageListener or to the status
 * bar. The listener is taken from GCMPushMessageProvider in onCreate and can be replaced through
 * setPushMessageListener on the instance published in mInstance. Delete, sent and send-error
 * events go straight to the listener. A received message goes to the listener only while the app
 * is in the foreground. Otherwise the service posts a notification under a random id and stores
 * the message and extras in GCMDBHelper under that same id.
 */
package com.sydelix.lcm.pushmessageprovider.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider.PushMessageListener;

public class LCMGcmListenerService extends GcmListenerService {
	
	private static final String TAG = LCMGcmListenerService.class.getSimpleName();
	private PushMessageListener mListener;
	private GCMDBHelper dbHelper;
	
    /**
     * Assigned in onCreate and cleared in onDestroy.
     */
    public static LCMGcmListenerService mInstance;
            
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		PMPLog.d(TAG, "onDeletedMessages()");
		if (mListener != null) {
			mListener.onDeletedMessages();
		}
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		PMPLog.d(TAG, "onMessageReceived()");

		// Either value is null when the bundle lacks the key, and it is passed on unchanged.
		String extras = data.getString("extras");
		String message = data.getString("message");
		PMPLog.d(TAG, "From: " + from);
		PMPLog.d(TAG, "Extras: " + extras);
		PMPLog.d(TAG, "Message: " + message);
		
		boolean isAppRunningForeground = GCMUtil.isAppRunningForeground(getApplicationContext());
		if (isAppRunningForeground) {
			// With no listener set, a foreground message is dropped: it is neither shown nor
			// stored.
			if (mListener != null) {
				mListener.onMessageReceived(from, message, extras);
			}
		} else {
			// The same id serves as the notification id, the PendingIntent request code and the
			// stored row's key. Distinct ids keep a new notification from replacing an earlier
			// one.
			int notificationId = GCMUtil.genRandomInt(1, Integer.MAX_VALUE);
			showStatusBarNotification(notificationId, from, message, extras);
			// onCreate normally sets dbHelper, so this only rebuilds it when it is still null at
			// this point.
			if (dbHelper == null) {
				dbHelper = new GCMDBHelper(getApplicationContext());
			}
			dbHelper.insert(notificationId, message, extras);
		}
	}

	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
		PMPLog.d(TAG, "onMessageSent()");
		PMPLog.d(TAG, "msgId: " + msgId);
		if (mListener != null) {
			mListener.onMessageSent(msgId);
		}
	}

	@Override
	public void onSendError(String msgId, String error) {
		super.onSendError(msgId, error);
		PMPLog.d(TAG, "onSendError()");
		PMPLog.d(TAG, "msgId: " + msgId + "\n" + "error: " + error);
		if (mListener != null) {
			mListener.onSendError(msgId, error);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		PMPLog.i(TAG, "onCreate()");
		
		// The listener is read once here, so a later listener in the provider reaches this service
		// only through setPushMessageListener.
		mListener = GCMPushMessageProvider.getPushMessageListener();
        LCMGcmListenerService.mInstance = this;
		dbHelper = new GCMDBHelper(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PMPLog.i(TAG, "onDestroy()");		
		// Only the static reference is cleared; mListener and dbHelper stay on the destroyed
		// instance.
		LCMGcmListenerService.mInstance = null;
	}

	/**
	 * This method will create a notification on status bar.
	 *
	 */
	@SuppressWarnings("deprecation")
	private void showStatusBarNotification(int notificationId, String from, String message, String extras) {
		PMPLog.d(TAG, "Show notification on status bar!");
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = this.getApplicationInfo().icon;
		CharSequence appLabel = this.getText(this.getApplicationInfo().labelRes);
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, appLabel, when);
		
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The extra category narrows the launcher intent to activities that also declare it.
		notificationIntent.addCategory("com.sydelix.lcm.category.LAUNCHER");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", notificationId);
		notificationIntent.putExtras(bundle);

		// Using notificationId as the request code gives each notification its own PendingIntent.
		// FLAG_ONE_SHOT lets that intent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		// Plain assignment replaces any existing flags, so a tapped notification is
		// auto-cancelled.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;

		notification.setLatestEventInfo(getApplicationContext(), appLabel, message, contentIntent);

		// Send the notification.
		notificationManager.notify(notificationId, notification);
	}
	
    /**
     * This affects only this instance and lasts until the next onCreate reads the provider again.
     */
    public void setPushMessageListener(PushMessageListener listener) {
    	PMPLog.d(TAG, "Invoke setPushMessageListener");
    	mListener = listener;
    }
        
}
