/*
 * Stand-in for Google Play services' GoogleAuthUtil. With no Google server behind it, an account
 * on the device has an id derived from its name (the same name always gives the same id), and its
 * token is "ya29." followed by that id, so the SDK's server stand-in can tell the account from
 * the token. An account that is not on the device is refused, and so is a call on the main
 * thread, as the real one does.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "ya29." + getAccountId(context, accountName);
    }

    public static String getAccountId(Context context, String accountName)
            throws GoogleAuthException, IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
            if (a.name.equals(accountName)) {
                long bits = UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
                return Long.toString(bits & Long.MAX_VALUE);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
