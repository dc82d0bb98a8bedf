package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.galnetra.gintamadkg.lcm.LCMSDKWrap;
import com.sydelix.lcm.sdk.LCMSDK;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity and the app's start: it starts the SDK through LCMSDKWrap, initialises
 * PlatformApi and forwards its lifecycle to LCMSDK. getContext() is the engine activity's.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformApi.init(getApplicationContext(), this);
        new LCMSDKWrap(this).initSDK();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LCMSDK.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LCMSDK.pause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LCMSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LCMSDK.onNewIntent(this, intent);
    }

    @Override
    protected void onDestroy() {
        LCMSDK.onDestroy(this);
        super.onDestroy();
    }
}
