/*
 * Background service that performs the downloads requested by NewsFlashDownloadManager.
 * onStartCommand either validates a download request and hands it to a thread pool, or, when the
 * status extra is false, shuts the pool down and stops itself. Each pooled task streams the URL
 * into a file under a newsflash folder, in external app storage when it is mounted and in internal
 * app storage otherwise. It then reports the outcome with a local broadcast carrying the
 * requester's action, the id, a success flag and, when a file was opened, its path.
 */
package com.dradavex.newsflash;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewsFlashDownloadService extends Service {

    private static final String LOG_TAG  = "NewsFlashDLService";

    /**
     * Set in onCreate, which the platform runs before any onStartCommand, so every broadcast below
     * can use it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * The pool is fixed at twice the processor count and the queue is unbounded, so extra
     * downloads wait in line instead of being rejected; the rejection policy only matters after
     * shutdown, where CallerRunsPolicy discards the task.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(NUMBER_OF_CORES *2, NUMBER_OF_CORES*2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadPoolExecutor.CallerRunsPolicy());

    public NewsFlashDownloadService() {
    }

    private boolean checkParams(Intent intent)
    {
        Long downloadId = intent.getLongExtra("downloadId", 0);
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String actionMessage = intent.getStringExtra("actionMessage");

        // A valid request needs a positive id plus a non-empty URL and action; 0 is also the
        // default when the id extra is absent.
        if ( downloadId > 0 && ( downloadUrl != null && !downloadUrl.isEmpty() ) && ( actionMessage != null && !actionMessage.isEmpty() ) )
        {
            return true;
        }
        return false;
    }

    private static String outputLocation(File desti, String downloadUrl) throws IOException {
        String fileLocation = desti.getAbsolutePath() + Uri.parse(downloadUrl).getLastPathSegment();
        // The result is accepted only if its canonical parent is that same parent folder, so a
        // decoded last segment leading anywhere else raises IOException, which the caller treats
        // as failing that storage choice.
        File base = desti.getAbsoluteFile().getParentFile().getCanonicalFile();
        File target = new File(fileLocation).getCanonicalFile();
        if (!base.equals(target.getParentFile())) {
            throw new IOException("Invalid file name in download url");
        }
        return fileLocation;
    }

    private void downloadPackage(Intent intent) {

        NewsFlash.log(4, LOG_TAG, "Start Download");
        Long downloadId = intent.getLongExtra("downloadId", 0);
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String actionMessage = intent.getStringExtra("actionMessage");
        // The reply uses the action named by the requester, so it reaches whichever receiver
        // registered for that action.
        Intent bIntent = new Intent(actionMessage);
        bIntent.putExtra("downloadId", downloadId);

        OutputStream output = null;
        InputStream input = null;

        try {
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            //download the file
            input = new BufferedInputStream(connection.getInputStream());
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    // Any exception here, a rejected file name included, is only logged; output
                    // stays null and the internal folder is tried next.
                    File desti = new File(NewsFlash.getInstance().getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/newsflash/tmp/");
                    if (!desti.exists()) {
                        desti.mkdirs();
                        desti.deleteOnExit();
                    }
                    String fileLocation = outputLocation(desti, downloadUrl);
                    output = new FileOutputStream(fileLocation);
                    // fileLocation is added only after its stream has opened, so a failure
                    // broadcast may carry no path.
                    bIntent.putExtra("fileLocation", fileLocation);
                } catch (Exception e) {
                    NewsFlash.log(2, LOG_TAG, "Error Creating output stream in downloads, trying internal file dir: " + e.getMessage());
                }
            }
            // Fall back to internal storage when external storage is unavailable
            if (output == null) {
                try {
                    File desti = new File(NewsFlash.getInstance().getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/newsflash/tmp/");
                    if (!desti.exists()) {
                        desti.mkdirs();
                        desti.deleteOnExit();
                    }
                    String fileLocation = outputLocation(desti, downloadUrl);
                    output = new FileOutputStream(fileLocation);
                    bIntent.putExtra("fileLocation", fileLocation);
                } catch (Exception e) {
                    NewsFlash.log(1, LOG_TAG, "Error Creating output stream internal file dir, failure: " + e.getMessage());
                }
            }
            if (output != null) {
                byte data[] = new byte[1024];

                int count;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                NewsFlash.log(3, LOG_TAG, "Download Succeeded");
                bIntent.putExtra("success", true);
                // Success returns right here, so the failure broadcast below goes out only when no
                // output could be opened or an IOException was thrown.
                mLocalBroadcastManager.sendBroadcast(bIntent);
                return;
            }

        } catch (IOException e) {
            NewsFlash.log(2, LOG_TAG, "IOException caught during download: " + e.getMessage());
        }

        // Closing errors are ignored because the download is already being reported as failed.
        try {
            if (input != null)
                input.close();

            if (output != null) {
                output.flush();
                output.close();
            }
        } catch (IOException ignored) {
        }
        NewsFlash.log(1, LOG_TAG, "Download Failed");
        bIntent.putExtra("success", false);
        mLocalBroadcastManager.sendBroadcast(bIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        NewsFlash.log(2, LOG_TAG, "Download Service was created");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        NewsFlash.log(2, LOG_TAG, "Download Service was destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NewsFlash.log(2, LOG_TAG, "Download Service start command");

        // A missing status counts as true, so ordinary download requests need not set it; only an
        // explicit false ends the service.
        if ( intent.getBooleanExtra("status", true) )
        {
            if (!checkParams(intent)) {
                // Without an action there is no receiver to notify, so the invalid request is
                // dropped silently; otherwise a failure reply lets the requester release its
                // handler.
                if (intent.getStringExtra("actionMessage") != null) {
                    Intent bIntent = new Intent(intent.getStringExtra("actionMessage"));
                    bIntent.putExtra("downloadId", intent.getLongExtra("downloadId", 0L));
                    bIntent.putExtra("success", false);
                    mLocalBroadcastManager.sendBroadcast(bIntent);
                }
                return START_NOT_STICKY;
            }
            NewsFlash.log(2, LOG_TAG, "Download Service executing download");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread, keeping the network and file work off the thread that
                    // delivers onStartCommand.
                    downloadPackage(intent);
                }
            });
        }
        else {
            NewsFlash.log(2, LOG_TAG, "Download Service intent to kill received");
            // shutdownNow discards queued downloads, so their requesters get no reply for them.
            executor.shutdownNow();
            stopSelf();
        }

        return START_NOT_STICKY;
    }
}
