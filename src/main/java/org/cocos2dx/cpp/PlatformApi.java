/*
 * Static bridge that gives game code access to Android services: package name and versions,
 * network type, vibration, opening links, keeping the screen on, process memory and alert dialogs.
 * init stores a Context and an Activity in static fields, and every public method other than init
 * reads one of them, so init must run first. Package queries go through PackageManager, the others
 * through system services or the Activity window, and dialogs are posted to the UI thread.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Vibrator;
import android.view.WindowManager;

public class PlatformApi {

    /**
     * Only init assigns these fields and nothing checks them for null, so a call made before init
     * throws NullPointerException.
     */
    private static Context m_context;
    static Activity m_activity;

    public static void init (Context context, Activity activity) {
        m_context = context;
        m_activity = activity;
    }

    /**
     * APPID
     */
    public static String getAppId() {
        String s = "";
        try {
            PackageManager pm = m_context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(m_context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            s = pinfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup gives the caller an empty string instead of an exception;
            // getVersionCode and getVersionName follow the same rule.
            return "";
        }
        return s;
    }

    /**
     * ビルドバージョンを返す.
     */
	public static String getVersionCode() {
        String s = "";
        try {
            PackageManager pm = m_context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(m_context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // The integer versionCode is returned as decimal text, for example 12 becomes "12".
            s = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return s;
    }

    /**
     * 外部表示用のバージョンを返す
     */
	public static String getVersionName() {
        String s = "";
        try {
            PackageManager pm = m_context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(m_context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            s = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return s;
    }

    /**
     * ネットワーク接続状況のチェック
     * 現在の接続状態 0:未接続 1:wifi 2:cellular
     */
    public static int getNetworkStatus() {

        ConnectivityManager conMan = (ConnectivityManager)
                m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 端末によってはネットワーク種別が存在せず null が返る
        NetworkInfo _cellularInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo _wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing network type gives a null state, which never equals CONNECTED and so counts as
        // not connected.
        NetworkInfo.State _cellularState = _cellularInfo != null ? _cellularInfo.getState() : null;
        NetworkInfo.State _wifiState = _wifiInfo != null ? _wifiInfo.getState() : null;

        int _networkState = 0;
        // Wi-Fi is tested first, so when Wi-Fi and cellular are both connected the result is 1.
        if (_wifiState == NetworkInfo.State.CONNECTED) {
            _networkState = 1; // wifi
        } else if (_cellularState == NetworkInfo.State.CONNECTED) {
            _networkState = 2; // cellular
        }
        return _networkState;
    }

    /**
     * バイブ.
     * @param t 時間(ミリ秒)
     */
	public static void vibrate(long t) {
        Vibrator vib = (Vibrator) m_context.getSystemService( Context.VIBRATOR_SERVICE );
        vib.vibrate(t);
    }

    /**
     * URL呼び出し
     */
	public static void openUrl(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a Context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK. If no installed app handles the URI, startActivity throws
		// ActivityNotFoundException.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(it);
	}

    /**
     * スクリーン点灯
     */
    public static void keepScreenOn() {
        // Nothing here clears this flag, so the screen stays on while this window is shown.
        m_activity.getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * キーの読み込み
     */
    @SuppressWarnings("unused")
    private static Object readKey(Context context, String keyName)
    {
        Object data = null;
        try {
            ApplicationInfo appi = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle b = appi.metaData;
            data = b.get(keyName);

        } catch (PackageManager.NameNotFoundException e) {
        }
        // Returns null when the package lookup fails or the key is absent.
        return data;
    }

    /**
     * 現在のメモリ使用量取得
     */
    public static int getThisProcessMemeryInfo() {
        ActivityManager am = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();

        //Memory Status
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[]{pid});
        // One pid is passed, so the array has one entry. getTotalPrivateDirty reports kilobytes,
        // for example 20480 for 20 MB.
        return memoryInfoArray[0].getTotalPrivateDirty();
    }

    /**
     * アラートダイアログ
     */
    public static void alertDialog(String content){

        // Each dialog shows the text of its own call.
        Thread thread = new Thread(){
            // The background thread only posts work, because dialogs must be built on the UI
            // thread. alertDialog returns before the dialog appears.
            @Override
            public void run() {
                m_activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {

                        // The Activity is used as the builder's context because a dialog needs an
                        // activity window.
                        new AlertDialog.Builder(m_activity)
                                .setMessage(content)
                                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    // The handler is empty because AlertDialog buttons dismiss the
                                    // dialog on their own.
                                    @Override
                                    public void onClick(DialogInterface dialog,int whichButton) {

                                    }
                                })
                                .show();
                    }
                });
            }
        };
        thread.start();
    }
}
