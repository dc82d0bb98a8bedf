/*
 * Fetches the GCM device token asynchronously whenever the service receives a start command or a
 * token refresh. The token is passed to the static listener when one is set. Errors are only
 * logged.
 */
package com.sydelix.lcm.pushmessageprovider.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider.PushMessageListener;

public class LCMInstanceIDListenerService extends InstanceIDListenerService {
	
	private static final String TAG = LCMInstanceIDListenerService.class.getSimpleName();
	/**
	 * Static, so one listener set from outside is shared by every instance and outlives onDestroy.
	 */
	public static PushMessageListener listener;
	
	private static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	
	@Override
	public void onCreate() {
		super.onCreate();
		PMPLog.i(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PMPLog.i(TAG, "onDestroy()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PMPLog.d(TAG, "onStartCommand()");
		// Each start command triggers a fresh fetch before the start is handed to the superclass.
		doGetDeviceToken("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		PMPLog.d(TAG, "onTokenRefresh()");
		doGetDeviceToken("onTokenRefresh");
	}
		
	private void doGetDeviceToken(String from) {
		// Both callbacks run from GCMUtil. Without a listener, a fetched token is only logged.
		GCMUtil.doGetDeviceTokenAsync(getApplicationContext(), PROJECT_NUMBER, new GCMUtil.OnGetDeviceToken() {
			@Override
			public void onGetDeviceToken(String deviceToken) {
				PMPLog.d(TAG, "doGetDeviceTokenAsync success. deviceToken: " + deviceToken);
				if (listener != null) {
					listener.onDeviceTokenRefresh(deviceToken);
				}
			}
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				PMPLog.e(TAG, "doGetDeviceTokenAsync error. \n" + "errorCode: " + errorCode + "\n" + "errorMsg: " + errorMsg);	
			}
		});
	}

}
