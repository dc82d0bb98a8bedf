/*
 * Loads a social login provider class by reflection and forwards login and lifecycle calls to it,
 * so this module never refers to the provider's classes directly. getInstance looks up the type in
 * SocialProviderClassMap, builds the provider through its Activity constructor and caches the
 * wrapper in a static map keyed by type. getSocialAccount wraps the caller's listener in a dynamic
 * proxy that implements the provider's own callback interface, turning its success and error calls
 * back into OnGetSocialAccount calls. getInstance must succeed before the other methods, since
 * each finds the provider instance in the cache by socialType; onDestroy drops that entry.
 */
package com.sydelix.lcm.socialprovider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sydelix.lcm.sdk.LCMError;

public class SocialProvider {

	private static final String TAG = SocialProvider.class.getSimpleName();

	/**
	 * Built on first use by getSocialProviderClassMap and read only through that method.
	 */
	private static Map<String, String> socialProviderClassMap;

	/**
	 * One wrapper per social type, shared by all callers and activities until onDestroy removes
	 * it.
	 */
	private static Map<String, SocialProvider> insMap = new HashMap<String, SocialProvider>();

	/**
	 * Appended to socialType to form lookup keys: "facebook" + CALLBACK gives "facebookCallback".
	 * These must match the keys in SocialProviderClassMap.
	 */
	private final String CALLBACK = "Callback";
	private final String CALLBACK_SUCCESS = "CallbackSuccess";
	private final String CALLBACK_ERROR = "CallbackError";

	private String socialType;
	private Class<?> clazz;
	private Object instance;

	/**
	 * Listener the caller implements; the proxy built in getSocialAccount forwards the provider's
	 * own callback into it.
	 */
	public static interface OnGetSocialAccount {
		public void onSuccess(JSONObject socialJson) ;
		public void onError(int errorCode, String errorMsg) ;
	}


	public static SocialProvider getInstance(Activity activity, String socialType) {
		SPLog.init(activity);
		// A cached wrapper is returned as is, so the activity given here is used only when a type
		// is first created.
		if(socialType != null && insMap != null && insMap.get(socialType) != null){
			return insMap.get(socialType);
		}

		try {
			String className = getSocialProviderClassMap().get(socialType);
			SPLog.d(TAG, "className=" + className);
			Class<?> clazz = Class.forName(className);
			// The provider class needs a public constructor taking one Activity, or getConstructor
			// throws and nothing is cached.
			Constructor<?> constructor = clazz.getConstructor(Activity.class);

			SocialProvider provider = new SocialProvider();
			provider.socialType = socialType;
			provider.clazz = clazz;
			provider.instance = constructor.newInstance(activity);

			insMap.put(socialType, provider);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return insMap.get(socialType);
	}

	public String getSocialType() {
		return socialType;
	}

	public void getSocialAccount(final Activity activity, final OnGetSocialAccount onGetSocialAccount) {
		try {
			// For "facebook" these keys resolve to the interface name and to the method names
			// "onGetSocialAccountSuccess" and "onGetSocialAccountError".
			final String callbackClassName = getSocialProviderClassMap().get(socialType + CALLBACK);
			final String callbackSuccessMethodName = getSocialProviderClassMap().get(socialType + CALLBACK_SUCCESS);
			final String callbackErrorMethodName = getSocialProviderClassMap().get(socialType + CALLBACK_ERROR);

			// The interface is loaded through the activity's class loader and that same loader
			// defines the proxy, so the proxy matches the exact interface type the provider's
			// method declares.
			ClassLoader loader = activity.getClassLoader();
			Class callbackInterface = loader.loadClass(callbackClassName);
			Object callbackProxy = Proxy.newProxyInstance(loader, new Class[]{callbackInterface}, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getName().equals(callbackSuccessMethodName)) {
						SPLog.d(TAG, callbackSuccessMethodName);
						// The success callback is expected to carry one JSONObject argument.
						JSONObject socialJson = (JSONObject) args[0];

						onGetSocialAccount.onSuccess(socialJson);
						return null;
					} else if (method.getName().equals(callbackErrorMethodName)) {
						SPLog.d(TAG, callbackErrorMethodName);
						// The error callback is expected to carry (int code, String message); the
						// code arrives boxed as an Integer.
						int errorCode = (Integer) args[0];
						String errorMsg = (String) args[1];

						onGetSocialAccount.onError(errorCode, errorMsg);
						return null;
					} else {
						// Any method other than the two mapped callbacks ends up here; equals is
						// answered by identity with the proxy.
						return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
					}

				}
			});

			// Matched by exact parameter types (Activity, callback interface). Any failure,
			// including one thrown inside the provider, is reported to the listener's onError.
			Method method = insMap.get(socialType).clazz.getMethod("getSocialAccount", Activity.class, callbackInterface);
			method.invoke(insMap.get(socialType).instance, activity, callbackProxy);
		} catch (Exception e) {
			SPLog.e(TAG, "getSocialAccount failed.", e);
			onGetSocialAccount.onError(LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR.getErrorCode(), e.toString());
		}
	}

	/**
	 * Passes the result of a screen the provider started on to the provider. If the method is
	 * missing or throws, the failure is logged and ignored.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		SPLog.d(TAG, "onActivityResult");
		try {
			Method method = insMap.get(socialType).clazz.getMethod("onActivityResult", Activity.class, int.class,
				int.class, Intent.class);
			method.invoke(insMap.get(socialType).instance, activity, requestCode, resultCode, data);
		} catch (Exception e) {
			SPLog.e(TAG, "No method onActivityResult found.\n" + e.toString());
		}
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
		SPLog.d(TAG, "onSaveInstanceState");
		try {
			Method method = insMap.get(socialType).clazz.getMethod("onSaveInstanceState", Activity.class, Bundle.class);
			method.invoke(insMap.get(socialType).instance, activity, outState);
		} catch (Exception e) {
			SPLog.e(TAG, "No method onSaveInstanceState found.\n" + e.toString());
		}
	}

	public void onResume(Activity activity) {
		SPLog.d(TAG, "onResume");
		try {
			Method method = insMap.get(socialType).clazz.getMethod("onResume", Activity.class);
			method.invoke(insMap.get(socialType).instance, activity);
		} catch (Exception e) {
			SPLog.e(TAG, "No method onResume found.\n" + e.toString());
		}
	}

	public void onPause(Activity activity) {
		SPLog.d(TAG, "onPause");
		try {
			Method method = insMap.get(socialType).clazz.getMethod("onPause", Activity.class);
			method.invoke(insMap.get(socialType).instance, activity);
		} catch (Exception e) {
			SPLog.e(TAG, "No method onPause found.\n" + e.toString());
		}
	}

	public void onDestroy(Activity activity) {
		SPLog.i(TAG, "onDestroy()");
		// Only the cache entry is removed and the provider itself is not called. Later forwarding
		// calls on this wrapper end in their catch blocks until getInstance creates a new entry.
		insMap.remove(socialType);
	}
	
	/**
	 * Not synchronized; the table is built on first call.
	 */
	private static Map<String, String> getSocialProviderClassMap() {
		if(socialProviderClassMap == null){
			socialProviderClassMap = new SocialProviderClassMap();
		}
		return socialProviderClassMap;
	}
}
