/*
 * Keeps native ads grouped by placement name and gets their images onto the device before an ad is
 * reported ready. createNativeAd builds an ad and reuses any image LocalFileManager already holds
 * under its checksum. It then either adds the ad to its placement at once or enqueues the missing
 * images with NewsFlashDownloadManager, mapping each download id to its ad. onDownloadComplete
 * reads each downloaded file and hands the bytes to loadImageSucceed, which stores them by
 * checksum and, once the ad's main and icon images are both local or absent, places the ad and
 * tells the requester. Failures go through loadImageFailed, and SendPostRequest posts form data on
 * a background thread.
 */
package com.dradavex.newsflash;

import android.content.Context;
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

/**
 * Passed as the DownloadCompleteHandler to every enqueueDownload call, so finished downloads come
 * back to onDownloadComplete on this single instance.
 */
public class NativeAdManager implements DownloadCompleteHandler {
	private static final String LOG_TAG = "NativeAdManager";
	private static NativeAdManager instance = null;

	// Manage our native ads, sort by placement
	private HashMap<String, NativeAdPlacement> placementDictionary = new HashMap<String, NativeAdPlacement>();

	// Used for download manager
	private HashMap<Long, NativeAd> downloadMap = new HashMap<Long, NativeAd>();
	/**
	 * Overwritten by each createNativeAd call and read by enqueue and the download callbacks, so
	 * results go to whichever requester called last.
	 */
	private NewsFlashRequester requester = null;

	private NativeAdManager() {
	}

  /**
   * Returns the NewsFlash folder under the app's internal files directory, or null when it cannot
   * be made. The exists check follows mkdir because mkdir returns false both on failure and when
   * the folder is already there, so only exists tells the two apart.
   */
  private File createDirectoryStructure() {
    Context context = NewsFlash.getInstance()
            .getActivity()
            .getApplicationContext();

    File parentDirectory = new File(context.getFilesDir(), "NewsFlash");
    parentDirectory.mkdir();

    if (!parentDirectory.exists()) {
      NewsFlash.log(1, LOG_TAG, "Could not create directory NewsFlash in internal storage");
      return null;
    }

    return parentDirectory;
  }
	/**
	 * Lazily creates the one instance; synchronized so two threads calling first at the same time
	 * cannot each build one.
	 */
	public static synchronized NativeAdManager getInstance() {
		if(instance == null)
			instance = new NativeAdManager();
		return instance;
	}

