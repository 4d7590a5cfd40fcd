/*
 * Tracks downloads handed to NewsFlashDownloadService and routes each completion back to the
 * handler that asked for it. enqueueDownload assigns an id, stores the handler in a concurrent map
 * under that id and starts the service with the URL and the broadcast action. The service later
 * sends a local broadcast with that action, which onReceive passes to onDownloadComplete. Once the
 * last pending handler has been served, the manager asks the service to stop.
 */
package com.dradavex.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NewsFlashDownloadManager extends BroadcastReceiver {

    private static final String LOG_TAG  = "NewsFlashDownloadManager";
    private static final String broadcastAction = "newsflash_download_callback";

    /**
     * Single shared instance, created lazily by getInstance; its constructor is the only place the
     * receiver gets registered.
     */
    private static NewsFlashDownloadManager _instance;

    private ConcurrentHashMap<Long,DownloadCompleteHandler> downloadMap;
    private AtomicLong nextDownloadId;

    private NewsFlashDownloadManager()
    {
        downloadMap = new ConcurrentHashMap<Long,DownloadCompleteHandler>();
        nextDownloadId = new AtomicLong(0);
        // Registration uses the NewsFlash activity as its context, so that activity must already
        // be set when getInstance is first called.
        LocalBroadcastManager.getInstance(NewsFlash.getInstance().getActivity()).
            registerReceiver(this, new IntentFilter(broadcastAction));
    }

    public synchronized static NewsFlashDownloadManager getInstance()
    {
        if( _instance == null )
        {
            _instance = new NewsFlashDownloadManager();
        }

        return _instance;
    }

    public synchronized void setContext(Context context)
    {
        
    }

    private void onDownloadComplete(Context context, Intent intent)
    {
        try
        {
            // Ids start at 1, so the default 0 for a missing extra never matches a stored handler
            // and such a broadcast is ignored.
            Long downloadId = intent.getLongExtra("downloadId", 0);
            String fileLocation = intent.getStringExtra("fileLocation");
            Boolean success = intent.getBooleanExtra("success", true);

            if (!success)
            {
                // Handlers learn of a failure through an empty location rather than a separate
                // flag.
                fileLocation = "";
            }
            // remove both fetches and clears the entry, so a repeated broadcast for the same id
            // reaches the handler only once.
            DownloadCompleteHandler handler = downloadMap.remove(downloadId);
            if ( handler != null )
            {
                handler.onDownloadComplete(downloadId, fileLocation);
                // No pending downloads left: tell the service to shut down
                if (downloadMap.isEmpty())
                {
                    Intent downloadIntent = new Intent(NewsFlash.getInstance().getActivity(), NewsFlashDownloadService.class);
                    // The service reads status false as a shutdown request instead of a download.
                    downloadIntent.putExtra("status", false);
                    NewsFlash.getInstance().getActivity().startService(downloadIntent);
                }
            }

        } catch (Exception e)
        {
            NewsFlash.log(1, LOG_TAG, "onDownloadComplete exception: " + e.getMessage());
        }
    }

    public long enqueueDownload(String downloadUrl, DownloadCompleteHandler handler)
    {
        NewsFlash.log(3, LOG_TAG, "enqueue download");
        // incrementAndGet yields 1 on the first call, then 2, and so on, with no two threads
        // getting the same id.
        long downloadId = nextDownloadId.incrementAndGet();
        try {
            // The handler is stored before the service starts, so the completion broadcast cannot
            // arrive before its entry exists.
            downloadMap.put(downloadId, handler);

            Intent downloadIntent = new Intent(NewsFlash.getInstance().getActivity(), NewsFlashDownloadService.class);
            downloadIntent.putExtra("downloadId", downloadId);
            downloadIntent.putExtra("downloadUrl", downloadUrl);
            downloadIntent.putExtra("actionMessage", broadcastAction);
            NewsFlash.getInstance().getActivity().startService(downloadIntent);
            
            return downloadId;

        } catch (Exception e) {
            // the service never got this download, so its handler must not keep the map non-empty
            downloadMap.remove(downloadId);
            NewsFlash.log(1, LOG_TAG, "enqueue exception: " + e.getMessage());
        }

        // Callers get -1 when the service could not be started; ids handed out otherwise are
        // always positive.
        return -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(broadcastAction)) {
            // The singleton is the only registered receiver, so this call reaches the same object
            // that received the broadcast.
            NewsFlashDownloadManager.getInstance().onDownloadComplete(context, intent);
        }
    }
}
