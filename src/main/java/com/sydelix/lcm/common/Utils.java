/*
 * Static helpers for an Android app: reading a bundled raw text resource, fingerprinting the app's
 * signing certificate, and gathering device, network, locale and time-zone details. Others choose
 * a cache directory, read manifest meta-data, check a permission or a running service, show toasts
 * and handle small strings. The class keeps no state; every method works from its arguments.
 * System services come from the given context on each call through the private getters at the end.
 */
package com.sydelix.lcm.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;

public class Utils {
    private final static String ENCODING = "utf-8";
    private final static String TAG = Utils.class.getSimpleName();
    
    /**
     * Reads the raw resource named "appinfo" into a byte buffer and decodes it as UTF-8; an
     * IOException is printed and "" returned. A missing resource yields ID 0, and openRawResource
     * then throws Resources.NotFoundException, which is not an IOException and reaches the caller.
     */
    public static String getAppInfoFromRaw(Context context) {
        String result = "";
        try (InputStream is = context.getResources().openRawResource(
                ResourceManager.getResourceId(context, "appinfo", "raw"))) {
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get PackageName.
     * 
     * @return packageName
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
    
    /**
     * Uses only the first signing certificate of this package. Returns its colon-separated digest,
     * or null if the package lookup fails.
     */
    public static String getSignatureSHA1(Context context) {
        String sign = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(getPackageName(context), PackageManager.GET_SIGNATURES);
            sign =  getSHA1FromSignature(packageInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sign;
    }
    
    /**
     * Hashes the certificate bytes with MD5 and formats the 16-byte digest as 32 uppercase hex
     * digits, zero-padded by %032x. It then puts a colon after every second digit, so "AB12CD..."
     * becomes "AB:12:CD:...". Sixteen colons are added and the last one is cut, giving 32 + 15 =
     * 47 characters.
     */
    private static String getSHA1FromSignature(byte[] rawCertKey) {
        String signatureMd5 = null;
        StringBuilder sb = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] sigatureMd5Raw = md.digest(rawCertKey);
            // Signum 1 makes BigInteger read the digest as unsigned, so a high first byte does not
            // produce a minus sign.
            String tempSignMd5 = String.format("%032x", new BigInteger(1, sigatureMd5Raw)).toUpperCase(Locale.US);

            char[] charArr = tempSignMd5.toCharArray();
            for (int index = 0; index < charArr.length; index++) {
                sb.append(charArr[index]);
                // Odd indexes 1, 3, ... 31 end each hex pair.
                if (index % 2 != 0) {
                    sb.append(Const.COLON);
                }
            }
            // The loop always leaves a colon after the final digit; dropping the last character
            // removes it.
            signatureMd5 = sb.substring(0, sb.length()-1);

            LCMLog.d(TAG, "Signature SHA1=" + signatureMd5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return signatureMd5;
    }

    /**
     * Get.
     * 
     * @return 获取当前设备的厂商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Get.
     * 
     * @return 获取当前设备的型号
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Get.
     * 
     * @return 获取当前设备运行的操作系统版本号
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" unless the SIM state is READY, so no SIM, or one not yet ready, gives an empty
     * carrier name.
     */
    public static String getCarrier(Context context) {
        String carrier = "";
        TelephonyManager tm = getTelephonyManager(context);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrier = tm.getSimOperatorName();
        }
        return carrier;
    }

    /**
     * Get.
     * 
     * @return 获取当前的网络方式,以字符串的形式获取
     * @throws LCMException
     */
    public static String getNetworkType(Context context) throws LCMException {
        // No active network is reported as LCMException rather than null. Otherwise the network
        // type name, such as "WIFI" or "MOBILE", is returned.
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            throw new LCMException("Network unavailable");
        }

        return info.getTypeName();
    }

    /**
     * Get.
     * 
     * @return 获取设备屏幕宽度
     */
    public static int getDeviceWidth(Context context) {
        // Width of the default display in pixels; getDeviceHeight below works the same way.
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Get.
     * 
     * @return 获取设备屏幕高度
     */
    public static int getDeviceHeight(Context context) {
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Get.
     * 
     * @return 返回当前时区的名称
     */
    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Get.
     * 
     * @return 返回当前的时区的offset
     */
    public static long getTimeZoneOffset() {
        // Offset from UTC in milliseconds at the current instant, so daylight saving is included;
        // e.g. a UTC+8 zone gives 8 * 3600 * 1000 = 28800000.
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Get.
     * 
     * @return device imei
     */
    public static String getImei(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm.getDeviceId();
    }

    /**
     * Get mobile SIM identification code.
     * */
    public static String getImsi(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm.getSubscriberId();
    }

    /**
     * Get.
     * 
     * @return device Mac Address
     */
    public static String getMacAddress(Context context) {
        // Reads the MAC address from the Wi-Fi service's current connection info.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public static String getLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        // Locale of the current configuration in Locale.toString form, e.g. "en_US".
        return locale.toString();
    }

    /**
     * Prefers the external cache directory when external storage is mounted, otherwise the
     * internal cache directory. Returns null only when neither can be obtained.
     */
    public static String getAppRootDir(Context context) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            LCMLog.d(TAG, "Get external cache directory successfully!");
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null) {
            LCMLog.w(TAG, "Can not get external cache directory, So get internal cache" + " directory instead!");
            cacheDir = context.getCacheDir();
        }

        String rootDir = null;
        if (cacheDir == null) {
            LCMLog.e(TAG, "Can not get cache directory! So force update function may not run successfully!");
        } else {
            rootDir = cacheDir.getAbsolutePath();
        }

        return rootDir;
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only for null or ""; a string of spaces counts as non-empty.
     */
    public static boolean isEmpty(String input) {
        if (input == null || "".equals(input)) {
            return true;
        }
        return false;
    }

    public static String encodeUrl(String str) throws UnsupportedEncodingException {
        // Encodes with the device's default charset, so non-ASCII output depends on that default.
        return URLEncoder.encode(str, Charset.defaultCharset().displayName());
    }

    /**
     * Upper-cases with the default locale; null and "" come back unchanged.
     */
    public static String toUpperCase(String str){
        if(!isEmpty(str)) {
            return str.toUpperCase(Locale.getDefault());
        }else {
            return str;
        }
    }
    
    /**
     * Read meta-data from application AndroidManifest.xml.
     */
    public static String readMetaDataFromApplication(Context context, String key) {
        // Returns null when the package lookup fails, the app has no meta-data block or the key is
        // absent. Bundle.getString also gives null when the stored value is not a string.
        ApplicationInfo appInfo = null;
        String value = null;

        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                value = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LCMLog.e(TAG, "Get meta-data error", e);
        }
        LCMLog.d(TAG, "Read meta-data from application. \nkey: " + key + "; value: " + value);
        return value;
    }
    
    /**
     * Check if has external storage permission.
     * @param context
     * @return
     */
    public static boolean hasExternalStoragePermission(Context context) {
        // checkCallingOrSelfPermission grants when either the IPC caller or this process holds the
        // permission.
        int perm = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean isServiceRunning(Context context, String serviceClassName){
        boolean isRunning = false;
        ActivityManager activityManager =
          (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 1000 running services are examined. Names are matched exactly against the full
        // class name, so a simple class name never matches.
        int maxRtnServiceNum = 1000;
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(maxRtnServiceNum);

        // An empty list returns false before anything is logged.
        if (!(serviceList.size() > 0)) {
            return false;
        }
        
        LCMLog.i(TAG, "Max number of services which will be indexed: " + maxRtnServiceNum);
        LCMLog.i(TAG, "Number of services running: " + serviceList.size());
        
        for (int i = 0; i < serviceList.size(); i++) {
          if (serviceList.get(i).service.getClassName().equals(serviceClassName)) {
            isRunning = true;
            break;
          }
        }
        
        LCMLog.i(TAG, "Is service '" + serviceClassName + "' running: " + isRunning);
        return isRunning;
     }
    
    
    /**
     * Each private getter fetches its system service from the given context on every call; nothing
     * is cached.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

}