	/**
	 * True only for MEDIA_MOUNTED, which means mounted with read and write access; a read-only
	 * mount reports a different state and gives false.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private static boolean isLocalUrl(String url){
		// an empty url is never local
		if(url.isEmpty()){
			return false;
		}
		Uri uri = Uri.parse(url);
		String schemes = uri.getScheme();
		return schemes.contains("file");
	}

	/**
	 * Reads the whole file into an array sized to its length; any exception is logged and yields
	 * an empty array instead.
	 */
	@Deprecated
	private byte[] readImageFromStorage(File file){
		byte[] bitmap;
		try{
		bitmap = new byte[(int)file.length()];
		FileInputStream fi = null;
		fi = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fi);
		try{
		bis.read(bitmap, 0, bitmap.length);
		}finally{
		bis.close();
		}
		}catch(Exception e){
			bitmap = new byte[0];
			NewsFlash.log(2, LOG_TAG, "readImageFromStorage exception: " + e.getMessage());
		}
		return bitmap;
	}
	/**
	 * Renders each byte as two lowercase hex digits: masking with 0xFF turns byte -1 into 255,
	 * giving "ff", and byte 10 gives "a", which is padded to "0a".
	 */
	private String toHexString(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < buf.length; ++i) {
			String tmp = Integer.toHexString(0xFF & buf[i]);
			if (tmp.length() == 1) { sb.append('0'); }
			sb.append(tmp);
		}
		return sb.toString();
	}

	/**
	 * Writes the bytes to localpath inside the NewsFlash folder and returns the file's path; an
	 * empty string means the folder could not be made or the write threw.
	 */
	@Deprecated
	private String writeImageToStorage(byte[] bitmap, String localpath, String imgpath){
		String imageFilePath = "";

		try {
      File parentDirectory = createDirectoryStructure();
      if (parentDirectory == null) {
        return "";
      }

			File imageFile = new File(parentDirectory, localpath);

			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(bitmap);
			fos.close();
			NewsFlash.log(Log.DEBUG, LOG_TAG, "Wrote " + bitmap.length + " bytes into " + imageFile.getPath());

			imageFilePath = imageFile.getPath();

		} catch (Exception e) {
			NewsFlash.log(1, LOG_TAG, "NativeAdManager exception: " + e.getMessage());
		}

		return imageFilePath;
	}

	public void clearAllNativeAds(){
		placementDictionary.clear();
	}

	/**
	 * Drops the whole placement, so the next createNativeAd for that name starts a new
	 * NativeAdPlacement; NativeAdPlacement.loadImages calls this before asking for images again.
	 */
	public void clearNativeAdCache(String placementName) {
		placementDictionary.remove(placementName);
	}

	/**
	 * mainImgUri and iconImgUri must be non-null, as isEmpty is called on them directly.
	 */
	public void createNativeAd(String placementName,
							   String titleText,
							   String mainText,
							   String mainImgUri,
							   String iconImgUri,
							   String actionText,
							   HashMap<String, Object> advertiserData,
							   String videoUrl,
							   String extraData,
							   String mainImageChecksum,
							   String iconChecksum,
							   NewsFlashRequester requester){
		NewsFlash.log(Log.DEBUG, LOG_TAG, "createNativeAd");
		this.requester = requester;


		// An ad without an "id" entry is rejected through NewsFlash before anything is built.
		if(!advertiserData.containsKey("id")) {
			NewsFlash.getInstance().jsonDataFailed(placementName, "No id found in ad");
			return;
		}

		// The id value must be an Integer: the cast unboxes it, so a Long or String here throws
		// ClassCastException.
		int uniqueId = (int) advertiserData.get("id");
		NativeAd nativeAd = new NativeAd(uniqueId);
		nativeAd.setTitleText(titleText);
		nativeAd.setMainText(mainText);
		nativeAd.setActionText(actionText);
		nativeAd.setPlacementName(placementName);
		nativeAd.setMainImgUri(mainImgUri);
		nativeAd.setIconImgUri(iconImgUri);
		nativeAd.setAdvertiserData(advertiserData);
		nativeAd.setVideoUrl(videoUrl);
		nativeAd.setExtraData(extraData);
		nativeAd.setMainImageChecksum(mainImageChecksum);
		nativeAd.setIconChecksum(iconChecksum);


		// The folder is made before any image lookup, and failure ends the call with
		// imageDataFailed.
		File parentFile = createDirectoryStructure();
		if (parentFile == null) {
			requester.imageDataFailed(placementName, "Could not create directory structure to store images for placement " + placementName);
			return;
		}

		// check for main image on local storage
		if(!mainImgUri.isEmpty()) {
	    // A cached copy is found by checksum, not URL, and the ad is pointed at its local path so
	    // no download is needed.
	    if (LocalFileManager.Instance().hasFile(mainImageChecksum)) {
	    	nativeAd.setMainImgUri(LocalFileManager.Instance().getFilePath(mainImageChecksum));
				nativeAd.setMainImgLocal(true);
			}
		}

		// check for icon image on local storage
		if(!iconImgUri.isEmpty()){
	    if (LocalFileManager.Instance().hasFile(iconChecksum)) {
				nativeAd.setIconImgUri(LocalFileManager.Instance().getFilePath(iconChecksum));
				nativeAd.setIconImgLocal(true);
			}
		}

		// if either image still has to be downloaded
		if((!nativeAd.getMainImgLocal() && !nativeAd.getMainImgUri().isEmpty())
			|| ((!nativeAd.getIconImgLocal() && !nativeAd.getIconImgUri().isEmpty()))){
			// Without load_images the ad is still stored with remote URIs, but the requester is
			// told the images failed; if the placement rejects the ad, the message says so and a
			// new placement is not stored.
			if(requester.getRequestObject().loadImages()){
				NativeAdManager.getInstance().enqueue(nativeAd);
			}else {
				NativeAdPlacement placement;
				// update current nativeAdPlacement
				if (NativeAdManager.getInstance().placementDictionary.containsKey(nativeAd.getPlacementName())) {
					// update the native ad in existing placement
					placement = NativeAdManager.getInstance().placementDictionary.get(nativeAd.getPlacementName());
				} else {
					// create new native ad placement
					placement = new NativeAdPlacement(nativeAd.getPlacementName());
				}
				String errorMessage = "Unable to add nativeAd to placement " + nativeAd.getPlacementName();
				String callbackPlacementName = nativeAd.getPlacementName();
				if(placement.addNativeAd(nativeAd)){
					NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
					callbackPlacementName = nativeAd.getPlacementName();
					errorMessage = "load_images=true was not passed on load";
				}
				requester.imageDataFailed(callbackPlacementName, errorMessage);
			}
		}
		else{
			NativeAdPlacement placement;
			if (NativeAdManager.getInstance().placementDictionary.containsKey(nativeAd.getPlacementName())) {
				// update the native ad in existing placement
				placement = NativeAdManager.getInstance().placementDictionary.get(nativeAd.getPlacementName());
			} else {
				// create new native ad placement
				placement = new NativeAdPlacement(nativeAd.getPlacementName());
			}
			// When addNativeAd rejects the ad, nothing is stored and no callback is made.
			if(placement.addNativeAd(nativeAd)){
				NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
				requester.imageDataDownloaded(nativeAd.getPlacementName());
			}
		}
	}

	/**
	 * Refuses to start when external storage is not mounted. Each missing image gets its own
	 * download id, and both ids map to the same ad so either completion finds it. A download id of
	 * zero or less counts as a failed enqueue, and a main-image failure returns before the icon is
	 * tried.
	 */
	public void enqueue(NativeAd nativeAd){
		String mainImgUrl = nativeAd.getMainImgUri();
		String iconImgUrl = nativeAd.getIconImgUri();

		if (!NativeAdManager.isExternalStorageAvailable()) {
			NewsFlash.log(1, LOG_TAG, "unable to read/write to phone");
			requester.imageDataFailed(nativeAd.getPlacementName(), "unable to read/write to phone");
			return;
		}

		if(downloadMap == null)
			downloadMap = new HashMap<Long, NativeAd>();


		if(!mainImgUrl.isEmpty() && !nativeAd.getMainImgLocal()){
			long downloadId = NewsFlashDownloadManager.getInstance().enqueueDownload(mainImgUrl, this);
			if(downloadId > 0){
				nativeAd.setMainImgId(downloadId);
				downloadMap.put(downloadId, nativeAd);
			} else {
				requester.imageDataFailed(nativeAd.getPlacementName(), "error enqueuing main image for download");
				return;
			}
		}

		if(!iconImgUrl.isEmpty() && !nativeAd.getIconImgLocal()){
			long downloadId = NewsFlashDownloadManager.getInstance().enqueueDownload(iconImgUrl, this);
			if(downloadId > 0){
				nativeAd.setIconImgId(downloadId);
				downloadMap.put(downloadId, nativeAd);
			} else {
				requester.imageDataFailed(nativeAd.getPlacementName(), "error enqueuing main image for download");
				return;
			}
		}
	}

	/**
	 * Null when the placement is missing or holds no ad with that id; both cases are logged.
	 */
	public NativeAd getNativeAd(int id, String placementName) {
		NativeAd ad = null;
		NewsFlash.log(Log.DEBUG, LOG_TAG, "getNativeAd: " + placementName + " id: " + id);
		NativeAdPlacement adPlacement = getNativeAdPlacement(placementName);
		if(adPlacement == null) {
			NewsFlash.log(2, LOG_TAG, "No native ad found for placement: " + placementName);
			return null;
		}

		ad = adPlacement.getAdById(id);
		if (ad == null) {
			NewsFlash.log(2, LOG_TAG, "No native ad found for id: " + id);
			return null;
		}

		return ad;
	}

	public NativeAdPlacement getNativeAdPlacement(String name){
		NewsFlash.log(Log.DEBUG, LOG_TAG, "getNativeAdPlacement: " + name);
		if(!placementDictionary.containsKey(name)){
			NewsFlash.log(2, LOG_TAG, "NativeAdPlacement: " + name + " does not exist.");
			return null;
		}
		return placementDictionary.get(name);
	}

	/**
	 * The ad's download ids are dropped so that a later completion of its other image finds no ad
	 * and returns early instead of placing an ad that already failed.
	 */
	public void loadImageFailed(long imageId, String errorMessage){
		NewsFlash.log(Log.DEBUG, LOG_TAG, "loadImageFailed");
		if(downloadMap != null) {
			NativeAd nativeAd = downloadMap.get(imageId);
			if(nativeAd == null) {
				NewsFlash.log(2, LOG_TAG, "nativeAd is null for id: " + imageId);
				return;
			}
			// removed download id's from our downloadMap
			downloadMap.remove(nativeAd.getIconImgId());
			downloadMap.remove(nativeAd.getMainImgId());

			requester.imageDataFailed(nativeAd.getPlacementName(), errorMessage);
		}else {
			NewsFlash.log(2, LOG_TAG, "loadImageFailed: Download Map is null for id: " + imageId);
		}
	}

	/**
	 * The id is compared with both stored ids to tell which image arrived. The bytes are saved
	 * under that image's checksum and named after the URL's last path segment, and the URI is
	 * swapped for the local path.
	 */
	public void loadImageSucceed(long imageId, byte[] imageBytes){
		NewsFlash.log(Log.DEBUG, LOG_TAG, "loadImageSucceed");

		if(downloadMap != null) {
			NativeAd nativeAd = downloadMap.get(imageId);
			if(nativeAd == null) {
				NewsFlash.log(2, LOG_TAG, "nativeAd is null for id:" + imageId);
				return;
			}

			if(nativeAd.getMainImgId() == imageId){
				String checksum = nativeAd.getMainImageChecksum();
				String imgUrl = nativeAd.getMainImgUri();
				Uri uri = Uri.parse(imgUrl);
				String mainFileName = uri.getLastPathSegment();
				LocalFileManager.Instance().addFile(mainFileName, checksum, imageBytes);
				nativeAd.setMainImgUri(LocalFileManager.Instance().getFilePath(checksum));
				nativeAd.setMainImgLocal(true);
			}

			if(nativeAd.getIconImgId() == imageId){
				String checksum = nativeAd.getIconChecksum();
				String imgUrl = nativeAd.getIconImgUri();
				Uri uri = Uri.parse(imgUrl);
				String iconFileName = uri.getLastPathSegment();
				LocalFileManager.Instance().addFile(iconFileName, checksum, imageBytes);
				nativeAd.setIconImgUri(LocalFileManager.Instance().getFilePath(checksum));
				nativeAd.setIconImgLocal(true);
			}

			// Acts only once both images are empty or local. Example: with two images, the first
			// completion leaves the other non-local and nothing happens; the second passes this
			// check.
			if((nativeAd.getMainImgUri().isEmpty() || nativeAd.getMainImgLocal())
					&& ((nativeAd.getIconImgUri().isEmpty() || nativeAd.getIconImgLocal()))){
				NativeAdPlacement placement;

				if(placementDictionary.containsKey(nativeAd.getPlacementName())){
					// update the native ad in existing placement
					placement = placementDictionary.get(nativeAd.getPlacementName());
				}else{
					// create new native ad placement
					placement = new NativeAdPlacement(nativeAd.getPlacementName());
				}

				// addNativeAd runs first; updateImageData is tried only when the ad was already in
				// the placement, copying the new local paths onto the stored ad.
				if(placement.addNativeAd(nativeAd) || placement.updateImageData(nativeAd)){
					NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
					requester.imageDataDownloaded(nativeAd.getPlacementName());
				}
				else{
					String error = "Unable to add nativeAd to placement " + nativeAd.getPlacementName();
					requester.imageDataFailed(nativeAd.getPlacementName(), error);
				}
			}
		}else {
			NewsFlash.log(2, LOG_TAG, "loadImageSucceeded: Download Map is null for id: " + imageId);
		}
	}

	/**
	 * Every path ends with the id removed from downloadMap. A missing file makes the
	 * FileInputStream constructor throw, which the catch turns into loadImageFailed.
	 */
	@Override
	public void onDownloadComplete(long imageId, String filePath){
		NewsFlash.log(Log.INFO, LOG_TAG, "onDownloadComplete");
		if(filePath == null || filePath.isEmpty()){
			loadImageFailed(imageId, "file path was empty");
			if(downloadMap != null)
				downloadMap.remove(imageId);
			return;
		}

		try {
			Uri mainImageUri = Uri.parse(filePath);
			NewsFlash.log(Log.DEBUG, LOG_TAG, "onDownloadComplete: " + mainImageUri.getPath());

			File file = new File(filePath);
			FileInputStream fin = new FileInputStream(file);

			long fileLen = file.length();
			if (fileLen < 0) {
				NewsFlash.log(2, LOG_TAG, "Error getting file:  " +  mainImageUri.getPath());
				loadImageFailed(imageId, "Error getting file: " + mainImageUri.getPath());
				if(downloadMap != null)
					downloadMap.remove(imageId);
				return;
			}

			byte[] imageBytes = new byte[(int)fileLen];
			int bytesRead;
			try {
				bytesRead = fin.read(imageBytes);
			} finally {
				fin.close();
			}
			NewsFlash.log(Log.DEBUG, LOG_TAG, "Read " + bytesRead + " bytes from input stream ");
			// The downloaded file is deleted after reading, since loadImageSucceed hands the bytes
			// to LocalFileManager.
			file.delete();

			// check to see if mainImgId or iconImgId matches
			loadImageSucceed(imageId, imageBytes);
			if(downloadMap != null)
				downloadMap.remove(imageId);

		} catch (Exception e) {
			NewsFlash.log(2, LOG_TAG, "Exception caught when parsing download result: " + e.getMessage());
			loadImageFailed(imageId, e.getMessage());
			if(downloadMap != null)
				downloadMap.remove(imageId);
		}
	}

	/**
	 * Posts the first map as URL-encoded key=value pairs joined by "&" and passes the response text to the
	 * listener, if one was given. Nothing is sent without data consent.
	 */
	public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void>
	{
		private String urlString;
		private RequestListener listener;

		public SendPostRequest(String urlString) {
			this.urlString = urlString;
		}

		public SendPostRequest(String urlString, RequestListener listener) {
			this.urlString = urlString;
			this.listener = listener;
		}

		@Override
		public Void doInBackground(HashMap<String, Object>... maps) {
			HttpURLConnection conn = null;
			try  {
				// Consent is checked before any connection is opened.
				if (!NewsFlash.getInstance().checkForDataConsent()) {
					NewsFlash.log(2, LOG_TAG, "Cannot send post request. NewsFlash does not have data consent");
					return null;
				}

				URL url = new URL(urlString);
				conn= (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				// Builds form data such as "a=1&b=x+y" from {a=1, b="x y"}, in HashMap iteration
				// order, so the order of pairs is not fixed.
				StringBuilder sb = new StringBuilder();
				HashMap<String, Object> postData = maps[0];
				for (String key : postData.keySet()) {
					sb.append(URLEncoder.encode(key, "UTF-8"));
					sb.append("=");
					sb.append(URLEncoder.encode(String.valueOf(postData.get(key)), "UTF-8"));
					sb.append("&");
				}

				// With an empty map the length is 0 and deleteCharAt(-1) throws; the catch logs it
				// and nothing is sent.
				sb.deleteCharAt(sb.length() - 1); // delete the last "&"
				String params = sb.toString();
				NewsFlash.log(Log.DEBUG, LOG_TAG, "Impression params: " + params);

				// URL-encoded text is ASCII, so its byte count matches what writeBytes sends, one
				// byte per char.
				conn.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));

				DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
				wr.writeBytes(params);
				wr.flush();
				wr.close();

				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				// A newline is added after each line, so a non-empty result always ends with one.
				String line, result = "";
				while ((line = reader.readLine()) != null) {
					result += line + "\n";
				}
				in.close();
				reader.close();
				NewsFlash.log(Log.INFO, LOG_TAG, "result: " + result);
				if (listener != null) {
					listener.onResponse(result);
				}

			} catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "could not send post request for url: " + urlString);
				e.printStackTrace();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}
	}
}
