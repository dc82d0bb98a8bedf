package com.sydelix.lcm.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file at extra "KeyDownloadURL" to extra "KeyDownloadPATH" on a background thread,
 * continuing a partial file with a Range request. The task stays recorded in PreferencesUtils
 * until it is done, so a service the system restarts without an intent resumes it. Progress and
 * errors go to LCMUpdater's process-change listener. One download runs at a time; the service
 * stops itself when it ends.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    private Thread worker;
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker != null) {
            LCMLog.w(TAG, "A download is running already.");
            return START_STICKY;
        }
        final PreferencesUtils prefs = new PreferencesUtils(this);
        if (intent != null) {
            prefs.setUTaskUrl(intent.getStringExtra("KeyDownloadURL"));
            prefs.setUTaskSPath(intent.getStringExtra("KeyDownloadPATH"));
            prefs.setUnfinishedTaskFlag(true);
        }
        if (!prefs.getUnfinishedTaskFlag()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(prefs, prefs.getUTaskUrl(), prefs.getUTaskSPath());
            }
        });
        worker.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The partial file and the unfinished task stay, so a later download continues them.
        stopped = true;
        super.onDestroy();
    }

    private void download(PreferencesUtils prefs, String url, String path) {
        LCMLog.d(TAG, "Download " + url + " to " + path);
        LCMUpdater.ProcessChangeListener listener = LCMUpdater.getProcessChangeListener();
        File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            long current = file.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(LCMUpdater.CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(LCMUpdater.CONNECTION_TIMEOUT_MS);
            if (current > 0) {
                connection.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Download answered HTTP " + status);
            }
            // A server that ignores Range answers 200 with the whole file: start over.
            if (status == HttpURLConnection.HTTP_OK) {
                current = 0;
            }
            long total = current + connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, current > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (listener != null) {
                        listener.onProcessChange(current, total);
                    }
                }
            }
            if (!stopped) {
                prefs.setUnfinishedTaskFlag(false);
                stopSelf();
            }
        } catch (IOException e) {
            LCMLog.e(TAG, e.getMessage(), e);
            if (listener != null) {
                listener.onError(new LCMError(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR));
            }
            stopSelf();
        }
    }
}
