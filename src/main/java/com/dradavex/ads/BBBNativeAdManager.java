/*
 * Turns ad network data into native ads and keeps the latest loaded ad for each placement name.
 * createNativeAd builds an ad and registers it at once when both images are local files. Otherwise
 * it queues each remote image with the system download manager. onDownloadComplete reads each
 * finished file, copies it to internal storage and passes it to loadImageSucceed or
 * loadImageFailed, which report to BBBMediator. A single lazily created instance holds the
 * placement map, the pending-download map and the download manager, and two nested tasks send GET
 * and form POST requests off the main thread, handing each response body to a listener.
 */
package com.dradavex.ads;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class BBBNativeAdManager {
    private static final String LOG_TAG = "BBBNativeAdManager";

    /**
     * Keyed by placement name. Each load replaces the whole placement with a new one that holds
     * only the new ad, so an earlier ad of that placement can no longer be found by id.
     */
    private HashMap<String, BBBNativeAdPlacement> nativeAdDictionary = new HashMap<>();

    private static BBBNativeAdManager instance;

    /**
     * Assigned only in the constructor. It is null when BBBAds had no context at the first
     * getInstance call, and then every remote image load is reported as failed.
     */
    private DownloadManager dm;

    private static int availableUniqueId = 0; //always corresponds to the first unused uniqueId.

    /**
     * Fetches each given URL in turn and calls the listener once per URL with the body. Each line
     * read gets a single trailing newline, so lines ending in CRLF come back ending in newline
     * only. A URL that throws is printed and skipped, its listener call does not happen, and the
     * remaining URLs still run.
     */
    public static class SendRequest extends AsyncTask<String, Void, Void> {
        private BBBRequestListener listener;

        public SendRequest(BBBRequestListener listener) {
            this.listener = listener;
        }

        /**
         * Without a listener the responses are read and then dropped.
         */
        public SendRequest() {
        }

        @Override
        public Void doInBackground(String... strings) {
            for (String urlString : strings) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    InputStream inputStream;

                    inputStream = urlConnection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                    String line = "", fullConnection = "";

                    while ((line = br.readLine()) != null) {
                        fullConnection = fullConnection.concat(line + "\n");
                    }
                    inputStream.close();
                    br.close();
                    if (listener != null) {
                        listener.onResponse(fullConnection);
                    }
                    urlConnection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            return null;
        }

    }

    /**
     * Posts only the first map, as a form body with URL-encoded values. For example, {a=1, b=x y}
     * becomes "a=1&b=x+y", in HashMap iteration order. An empty map makes deleteCharAt(-1) throw;
     * the catch logs it and the listener is not called.
     */
    public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void> {
        private String urlString;
        private BBBRequestListener listener;

        public SendPostRequest(String urlString, BBBRequestListener listener) {
            this.urlString = urlString;
            this.listener = listener;
        }

        public SendPostRequest(String urlString) {
            this.urlString = urlString;
        }

        @Override
        public Void doInBackground(HashMap<String, Object>... postData) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                StringBuilder content = new StringBuilder();
                HashMap<String, Object> dict = postData[0];
                // Keys are appended as given, without encoding; only values pass through
                // URLEncoder. A null value becomes the text "null".
                for (String key : dict.keySet()) {
                    content.append(key);
                    content.append("=");
                    content.append(URLEncoder.encode(String.valueOf(dict.get(key)), "UTF-8"));
                    content.append("&");
                }
                // Drops the trailing & left by the loop.
                content.deleteCharAt(content.length() - 1);

                String postContent = content.toString();

                conn.setRequestProperty("Content-Length", Integer.toString(postContent.getBytes().length));

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(postContent);
                wr.flush();
                wr.close();

                InputStream inputStream;

                // Reading the response waits for the server's reply. An error status makes
                // getInputStream throw, which lands in the catch below.
                inputStream = conn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                String line = "", fullConnection = "";

                while ((line = br.readLine()) != null) {
                    fullConnection = fullConnection.concat(line + "\n");
                }
                inputStream.close();
                br.close();
                if (listener != null) {
                    listener.onResponse(fullConnection);
                }

            } catch (Exception e) {
                BBBLogger.log(1, LOG_TAG, "could not send post request for url: " + urlString);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Maps each pending download id to its ad. Every downloading ad has an entry here for each
     * remote image: the main image, the icon or both.
     */
    private HashMap<Long, BBBNativeAd> downloadMap;

    /**
     * Creates the one instance on first use. Its constructor then fixes, for the life of that
     * instance, whether a download manager is available.
     */
    public static BBBNativeAdManager getInstance() {
        if (instance == null) {
            instance = new BBBNativeAdManager();
        }

        return instance;
    }

    /**
     * Handles one finished download: it looks up the status by id, reads the file through the
     * content resolver, stores a copy named after the id, and reports success or failure for the
     * ad that owns that id. Every branch ends by removing the id from downloadMap. That removal
     * must come after the report, because both report methods look the ad up in the map; an id
     * that is not in the map is logged there and ignored.
     */
    public void onDownloadComplete(final Context context, Intent intent) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "onDownloadComplete");
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if (dm != null) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Cursor c = dm.query(q);
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Only a successful status leads to reading the file. Any other status is reported
                // as a failure, with its numeric value in the reason.
                if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    byte[] byteArray = null;
                    String storageSerialPath = null;
                    try {
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Uri uri = Uri.parse(uriString);
                        ContentResolver resolver = context.getContentResolver();
                        AssetFileDescriptor afd  = resolver.openAssetFileDescriptor(uri, "r");
                        FileInputStream fis = afd.createInputStream();
                        // The descriptor supplies the file's offset and length. An array of the
                        // full length is allocated and filled by a single read call, and readCount
                        // is only logged.
                        int astart = (int) afd.getStartOffset();
                        int aend = (int) afd.getLength();
                        byteArray = new byte[aend];
                        int readCount;
                        try {
                            readCount = fis.read(byteArray, astart, aend);
                        } finally {
                            fis.close();
                        }

                        BBBLogger.log(Log.DEBUG, LOG_TAG, "Read " + readCount + " bytes from input stream");

                        // Naming the copy after the download id keeps the two images of one ad
                        // apart. For example, ids 41 and 42 become NativeAds/41 and NativeAds/42.
                        String fileName = Long.toString(downloadId);

                        storageSerialPath = writeImageToStorage(byteArray, fileName);
                        if (storageSerialPath == null) {
                            loadImageFailed(downloadId, "could not write image to storage");
                        }
                    } catch (Exception e) {
                        // A failure while reading also reports failure. storageSerialPath stays
                        // null, so the success call below is skipped.
                        BBBLogger.log(1, LOG_TAG, "On download complete error: " + e.getMessage());
                        loadImageFailed(downloadId, e.getMessage());
                    }
                    // only reached with a path when reading and storing the image worked
                    if (storageSerialPath != null) {
                        loadImageSucceed(downloadId, storageSerialPath, byteArray);
                    }
                } else {
                    loadImageFailed(downloadId, "download manager status " + c.getInt(columnIndex));
                }
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
                loadImageFailed(downloadId, "cursor is null");
            }
        } else {
            loadImageFailed(downloadId, "download manager is null");
        }
        downloadMap.remove(downloadId);
    }

    /**
     * Entry point for a network that holds an ad's data. Each call takes the next id from the
     * static counter, so ids count up 0, 1, 2 across all placements. The outcome reaches the
     * network through BBBMediator: loadSucceeded once the ad is registered, or loadFailed from
     * enqueue or from the image handlers.
     */
    public static void createNativeAd(final BBBNetwork network,
                                      final String placementName,
                                      final String title,
                                      final String description,
                                      final String imageUrl,
                                      final String iconUrl,
                                      final String actionText,
                                      final HashMap<String, Object> advertiserData) {

        BBBLogger.log(Log.DEBUG, LOG_TAG, "createNativeAd");

        final BBBNativeAd nativeAd = new BBBNativeAd(network, availableUniqueId);
        availableUniqueId++;

        nativeAd.setTitleText(title);
        nativeAd.setMainText(description);
        nativeAd.setActionText(actionText);
        nativeAd.setPlacementName(placementName);
        nativeAd.setMainImgUrl(imageUrl);
        nativeAd.setIconImgUrl(iconUrl);
        nativeAd.setAdvertiserData(advertiserData);

        // Both URLs must be local for the ad to be registered at once, without image bytes.
        // Otherwise the remote images are downloaded, and a local one is used as its file path.
        if (isLocalUrl(imageUrl) && isLocalUrl(iconUrl)) {
            nativeAd.setMainFilePath(imageUrl);
            nativeAd.setIconFilePath(iconUrl);
            BBBMediator.loadSucceeded(network);
            BBBNativeAdPlacement nativeAdPlacement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
            nativeAdPlacement.addNativeAd(nativeAd);
            // Replaces any existing placement with the same name, just as loadImageSucceed does.
            getInstance().nativeAdDictionary.put(nativeAd.getPlacementName(), nativeAdPlacement);
        } else {
            getInstance().enqueue(nativeAd);
        }

    }

    /**
     * Private, so instances come only from getInstance. The download manager is looked up once
     * here from the app context.
     */
    private BBBNativeAdManager() {
        downloadMap = new HashMap<>();

        if ((BBBAds.getInstance() != null) && (BBBAds.getContext() != null)) {
            dm = (DownloadManager) BBBAds.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        } else {
            dm = null;
        }
    }

    /**
     * Starts the download of each remote image hidden from notifications and from the Downloads
     * UI. Each id later arrives through onDownloadComplete.
     */
    private void enqueue(BBBNativeAd nativeAd) {

        String imageUrl = nativeAd.getMainImgUrl(), iconUrl = nativeAd.getIconImgUrl();

        if (dm != null) {
            // Storage must be mounted before anything is queued. Otherwise no image is queued and
            // the failure goes to the mediator at once.
            if (isExternalStorageAvailable()) {

                // A local image is used directly as its file path; the download manager only
                // takes web URLs. The ids are stored on the ad so loadImageSucceed can tell which
                // image finished.
                if (isLocalUrl(imageUrl)) {
                    nativeAd.setMainFilePath(imageUrl);
                } else {
                    DownloadManager.Request imgRequest = new DownloadManager.Request(Uri.parse(imageUrl));
                    imgRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    imgRequest.setVisibleInDownloadsUi(false);
                    // The map entry lets onDownloadComplete find this ad from the broadcast's id
                    // alone.
                    long imgId = dm.enqueue(imgRequest);
                    nativeAd.setMainImgId(imgId);
                    downloadMap.put(imgId, nativeAd);
                }

                if (isLocalUrl(iconUrl)) {
                    nativeAd.setIconFilePath(iconUrl);
                } else {
                    DownloadManager.Request iconRequest = new DownloadManager.Request(Uri.parse(iconUrl));
                    iconRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    iconRequest.setVisibleInDownloadsUi(false);
                    long iconId = dm.enqueue(iconRequest);
                    nativeAd.setIconImgId(iconId);
                    // An ad with two remote images has two map entries that point at the same
                    // object.
                    downloadMap.put(iconId, nativeAd);
                }
            } else {
                BBBLogger.log(1, LOG_TAG, "unable to read/write to phone");
                BBBMediator.loadFailed(nativeAd.getNetwork(), new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_NO_STORAGE));
            }
        } else {
            BBBLogger.log(1, LOG_TAG, "failed to intialize downloadmanager");
            BBBMediator.loadFailed(nativeAd.getNetwork(), new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));

        }
    }

    private static boolean isLocalUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme().contains("file");
    }

    /**
     * True only for the mounted state; storage that is mounted read-only returns false.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * For an unknown name it logs and returns null, and the three report methods rely on that null
     * to stop early.
     */
    public BBBNativeAdPlacement getNativeAdPlacement(String name) {
        if (!nativeAdDictionary.containsKey(name)) {
            BBBLogger.log(1, LOG_TAG, "NativeAdPlacement: " + name + " does not exist.");
            return null;
        }

        return nativeAdDictionary.get(name);
    }

    /**
     * Finds the ad by placement and then by id, and forwards the click to the network that
     * supplied it. A missing placement or id is logged and ignored. The impression and delete
     * reports below follow the same steps.
     */
    public void reportNativeAdClick(int uniqueId, String placement) {
        BBBNativeAdPlacement adPlacement = getNativeAdPlacement(placement);
        if(adPlacement == null) {
            BBBLogger.log(1, LOG_TAG, "No native ad found for placement: " + placement);
            return;
        }

        BBBNativeAd nativeAd = adPlacement.getAdById(uniqueId);
        if(nativeAd == null) {
            BBBLogger.log(1, LOG_TAG, "No native ad found for id: " + uniqueId);
            return;
        }

        nativeAd.getNetwork().onNativeAdClick(nativeAd);
    }

    public void reportNativeAdImpression(int uniqueId, String placement) {
        BBBNativeAdPlacement adPlacement = getNativeAdPlacement(placement);
        if(adPlacement == null) {
            BBBLogger.log(1, LOG_TAG, "No native ad found for placement: " + placement);
            return;
        }

        BBBNativeAd nativeAd = adPlacement.getAdById(uniqueId);
        if(nativeAd == null) {
            BBBLogger.log(1, LOG_TAG, "No native ad found for id: " + uniqueId);
            return;
        }

        nativeAd.getNetwork().onNativeAdImpression(nativeAd);
    }

    public void reportNativeAdDelete(int uniqueId, String placement) {
        BBBNativeAdPlacement adPlacement = getNativeAdPlacement(placement);
        if(adPlacement == null) {
            BBBLogger.log(1, LOG_TAG, "No native ad found for placement: " + placement);
            return;
        }

        BBBNativeAd nativeAd = adPlacement.getAdById(uniqueId);
        if(nativeAd == null) {
            BBBLogger.log(1, LOG_TAG, "No native ad found for id: " + uniqueId);
            return;
        }

        nativeAd.getNetwork().onNativeAdDelete(nativeAd);
    }

    /**
     * Called once per finished image. The placement is published only after the last remote image
     * arrives.
     */
    public void loadImageSucceed(long id, String storageSerialPath /* local path to image*/, byte[] imageData) {
        BBBNativeAd nativeAd;
        // An id that is no longer in the map, such as one already handled and removed, is logged
        // at level 2 and dropped.
        nativeAd = downloadMap.get(id);
        if(nativeAd == null) {
            BBBLogger.log(2, LOG_TAG, "nativeAd is null for id:" + id);
            return;
        }

        // The id tells which of the ad's images this file is. Main and icon are checked
        // separately.
        if(nativeAd.getMainImgId() == id) {
            nativeAd.setMainFilePath(storageSerialPath);
            nativeAd.setMainImgData(imageData);
        }

        if(nativeAd.getIconImgId() == id) {
            nativeAd.setIconFilePath(storageSerialPath);
            nativeAd.setIconImgData(imageData);
        }

        //check if both images have been downloaded, or are local
        if((nativeAd.getMainImgData() != null || isLocalUrl(nativeAd.getMainImgUrl())) &&
                (nativeAd.getIconImgData() != null || isLocalUrl(nativeAd.getIconImgUrl())) &&
                nativeAd.getMainFilePath() != null &&
                nativeAd.getIconFilePath() != null) {

            // This is reached only after each remote image delivered bytes. The path checks hold
            // unless a setter was given null, because paths start as empty strings.
            BBBNativeAdPlacement nativeAdPlacement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
            nativeAdPlacement.addNativeAd(nativeAd);

            BBBLogger.log(Log.DEBUG, LOG_TAG, "download complete: " + nativeAd.getPlacementName());
            nativeAdDictionary.put(nativeAd.getPlacementName(), nativeAdPlacement);
            BBBMediator.loadSucceeded(nativeAd.getNetwork());
        }
    }

    /**
     * Sends NATIVEAD_IMAGE_LOAD_FAILED, with the reason attached, to the mediator for the owning
     * ad. The ad's data is left untouched. If the ad has a second remote image, that image's later
     * success still finds this image's data null, and the placement is not published.
     */
    public void loadImageFailed(long id, String reason) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "loadImageFailed");
        BBBNativeAd nativeAd = downloadMap.get(id);
        if(nativeAd == null) {
            BBBLogger.log(2, LOG_TAG, "nativeAd is null for id: " + id);
            return;
        }

        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_IMAGE_LOAD_FAILED);
        event.addData("reason", reason);

        BBBMediator.loadFailed(nativeAd.getNetwork(), event);
    }

    /**
     * Registers an ad with no image handling at all. It replaces the placement of that name and
     * reports success at once, without checking image data or paths.
     */
    public void loadSucceeded(BBBNativeAd ad) {
        BBBNativeAdPlacement adPlacement = new BBBNativeAdPlacement(ad.getPlacementName());
        adPlacement.addNativeAd(ad);

        BBBLogger.log(Log.DEBUG, LOG_TAG, "load succeeded: " + ad.getPlacementName());
        nativeAdDictionary.put(ad.getPlacementName(), adPlacement);
        BBBMediator.loadSucceeded(ad.getNetwork());
    }

    /**
     * mkdir returns false both when it fails and when the directory already exists, so existence
     * is checked afterwards instead. The directory lives under the app's internal files directory.
     */
    private File createDirectoryStructure() {
        File path = new File(BBBAds.getContext().getFilesDir(), "NativeAds");
        path.mkdir();
        if (!path.exists()) {
            BBBLogger.log(1, LOG_TAG, "Could not create directory NativeAds in internal storage");
            path = null;
        }
        return path;
    }

    /**
     * Returns the written file's path, or null when the directory is missing or writing throws.
     */
    private String writeImageToStorage(byte[] bytes, String filename) {
        String internalStoragePath = null;
        try {
            File path = createDirectoryStructure();
            if(path == null) {
                return null;
            }

            File fileDesc = new File(path, filename);
            // An existing file with the same name is overwritten, so a reused download id replaces
            // the earlier image.
            FileOutputStream fos = new FileOutputStream(fileDesc);
            fos.write(bytes);
            fos.close();
            BBBLogger.log(Log.DEBUG, LOG_TAG, "Wrote " + bytes.length + " bytes into " + fileDesc.getPath());

            internalStoragePath = fileDesc.getPath();
        } catch (Exception e) {
            BBBLogger.log(1, LOG_TAG, "BBBNativeAdManager: " + e.getMessage());
        }

        return internalStoragePath;
    }
}
