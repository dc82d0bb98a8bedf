/*
 * Holds one pending app update and drives its download and install. The update is described by
 * target version, source URL, expected MD5, a skippable flag and a source type. For source type 0
 * there is no local file: download reports completion at once, checkMd5 passes and install opens
 * the store listing. For any other type, download and install each ask the server for the file's
 * length on a new thread, and compare it with the local file at targetFilePath. Depending on that
 * comparison, download reports done, deletes the file, or hands URL and path to DownloadService.
 * The listener given to download is also kept in a static field, so every instance shares it.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class LCMUpdater {

    /**
     * Applied only as the connect timeout in asyncGetFileSizeFromUrl, as 30 * 1000 = 30000 ms; no
     * read timeout is set there.
     */
    public static final int CONNECTION_TIMEOUT_MS = 30 * 1000;
    private static final String TAG = LCMUpdater.class.getSimpleName();

    /**
     * The code only ever tests urlType against this value, so every other value, including
     * URL_TYPE_DOWNLOAD_BACKGROUND, takes the direct-download path.
     */
    private static final int URL_TYPE_GOOGLE_PLAY = 0;
    private static final int URL_TYPE_DOWNLOAD_BACKGROUND = 1;

    /**
     * Static, so it is shared by all LCMUpdater instances and each call to download replaces it;
     * getProcessChangeListener exposes it.
     */
    private static ProcessChangeListener mProcessChangeListener;

    private Context mContext;

    /**
     * Read at call time by download, checkMd5 and install, so a path set through setTargetFilePath
     * only affects calls made after it.
     */
    private String targetFilePath;

    private String targetAppVersion;
    private String downloadUrl;
    private boolean canSkip;
    private int urlType;
    /**
     * Compared with equals against the locally computed checksum, so for non-store types it must
     * be non-null and in the same letter case that MD5.fileCheckSum produces.
     */
    private String fileMd5;
    private String description;

    public LCMUpdater(Context context, String targetAppVersion, String downloadUrl, boolean canSkip, int urlType, String fileMd5,
                      String description) {
        this.mContext = context;

        this.targetAppVersion = targetAppVersion;
        this.downloadUrl = downloadUrl;
        this.canSkip = canSkip;
        this.urlType = urlType;
        this.fileMd5 = fileMd5;
        this.description = description;

        // The path depends only on package and version, so a file left by an earlier download of
        // the same version is found again by download and install.
        this.targetFilePath = genDefaultTargetFilePath(context, targetAppVersion);
    }

    /**
     * The listener must be non-null, since every branch calls it directly; errors are only
     * reported for an offline network or an empty URL.
     */
    public void download(final ProcessChangeListener processChangeListener) {
        LCMLog.d(TAG, "Invoke download()");
        mProcessChangeListener = processChangeListener;

        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            // Store updates have nothing to fetch, so completion is reported as current == total
            // with the fixed pair (1, 1).
            processChangeListener.onProcessChange(1, 1);
        } else {
            if (NetworkUtils.isOnline(mContext)) {
                if (Utils.isEmpty(downloadUrl)) {
                    LCMLog.e(TAG, "Download url is empty.");
                    processChangeListener.onError(new LCMError(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR));
                } else {
                    // 1. compare local file size and server file size;
                    // 2. check md5 when two sizes are equal;
                    // 3. if result is ok, report the download as complete;
                    // 4. if local file size < server file size, continue download;
                    // 5. if local file size > server file size, delete, download;
                    // 6. if the server file size is unknown (-1), continue download.
                    final int fileSize = getFileSize(targetFilePath);
                    // The local size is read on the caller's thread before this request, and the
                    // callback below then runs on the worker thread that asyncGetFileSizeFromUrl
                    // starts, so listener calls and startService happen off the caller's thread.
                    asyncGetFileSizeFromUrl(downloadUrl, new OnGetFileSize() {
                        @Override
                        public void onGetFileSize(int expectedFileSize) {
                            LCMLog.d(TAG, "Compare file size.\nlocalFileSize: " + fileSize + "\nexpectedFileSize: " + expectedFileSize);

                            // file exists
                            if (isFileExist(targetFilePath) && expectedFileSize >= 0) {
                                LCMLog.d(TAG, "File exists");
                                File file = new File(targetFilePath);
                                // Example: local 5000000 bytes and server 4000000 bytes deletes
                                // the file and falls through to the service. Equal sizes with a
                                // matching MD5 report (size, size) and return without starting the
                                // service. Local 3000000 bytes keeps the file, and the service
                                // gets the same path. A missing file skips this block entirely.
                                if (fileSize > expectedFileSize) {
                                    LCMLog.d(TAG, "Local file size > expected file size, delete and download again");
                                    file.delete();
                                } else if (fileSize == expectedFileSize) {
                                    if (checkMd5()) {
                                        LCMLog.d(TAG, "Local file size == expected file size, and check MD5 success, return!You can install it now!");
                                        processChangeListener.onProcessChange(fileSize, fileSize);
                                        return;
                                    } else {
                                        LCMLog.d(TAG, "Local file size == expected file size, but check MD5 failure, delete and download again!");
                                        file.delete();
                                    }
                                } else {
                                    LCMLog.d(TAG, "Local file size < expected file size, continue download");
                                }
                            }

                            // start or resume the download
                            LCMLog.d(TAG, "Do download");
                            // DownloadService receives the URL and the destination path only
                            // through these two extras, so their keys are the contract with that
                            // service.
                            Intent intentForDownload = new Intent(mContext, DownloadService.class);
                            intentForDownload.putExtra("KeyDownloadURL", downloadUrl);
                            intentForDownload.putExtra("KeyDownloadPATH", targetFilePath);
                            mContext.startService(intentForDownload);
                        }
                    });
                }
            } else {
                processChangeListener.onError(new LCMError(LCMError.ErrorType.NETWORK_ERROR));
            }
        }
    }

    /**
     * For store updates this returns true without touching disk. Otherwise it hashes the whole
     * file at targetFilePath synchronously on the calling thread, and compares that hash with
     * fileMd5 by exact string equality.
     */
    public boolean checkMd5() {
        LCMLog.d(TAG, "Invoke checkMd5()");
        boolean result;

        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            result = true;
        } else {
            String localFileMd5 = MD5.fileCheckSum(targetFilePath);
            result = fileMd5.equals(localFileMd5);

            if (result) {
                LCMLog.d(TAG, "checkMd5(). result: " + result + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localFileMd5);
            } else {
                LCMLog.e(TAG, "checkMd5(). result: " + result + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localFileMd5);
            }
        }

        return result;
    }

    /**
     * Non-store updates repeat the server size request first, so install needs network access even
     * when the file is already complete, and it acts on the worker thread.
     */
    public void install(final Activity currentActivity) {
        LCMLog.d(TAG, "Invoke install()");
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            redirectToMarket(currentActivity);
        } else {
            asyncGetFileSizeFromUrl(downloadUrl, new OnGetFileSize() {
                @Override
                public void onGetFileSize(int expectedFileSize) {
                    // A missing file gives size 0 here. Example: server -1, local 12345 bytes and
                    // a matching MD5 installs. Server 12345 and local 12000 bytes skips the MD5
                    // check, since the && short-circuits, and does not install.
                    int fileSize = getFileSize(targetFilePath);
                    // An unknown server size (-1) leaves the check to the MD5.
                    if ((expectedFileSize < 0 || fileSize == expectedFileSize) && checkMd5()) {
                        LCMLog.d(TAG, "File exist, do install. fullPath: " + targetFilePath);
                        Intent intentSDK = new Intent(Intent.ACTION_VIEW);
                        // Needed because mContext need not be an Activity, and Android requires
                        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
                        intentSDK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        File file = new File(targetFilePath);
                        intentSDK.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        mContext.startActivity(intentSDK);
                    } else {
                        // Reached on a size or MD5 mismatch as well as on a missing file; no
                        // listener is told, only the log.
                        LCMLog.e(TAG, "File not exist, can not install!");
                    }
                }
            });
        }
    }

    /**
     * Opens the store listing of the running app's own package. It tries the market: scheme first,
     * then the https page for a browser; resolveActivity returning null means no installed app
     * handles that URI.
     */
    private void redirectToMarket(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        //try to start GooglePlay
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            //try to start Browser
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                LCMLog.e(TAG, "GooglePlay is not installed, even no browser is installed!");
            }
        }
    }

    /**
     * True only for an existing regular file; a directory at the path counts as absent.
     */
    private boolean isFileExist(String fullPath) {
        boolean isExist = false;
        File file = new File(fullPath);
        if (file.exists() && file.isFile()) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Returns 0 when the file is absent, and the int cast truncates lengths above
     * Integer.MAX_VALUE, which matches the int range of getContentLength.
     */
    private int getFileSize(String fullPath) {
        int fileSize = 0;
        if (isFileExist(fullPath)) {
            File file = new File(fullPath);
            fileSize = (int) file.length();
        }
        return fileSize;
    }

    /**
     * Receives the server's content length in bytes, or -1 when it is unknown or the request
     * failed.
     */
    private interface OnGetFileSize {
        void onGetFileSize(int fileSize);
    }

    /**
     * Starts a fresh thread on each call and opens a GET connection only to read the length
     * header. Any exception, including a malformed URL, is logged and reported as -1, which
     * download and install both treat as an unknown size.
     */
    private void asyncGetFileSizeFromUrl(final String downloadUrl, final OnGetFileSize onGetFileSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
                    connection.setRequestMethod("GET");
                    // -1 when the server gives no length or cannot be reached.
                    int fileSize = connection.getContentLength();
                    connection.disconnect();
                    onGetFileSize.onGetFileSize(fileSize);
                } catch (Exception e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    onGetFileSize.onGetFileSize(-1);
                }
            }
        }).start();
    }

    /**
     * Example: root R, a package hex hash H and version 2.1 give R/download/H_2.1.apk; hashing the
     * package name keeps it out of the file name.
     */
    private static String genDefaultTargetFilePath(Context context, String targetAppVersion) {
        String appRoot = Utils.getAppRootDir(context);
        String md5Hash = MD5.encode2Hex(Utils.getPackageName(context));
        return appRoot + "/download/" + md5Hash + "_" + targetAppVersion + ".apk";
    }

    /*--------------------------Getters and Setters-------------------*/
    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public int getUrlType() {
        return urlType;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the listener from the most recent download on any instance, or null if download has
     * not yet been called.
     */
    public static ProcessChangeListener getProcessChangeListener() {
        return mProcessChangeListener;
    }

    @Override
    public String toString() {
        return "{targetAppVersion:" + targetAppVersion +
                ", downloadUrl:" + downloadUrl +
                ", canSkip:" + canSkip +
                ", urlType:" + urlType +
                ", fileMd5:" + fileMd5 +
                ", description:" + description +
                ", targetFilePath:" + targetFilePath + "}";
    }

    /**
     * Completion is signalled here by current == total, for example (1, 1) for the store or (size,
     * size) for a verified file; onError carries NETWORK_ERROR or UPDATE_DOWNLOAD_ERROR from
     * download.
     */
    public interface ProcessChangeListener {
        void onProcessChange(long current, long total);
        void onError(LCMError error);
    }
}
