package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnetra.gintamadkg.util.AndroidAdapter;
import com.galnetra.gintamadkg.util.JNIProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * The start: runs the app under Robolectric, its host. It launches AppActivity against the
 * stand-in server and waits for the login, then takes each line of standard input (or of the file
 * named by -Dapp.input): a JSON request goes to JNIProxy.loadJson, a bare name such as getLinkInfo
 * calls that AndroidAdapter method and prints what it returns, and "result OK {json}" or
 * "result CANCELED" answers the screen the app started for a result (the Facebook login).
 * Callback lines are printed as the native stand-in receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppHarness.server();
        Activity activity = AppHarness.launch().get();
        AppHarness.await("cbLoginOK");
        String input = System.getProperty("app.input", "");
        try (BufferedReader in = new BufferedReader(input.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    JNIProxy.loadJson(line);
                } else if (line.startsWith("result ")) {
                    deliverResult(activity, line.substring(7).trim());
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    System.out.println(line + " " + AndroidAdapter.class.getMethod(line).invoke(null));
                }
                AppHarness.idle(1500);
            }
        }
    }

    private static void deliverResult(Activity activity, String result) throws Exception {
        ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
        if (pending == null) {
            System.out.println("no screen waits for a result");
            return;
        }
        Intent data = new Intent();
        int code = Activity.RESULT_CANCELED;
        if (result.startsWith("OK")) {
            code = Activity.RESULT_OK;
            JSONObject extras = new JSONObject(result.substring(2).trim().isEmpty() ? "{}" : result.substring(2).trim());
            for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
                String key = keys.next();
                data.putExtra(key, extras.getString(key));
            }
        }
        shadowOf(activity).receiveResult(pending.intent, code, data);
    }
}
