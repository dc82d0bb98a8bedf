/*
 * Holds application-wide session state for the SDK layer. This is an app-info map filled from
 * Utils.getAppInfoFromRaw, plus the access token, region, sandbox flag, store info, product id,
 * social provider and current user, each with plain accessors. Multidex is installed as the base
 * context attaches. loadAppInfo fills the map on first use and afterwards returns the cached map.
 * clear() wipes everything, so the next loadAppInfo reads the source again.
 */
package com.sydelix.lcm;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.sydelix.lcm.store.StoreProviderApplication;

import java.util.HashMap;
import java.util.Map;

public class LCMApplication extends StoreProviderApplication {

    private static final String TAG = LCMApplication.class.getSimpleName();

    private Map<String, String> appInfo = new HashMap<>();

    private String accessToken;
    private String region;
    private boolean sandbox;
    private Map<String, String> storeInfoMap;
    private String productId;
    private SocialProvider socialProvider;
    private User user;



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, after super attaches the base context and before onCreate,
        // so that classes in secondary dex files can be loaded by anything the application
        // touches.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("LCMApplication onCreate");
    }

    public Map<String, String> loadAppInfo(Context context) {
        // appInfo is never set to null in this class, so reloading in practice happens only while
        // the map is empty. If the source string is empty too, the map stays empty and every call
        // tries again.
        if(appInfo == null || appInfo.isEmpty()){
            String appInfoStr = Utils.getAppInfoFromRaw(context);
            LCMLog.d(TAG,"appInfo: "+appInfoStr);
            loadAppInfoFromString(appInfoStr);
        }
        return appInfo;
    }

    /**
     * This is a flat parser: braces and quotes are stripped, entries are split on commas, and each
     * entry is split at its first colon. Keys and values must contain no commas, braces or quotes,
     * and keys no colons.
     * Whitespace is kept, so {"a": "1"} gives a -> " 1". An entry with no colon maps its key to
     * null.
     */
    private void loadAppInfoFromString(String appInfoStr) {
        if(!Utils.isEmpty(appInfoStr)){
            // Clearing before refilling drops keys from an earlier load that the new string lacks.
            // An empty string skips this and leaves the old map untouched.
            appInfo.clear();
            String[] appInfoArr = appInfoStr.replace("{","").replace("}","").split(",");
            for (String aString : appInfoArr){
                String[] keyValuePair = aString.replace("\"","").split(":", 2);
                String[] tempPair = new String[2];
                // Copying into a fixed two-slot array leaves slot 1 null when the entry has no
                // colon, so no index error occurs. The input {} yields one entry, an empty key
                // mapped to null.
                System.arraycopy(keyValuePair,0,tempPair, 0, keyValuePair.length);
                appInfo.put(tempPair[0], tempPair[1]);
            }
        }
    }


    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String accessToken) {
        // Only the call is logged, never the token value.
        LCMLog.i(TAG,"setAccessToken invoked.");
        this.accessToken = accessToken;
    }

    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }

    public boolean getSandbox() {
        return sandbox;
    }
    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * Returns the stored map itself, so changes by a caller change the shared state.
     */
    public Map<String, String> getStoreInfoMap() {
        return storeInfoMap;
    }
    public void setStoreInfoMap(Map<String, String> storeInfoMap) {
        this.storeInfoMap = storeInfoMap;
    }

    public String getProductId() {
        return productId;
    }
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void clear() {
        // appInfo is emptied rather than set to null, so loadAppInfo can refill the same map
        // object on its next call.
        if(appInfo!=null && !appInfo.isEmpty()){
            appInfo.clear();
        }
        accessToken = null;
        region = null;
        sandbox = false;
        storeInfoMap = null;
        productId = null;
        socialProvider = null;
        user = null;
    }

    public SocialProvider getSocialProvider() {
        return socialProvider;
    }
    public void setSocialProvider(SocialProvider socialProvider) {
        this.socialProvider = socialProvider;
    }

    public User getCurrentUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }
}
