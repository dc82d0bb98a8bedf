package com.sydelix.lcm.sdk.social;

import com.google.gson.Gson;

/**
 * One social link of a user: its type ("oneTimeCode", "facebook"), the account on that service
 * (for oneTimeCode, the code) and the service's profile as JSON text. An empty account means not
 * linked.
 */
public class SocialInfo {
    private String socialType;
    private String socialAccount;
    private String socialInfo;

    public static SocialInfo parseFromJson(String jsonData) {
        return new Gson().fromJson(jsonData, SocialInfo.class);
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getSocialAccount() {
        return socialAccount;
    }

    public void setSocialAccount(String socialAccount) {
        this.socialAccount = socialAccount;
    }

    public String getSocialInfo() {
        return socialInfo;
    }

    public void setSocialInfo(String socialInfo) {
        this.socialInfo = socialInfo;
    }

    @Override
    public String toString() {
        return "{socialType:" + socialType
                + ", socialAccount:" + socialAccount
                + ", socialInfo:" + socialInfo + "}";
    }
}
