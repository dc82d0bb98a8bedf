/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager. The login starts the login
 * screen for result (intent action LOGIN_ACTION, request code LOGIN_REQUEST_CODE); its answer
 * comes back through the activity's onActivityResult and the CallbackManager: RESULT_OK with the
 * profile ("id" required, "name", "email", "birthday", "gender", "link", "locale", optional
 * "token") as the data intent's extras gives onSuccess, RESULT_CANCELED gives onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                Bundle profile = data == null ? null : data.getExtras();
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || profile == null || profile.get("id") == null) {
                    callback.onError(new FacebookException("Login failed: no user id in the answer."));
                } else {
                    // The login screen issues the token; a fresh one when its answer names none.
                    String token = profile.getString("token", UUID.randomUUID().toString());
                    callback.onSuccess(new LoginResult(new AccessToken(token, String.valueOf(profile.get("id")), profile)));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
