/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken. With no Facebook server, the token
 * also keeps the profile that the login screen answered with, which GraphRequest serves.
 */
package com.facebook;

import android.os.Bundle;

public class AccessToken {

    private final String token;
    private final String userId;
    private final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    Bundle getProfile() {
        return profile;
    }
}
