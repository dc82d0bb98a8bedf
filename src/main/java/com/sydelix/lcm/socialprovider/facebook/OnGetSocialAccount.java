package com.sydelix.lcm.socialprovider.facebook;

import org.json.JSONObject;

/**
 * The answer of FacebookSocialProvider.getSocialAccount. SocialProvider implements it by proxy and
 * finds the two methods by the names in SocialProviderClassMap.
 */
public interface OnGetSocialAccount {

    /** @param socialJson the account from FacebookGraphUser.toJson() */
    void onGetSocialAccountSuccess(JSONObject socialJson);

    /** @param errorCode one of FacebookSocialProvider.ErrorCode */
    void onGetSocialAccountError(int errorCode, String errorMsg);
}
