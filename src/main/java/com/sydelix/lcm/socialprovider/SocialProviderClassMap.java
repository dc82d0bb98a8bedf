/*
 * Fixed lookup table read by SocialProvider: for each social type it holds the provider class
 * name, and under the type plus "Callback", "CallbackSuccess" and "CallbackError" the callback
 * interface and that interface's success and error method names.
 */
package com.sydelix.lcm.socialprovider;

import java.util.HashMap;

public class SocialProviderClassMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
	private final String CALLBACK = "Callback";
	private final String CALLBACK_SUCCESS = "CallbackSuccess";
	private final String CALLBACK_ERROR = "CallbackError";

	public SocialProviderClassMap() {
		put("facebook", "com.sydelix.lcm.socialprovider.facebook.FacebookSocialProvider");
		put("facebookCallback", "com.sydelix.lcm.socialprovider.facebook.OnGetSocialAccount");
		put("facebookCallbackSuccess", "onGetSocialAccountSuccess");
		put("facebookCallbackError", "onGetSocialAccountError");
	}
}
