/*
 * Fetches either an init configuration or a placement's ad list over HTTP, then walks the ad list
 * one entry at a time and builds a native ad for each. initNewsFlashAsync and getAdsAsync set the
 * request type and request object, start a 15 second timeout, and hand the requester to
 * AsyncURLGetter. Its background step downloads the body, and its onPostExecute parses it and
 * either finishes init through parseInitResult or stores the ad JSON and starts loadImages.
 * loadImage, imageDataDownloaded and imageDataFailed then call one another to step through a
 * start/range window of the ad array. A non-null requestTimer is the shared sign that a request is
 * still live: completion paths clear it, and each step returns early once it is null.
 */
package com.dradavex.newsflash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlashRequester
{
	
	/**
	 * Chooses the URL in doInBackground (initURL for INIT, baseURL otherwise) and which failure
	 * callback is used: initCompleted(false, null) for INIT, jsonDataFailed for AD_REQUEST.
	 */
	public enum RequestType
	{
		AD_REQUEST,
		INIT
	}

	/**
	 * Set by initWithCache, initNewsFlashAsync and getAdsAsync, and read later on the UI thread by
	 * onPostExecute and requestTimeout, so changing it while a request is pending would send that
	 * request's results to the other type's callbacks.
	 */
	private RequestType			requestType;
	/**
	 * Non-null only while a request is pending: startLoadTimer sets it, invalidateTimer and
	 * requestTimeout clear it, and the request steps test it to tell a live request from one that
	 * has finished or timed out.
	 */
	private Timer				requestTimer;

	/**
	 * Supplies the placement name and the query string; the query's start and range values also
	 * bound which ads loadImages loads.
	 */
	private NewsFlashRequestObject	req;

	/**
	 * Window over the downloaded ad array: startDownloadIndex is the first array index,
	 * itemsToDownload is the window size, and itemsDownloaded counts finished items, whether they
	 * succeeded or failed. getAdsAsync resets all three and loadImages sets the first two.
	 */
	private int					startDownloadIndex;
	private int					itemsToDownload;
	private int					itemsDownloaded;

	private static String		LOG_TAG = "NewsFlashRequester";


	/**
	 * Starts with no request object and no timer; the type stays AD_REQUEST until one of the
	 * request starters sets it.
	 */
	public NewsFlashRequester()
	{
		this.itemsDownloaded = 0;
		this.itemsToDownload = 0;
		this.startDownloadIndex = 0;
		this.req = null;
		this.requestTimer = null;
		this.requestType = RequestType.AD_REQUEST;
	}


	/**
	 * Fires once, after the delay given in startLoadTimer, unless the timer is cancelled first.
	 */
	private static class TimeoutTask extends TimerTask
	{
		private NewsFlashRequester		requester;

		public TimeoutTask( NewsFlashRequester requester )
		{
			super();
			this.requester = requester;
		}
		public void run()
		{
			// This runs on the timer thread. The timeout itself is handed to the UI thread, where the
			// request's other steps run, so it cannot interleave with them.
			NewsFlash.log( 3, LOG_TAG, "NewsFlash placement (" + this.requester.getRequestObject().getPlacement() + ") load timed out");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					requester.requestTimeout();
				}
			});
		}
	}


	/**
	 * Cancelling drops the pending TimeoutTask, and nulling the field marks the request as
	 * finished for every later requestTimer check in this class.
	 */
	private void invalidateTimer()
	{
		if ( this.requestTimer != null )
		{
			this.requestTimer.cancel();
			this.requestTimer = null;
		}
	}
	
	/**
	 * The timer thread is a daemon, so it does not keep the process alive; its single task fires
	 * after 15000 ms, which is 15 seconds.
	 */
	private void startLoadTimer()
	{
		this.requestTimer = new Timer( "newsflash_load_timeout", true );
		this.requestTimer.schedule(new TimeoutTask(this), 15000);
	}


	/**
	 * Takes the requester as its only execute argument and keeps it in a field, so that
	 * onPostExecute, which receives only the body string, can still reach the request type, the
	 * request object and the timer.
	 */
	private static class AsyncURLGetter extends AsyncTask<NewsFlashRequester, Void, String>
	{
		private NewsFlashRequester requester = null;

		protected String doInBackground(NewsFlashRequester... requester)
		{
			HttpURLConnection connection = null;
			try
			{
				String connectURL = null;
				String urlParams = null;
				String placement = null;

				String baseURL = NewsFlashConstants.baseURL;

				this.requester = requester[0];
				if ( this.requester.getRequestType() == RequestType.INIT ) {
					baseURL = NewsFlashConstants.initURL;
				}

				NewsFlashRequestObject reqObj = this.requester.getRequestObject();

				urlParams = reqObj.getParams();
				placement = reqObj.getPlacement();
				// The placement goes first in the query, ahead of the stored params; for example
				// placement "feed" with params "start=2&range=3" gives
				// baseURL?placement=feed&start=2&range=3.
				urlParams = "placement=" + placement + "&" + urlParams;

				NewsFlash.log(3, LOG_TAG, "parameters : " + urlParams);
				connectURL =  baseURL + "?" + urlParams;

				URL url = new URL(connectURL);
				connection = (HttpURLConnection) url.openConnection();

				String result = "";
				String line;
				InputStream stream = connection.getInputStream();	
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

				NewsFlash.log(3, LOG_TAG, "Response: " + stream);

				int statusCode = connection.getResponseCode();
				NewsFlash.log(3, LOG_TAG, "Response Code : " + statusCode);
				// A non-200 status reports failure from the background thread and returns null.
				// The timer is invalidated first, so onPostExecute does not report it again.
				if ( statusCode != HttpURLConnection.HTTP_OK )
				{
					this.requester.invalidateTimer();
					if ( this.requester.getRequestType() == RequestType.AD_REQUEST ) {
						NewsFlash.getInstance().jsonDataFailed(placement, "status code " + statusCode + " returned");
					}
					else {
						NewsFlash.getInstance().initCompleted(false, null);
					}
					return null;
				}

				NewsFlash.log(3, LOG_TAG, "Response: " + stream);
				// A newline is appended after each line, so the body ends in one; the JSONObject
				// and JSONArray parsers in onPostExecute skip that trailing whitespace.
				while( (line = reader.readLine()) != null)
					result += line + "\n";

				stream.close();
				reader.close();

				NewsFlash.log(4, LOG_TAG, "result: " + result);

				return result;
			}
			catch (Exception e)
			{
				// Any exception, such as a malformed URL or a failed connection, returns null;
				// onPostExecute then reports "Result was null" for an ad request or
				// initCompleted(false, null) for init.
				NewsFlash.log(2, LOG_TAG, "Something happened when trying to get the data from the URL: " + e);
				return null;
			}
			finally
			{
				//end it now even if we weren't asked to in the response
				if (connection != null)
					connection.disconnect();
			}
		}

		/**
		 * This runs on the UI thread. An init result must be a JSON object and an ad result a JSON
		 * array. Any parse failure lands in the catch and is reported by request type. A request
		 * that already timed out, or whose status was reported from doInBackground, is not
		 * reported again.
		 */
		protected void onPostExecute(String result)
		{
			NewsFlash.log(3, LOG_TAG, "onPostExecute");
			if ( this.requester.requestTimer == null ) { // Already timed out or reported
				return;
			}
			try
			{
				JSONObject fullJSONObject = null;
				if (this.requester.getRequestType() == RequestType.INIT)
				{
					if (result != null) {
						// A body that is not a JSON object throws here, and the catch reports init
						// failure. parseInitResult calls initCompleted(true, ...) itself on
						// success, so only its false result is reported here.
						fullJSONObject = new JSONObject(result);
						if ( !requester.parseInitResult( fullJSONObject ) ) {
							NewsFlash.getInstance().initCompleted(false, null);
						}
					}
					else {
						this.requester.invalidateTimer();
						NewsFlash.getInstance().initCompleted(false, null);
					}
				}
				else
				{
					if (result != null)
					{
						String placement = this.requester.getRequestObject().getPlacement();

						//check for empty result set
						final JSONArray fullJSONArray = new JSONArray(result);
						if ( fullJSONArray.length() == 0 )
						{
							this.requester.invalidateTimer();
							NewsFlash.getInstance().jsonDataFailed(placement, "Response contained no data");
						}
						else
						{
							// The raw body string, not the parsed array, is stored in the
							// placement map under the placement name, because loadImages and
							// loadImage read it back from that map and parse it again; it has to
							// be stored before loadImages runs.
							HashMap<String, String> placementData = NewsFlash.getInstance().getPlacementData();
							placementData.put(placement, result);
							NewsFlash.getInstance().setPlacementData(placementData);
							NewsFlash.getInstance().jsonDataDownloaded(placement);
							// The timer is still running here, so the image phase shares the same
							// 15 second deadline as the download.
							this.requester.loadImages(placement);
						}
					}
					else
					{
						requester.invalidateTimer();
						NewsFlash.getInstance().jsonDataFailed(this.requester.getRequestObject().getPlacement(), "Result was null");
					}
				}
			}
			catch (Exception e)
			{
				NewsFlash.log(1, LOG_TAG, "error in post execute: " + e + e.getStackTrace());
				this.requester.invalidateTimer();
				if (this.requester.getRequestType() == RequestType.AD_REQUEST)
				{
					NewsFlash.getInstance().jsonDataFailed(this.requester.getRequestObject().getPlacement(), e.getMessage());
				}
				else
				{
					NewsFlash.getInstance().initCompleted(false, null);
				}
			}
		}
	}

	/**
	 * Runs the init parse synchronously on a JSON object supplied by the caller instead of
	 * downloading one. The timer is started first because parseInitResult treats a null timer as
	 * an expired request and would return false at once. A true result means initCompleted(true,
	 * ...) has already been called.
	 */
	public boolean initWithCache(NewsFlashRequestObject reqObjectToSet, JSONObject jsonToInit)
	{
		this.requestType = RequestType.INIT;

		this.req = reqObjectToSet;

		startLoadTimer();
		return parseInitResult( jsonToInit );
	}

	/**
	 * Returns false without calling initCompleted when the request has already timed out or when
	 * "assets" is missing or is not an array. After that, JSON errors in the time offset and cache
	 * steps are only logged, and the method goes on to report success.
	 */
	public boolean parseInitResult( JSONObject fullJSONObject )
	{
		if ( requestTimer == null ) { // We've already timed out
			return false;
		}

		Long offsetTime = null;
		try
		{
			NewsFlash.log(3, LOG_TAG, "parseInitResult starting assets");
			JSONArray providers = fullJSONObject.getJSONArray("assets");
			DisplayManager.getInstance().getAssets(providers);
		}
		catch (JSONException e)
		{
			NewsFlash.log(2, LOG_TAG, "JSON exception caught when getting asset data: " + e.getMessage());
			invalidateTimer();
			// On this path only the return value signals failure. initCompleted is not called
			// here; onPostExecute calls it, while initWithCache falls back to a network request.
			return false;
		}
		try
		{
			//offset time for timers
			if (fullJSONObject.has("server_time_ms"))
			{
				// The offset is device time minus server time: a device clock of 1,000,500 ms and
				// a server_time_ms of 1,000,000 give 500. Without server_time_ms the offset stays
				// null and initCompleted receives null.
				offsetTime = System.currentTimeMillis() - fullJSONObject.getLong("server_time_ms");
			}
		}
		catch (JSONException e)
		{
			NewsFlash.log(2, LOG_TAG, "JSON exception caught when getting time offset, TIMERS WILL NOT WORK: " + e.getMessage());
		}

		// An object that carries both internal keys keeps its stored offset, which replaces the
		// one just computed, and is not written back; any other object is stamped with the init
		// time and offset and then saved.
		if ( fullJSONObject.has("internal_last_init_time") && fullJSONObject.has("internal_last_offset_time") )
		{
			try
			{
				if ( fullJSONObject.has("internal_last_offset_time") )
					offsetTime = fullJSONObject.getLong("internal_last_offset_time");
			}
			catch (JSONException e)
			{
				NewsFlash.log(2, LOG_TAG, "JSONException caught when attempting to get the offset time from cache JSON");
			}
		}
		else
		{
			try
			{
				fullJSONObject.put("internal_last_init_time", System.currentTimeMillis());
				if (offsetTime != null)
					fullJSONObject.put("internal_last_offset_time", offsetTime.longValue());

				// The mode is private to the app. The preferences file is named after the package
				// plus a suffix, and the JSON is stored under the package name as key. apply()
				// writes in the background.
				SharedPreferences.Editor editor = NewsFlash.getInstance().getActivity().
						getSharedPreferences(NewsFlash.getInstance().getActivity().getPackageName() + "newsflash.cached.init", Context.MODE_PRIVATE).edit();

				editor.putString( NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName(), fullJSONObject.toString() );
				editor.apply();
			}
			catch (JSONException e)
			{
				NewsFlash.log(2, LOG_TAG, "JSONException caught when attempting to cache JSON");
			}
		}

		// Clearing the timer before reporting means a timeout already posted to the UI thread
		// finds a null timer and does nothing.
		invalidateTimer();
		NewsFlash.getInstance().initCompleted(true, offsetTime);

		return true;
	}

	/**
	 * The timer is started before execute so that the timeout covers the whole download, and
	 * because onPostExecute ignores any result that arrives while the timer is null.
	 */
	public void initNewsFlashAsync(NewsFlashRequestObject reqObject)
	{
		this.requestType = RequestType.INIT;
		
		this.req = reqObject;

		startLoadTimer();
		new AsyncURLGetter().execute(this);
	}

	
	/**
	 * Resets the download window so that counts from an earlier request on this requester do not
	 * carry over into loadImages and the image callbacks.
	 */
	public void getAdsAsync(NewsFlashRequestObject reqObject)
	{
		this.requestType = RequestType.AD_REQUEST;
		this.req = reqObject;

		this.startDownloadIndex = 0;
		this.itemsDownloaded = 0;
		this.itemsToDownload = 0;

		startLoadTimer();
		new AsyncURLGetter().execute(this);
	}


	/**
	 * Builds one native ad from the ad array entry at the given index and parses the stored
	 * placement JSON again on each call. An index past the end finishes the placement. Any
	 * exception, including a missing placement entry, goes to imageDataFailed, which counts the
	 * item and calls loadImage for the next index.
	 */
	public void loadImage(int provider)
	{
		if ( requestTimer == null ) { // We've already timed out
			return;
		}

		NativeAdManager manager = NativeAdManager.getInstance();

		try
		{
			HashMap<String, String> ads = NewsFlash.getInstance().getPlacementData();
			JSONArray providers = new JSONArray(ads.get(req.getPlacement()));

			if ( provider >= providers.length() )
			{
				invalidateTimer();
				NewsFlash.getInstance().imageDataDownloadComplete(req.getPlacement());
			}
			else {
				JSONObject providerObject = providers.getJSONObject(provider);

				// user metadata
				String metaDataJSONString = "";
				HashMap<String, Object> metaDataMap = new HashMap<String, Object>();
				JSONObject extraDataJSON = null;
				JSONObject adv_data = null;

				String videoURL = "";

				// the advertiser data is kept whole as metadata; the video url is pulled out of it
				if ( providerObject.has("advertiser_data")) {
					adv_data = providerObject.getJSONObject("advertiser_data");
					// The whole advertiser_data object becomes the metadata map; when that key is
					// absent the map stays empty, and the extra data and the video URL stay unset.
					metaDataMap = NewsFlashUtils.jsonToMap(adv_data);

					if ( adv_data.has("extra_data") ) {
						// extra_data is read as a string and kept as metaDataJSONString even when
						// it does not parse, so createNativeAd gets the raw text either way; on a
						// parse failure extraDataJSON stays null and each later fallback skips it.
						metaDataJSONString = adv_data.getString("extra_data");
						try {
							extraDataJSON = new JSONObject( metaDataJSONString );
						}
						catch (JSONException e) {
							// this is OK, it just means extra data isn't valid JSON
							NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data as JSON" );
						}
					}

					// video url
					if ( adv_data.has("video") ) {
						JSONObject video = adv_data.getJSONObject("video");
						if (video.has("url")) {
							videoURL = video.getString("url");
						}
					}
				}

				// Each field below uses the same order: the direct value wins, and the extra_data
				// JSON is read only when the direct key is absent. Here the direct source is
				// advertiser_data.call_to_action, and the fallback is text.text of the first
				// action_buttons entry; an empty array or a different shape is only logged.
				String CTA = "";
				if ( adv_data != null && adv_data.has("call_to_action") ) {
					CTA = adv_data.getString("call_to_action");
				}
				else if ( extraDataJSON != null && extraDataJSON.has("action_buttons") ) {
					try {
						JSONArray actionButtons = extraDataJSON.getJSONArray("action_buttons");
						JSONObject button1 = actionButtons.getJSONObject(0);
						if ( button1.has("text") == true ) {
							JSONObject buttonText = button1.getJSONObject("text");
							if ( buttonText != null && buttonText.has("text") == true ) {
								CTA = buttonText.getString("text");
							}
						}
					}
					catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data call_to_action");
					}
				}

				//main image PATAMETER IS CALLED IMAGE_CHECKSUM
				String image_checksum = "0";
				// Both checksums default to "0" when neither advertiser_data nor extra_data
				// provides one.
				if ( adv_data != null && adv_data.has("image_checksum")) {
					image_checksum = adv_data.getString("image_checksum");
				}
				else if ( extraDataJSON != null && extraDataJSON.has("main_image") ) {
					try {
						JSONObject mainImageJSON = extraDataJSON.getJSONObject("main_image");
						if ( mainImageJSON.has("image_checksum") == true ) {
							image_checksum = mainImageJSON.getString("image_checksum");
						}
					}
					catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data main_image checksum");
					}
				}
				if (image_checksum == null ) {
					image_checksum = "0";
				}

				//ICON IMAGE PARAMETER IS CALLED ICON_CHECKSUM
				String icon_checksum = "0";
				if ( adv_data != null && adv_data.has("icon_checksum")) {
					icon_checksum = adv_data.getString("icon_checksum");
				}
				else if ( extraDataJSON != null && extraDataJSON.has("icon_image") ) {
					try {
						JSONObject iconChecksumJSON = extraDataJSON.getJSONObject("icon_image");
						if ( iconChecksumJSON.has("icon_checksum") == true ) {
							icon_checksum = iconChecksumJSON.getString("icon_checksum");
						}
					}
					catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data icon_image checksum");
					}
				}
				if (icon_checksum == null ) {
					icon_checksum = "0";
				}

				//image url
				String finalImageURL = "";
				// An image_url that is present but empty leaves the URL empty and does not fall
				// back to extra data, because the else-if is tested only when the key is absent. A
				// non-empty path is appended to NewsFlashConstants.assetURL, so "img/a.png"
				// becomes assetURL plus "img/a.png".
				if ( providerObject.has("image_url")) {
					if (!providerObject.getString("image_url").contentEquals("")) {
						finalImageURL = NewsFlashConstants.assetURL + providerObject.getString("image_url");
					}
				}
				else if ( extraDataJSON != null && extraDataJSON.has("main_image") ) {
					try {
						JSONObject mainImageJSON = extraDataJSON.getJSONObject("main_image");
						if ( mainImageJSON.has("image_url") == true ) {
							if (mainImageJSON.getString("image_url").contentEquals("") == false){
								finalImageURL = NewsFlashConstants.assetURL + mainImageJSON.getString("image_url");
							}
						}
					}
					catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data main_image url");
					}
				}
				
				//icon url
				String finalIconURL = "";
				// Same rule as the image URL: a present but empty icon_url blocks the extra data
				// fallback.
				if (providerObject.has("icon_url"))
				{
					if (!providerObject.getString("icon_url").contentEquals(""))
					{
						finalIconURL = NewsFlashConstants.assetURL + providerObject.getString("icon_url");
					}
				}
				else if ( extraDataJSON != null && extraDataJSON.has("icon_image") ) {
					try {
						JSONObject mainIconJSON = extraDataJSON.getJSONObject("icon_image");
						if ( mainIconJSON.has("icon_url") == true ) {
							if (mainIconJSON.getString("icon_url").contentEquals("") == false){
								finalIconURL = NewsFlashConstants.assetURL + mainIconJSON.getString("icon_url");
							}
						}
					}
					catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data icon_image url");
					}
				}

				// The title falls back to extra data title.text.text, and the body below falls
				// back the same way under description.
				String title = "";
				if (providerObject.has("title"))
				{
					title = providerObject.getString("title");
				}
				else if ( extraDataJSON != null && extraDataJSON.has("title") ) {
					try {
						JSONObject titleJSON = extraDataJSON.getJSONObject("title");
						if ( titleJSON.has("text") == true ) {
							JSONObject titleText = titleJSON.getJSONObject("text");
							if ( titleText != null && titleText.has("text") == true ) {
								title = titleText.getString("text");
							}
						}
					} catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data title");
					}
				}

				String body = "";
				if (providerObject.has("body"))
				{
					body = providerObject.getString("body");
				}
				else if ( extraDataJSON != null && extraDataJSON.has("description") ) {
					try {
						JSONObject bodyJSON = extraDataJSON.getJSONObject("description");
						if ( bodyJSON.has("text") == true ) {
							JSONObject bodyText = bodyJSON.getJSONObject("text");
							if ( bodyText != null && bodyText.has("text") == true ) {
								body = bodyText.getString("text");
							}
						}
					} catch (JSONException e) {
						NewsFlash.log( 3, LOG_TAG, "JSON exception caught when trying to access extra data description");
					}
				}

				// This requester is passed as the last argument, after the gathered fields; the
				// chain moves to the next index only when imageDataDownloaded or imageDataFailed
				// is called.
				manager.createNativeAd(req.getPlacement(),// placement name
									   title,//title
										body,//body
										finalImageURL,//image url
										finalIconURL,//icon url
										CTA,//call to action,
										metaDataMap,
										videoURL,
										metaDataJSONString,
										image_checksum,
										icon_checksum,
										this);
			}
		}
		catch (Exception e)
		{
			NewsFlash.log(1, LOG_TAG, "queueNativeAd exception: " + e.getMessage());
			imageDataFailed(req.getPlacement(), e.getMessage());
		}
	}

	/**
	 * The delegate gets the absolute array index, computed before the count is bumped: with
	 * startDownloadIndex 3 and two items done, the next success reports index 5 and then loads
	 * index 6. The count rises even after a timeout, and a timed-out placement has its native ad
	 * cache cleared instead of being reported.
	 */
	public void imageDataDownloaded(final String placement)
	{
		final int index = startDownloadIndex + itemsDownloaded;
		itemsDownloaded++;

		if ( requestTimer == null ) {
			// Most likely the placement has timed out,
			// so clear the native ad cache and quit
			NativeAdManager.getInstance().clearNativeAdCache(placement);
			return;
		}

		if (NewsFlash.getInstance().getDelegateForPlacement(placement) != null)
		{
			NewsFlash.getInstance().getDelegateForPlacement(placement).onImageDataDownloaded(placement, index);
		}

		NewsFlash.log(3, LOG_TAG, "imageDataDownloaded for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
		// Completion depends on the count: once successes plus failures reach itemsToDownload, the
		// timer is cleared and imageDataDownloadComplete fires. With start 3 and range 5, that
		// happens after the item at index 7.
		if (itemsDownloaded >= itemsToDownload)
		{
			invalidateTimer();
			NewsFlash.getInstance().imageDataDownloadComplete(placement);
		}
		else
		{
			loadImage(index + 1);
		}
	}

	/**
	 * Counts a failed item the same way as a success, so the window still ends after
	 * itemsToDownload items and the next index is tried. Unlike imageDataDownloaded, it returns
	 * without touching the native ad cache when the timer is null.
	 */
	public void imageDataFailed(final String placement, String errorMessage)
	{
		int index = startDownloadIndex + itemsDownloaded;
		itemsDownloaded++;

		if ( requestTimer == null ) {
			return;
		}

		if (NewsFlash.getInstance().getDelegateForPlacement(placement) != null)
		{
			NewsFlash.getInstance().getDelegateForPlacement(placement).onImageDataFailed(placement, index, errorMessage);
		}

		NewsFlash.log(2, LOG_TAG, "imageDataFailed for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
		if (itemsDownloaded >= itemsToDownload)
		{
			invalidateTimer();
			NewsFlash.getInstance().imageDataDownloadComplete(placement);
		}
		else
		{
			loadImage(index + 1);
		}
	}

	/**
	 * Turns the start and range query values into a window over the stored ad array, clamped to
	 * the array's size, then starts the chain at the first index, or finishes at once when the
	 * window is empty.
	 */
	public void loadImages(String placement)
	{
		NewsFlash.log(3, LOG_TAG, "loadImages for " + placement);
		if ( requestTimer == null ) { // We've already timed out
			return;
		}
		try
		{
			//we should have a valid string in the result now.
			HashMap<String, String> ads = NewsFlash.getInstance().getPlacementData();
			JSONArray providers = new JSONArray(ads.get(req.getPlacement()));
			int numItems = providers.length();

			Map<String, String> urlQuery = NewsFlashUtils.splitQuery(this.req.getParams());

			String start = "";
			if (urlQuery.containsKey("start"))
			{
				start = urlQuery.get("start");
			}
			NewsFlash.log(4, LOG_TAG, "loadImages start: " + start);

			String range = "";
			if (urlQuery.containsKey("range"))
			{
				range = urlQuery.get("range");
			}
			NewsFlash.log(4, LOG_TAG, "loadImages range: " + range);

			if (!start.isEmpty())
			{
				startDownloadIndex = Integer.parseInt(start);
			}
			if (!range.isEmpty())
			{
				itemsToDownload = Integer.parseInt(range);
			}

			// With 10 ads: start 3 and range 5 load indexes 3 to 7; start 8 and range 5 shrink the
			// range to 2; start 4 with no range gives 6 items; a missing or negative start becomes
			// 0; a start of 12 is pulled back to 9 and, with no range, loads 1 item; a start of
			// exactly 10 leaves zero items, so the placement completes at once.
			if (start.isEmpty() || startDownloadIndex < 0)
			{	
				startDownloadIndex = 0;
			}
			if (startDownloadIndex > providers.length()) // check if startDownloadIndex exceeds number of items
			{
				startDownloadIndex = providers.length()-1;
			}
			if (range.isEmpty() || itemsToDownload < 0 || itemsToDownload > numItems)
			{
				itemsToDownload = numItems;
			}
			if (range.isEmpty() || startDownloadIndex + itemsToDownload > numItems)
			{
				itemsToDownload = numItems - startDownloadIndex; //shrink itemsToDownload so it goes from throughe the end of data
			}

			NewsFlash.log(3, LOG_TAG, "loadImages startDownloadIndex: " + startDownloadIndex + " and itemsToDownload: " + itemsToDownload);
			if (itemsToDownload > 0)
			{
				loadImage(startDownloadIndex);
			}
			else
			{
				invalidateTimer();
				NewsFlash.getInstance().imageDataDownloadComplete(placement);
			}
		}
		catch (Exception e)
		{
			// A bad start or range number, or a stored body that does not parse, lands here with
			// the window only partly set. itemsToDownload keeps its earlier value, which is zero
			// straight after getAdsAsync unless setItemsToDownload changed it, so such a failure
			// then completes the placement with no ads.
			NewsFlash.log(3, LOG_TAG, "loadImages exception: " + e.getMessage());
			if (itemsToDownload > 0)
			{
				loadImage(startDownloadIndex);
			}
			else
			{
				invalidateTimer();
				NewsFlash.getInstance().imageDataDownloadComplete(placement);
			}
		}
	}

	public void				requestTimeout()
	{
		// A null timer means the request already finished or already timed out, so a timeout that
		// comes after a completion does nothing. This runs on the UI thread, posted by TimeoutTask.
		// The timer is not cancelled here because its single task has already run.
		if ( this.requestTimer != null ) {
			this.requestTimer = null;
			if ( this.requestType == RequestType.INIT ) {
				NewsFlash.getInstance().initCompleted(false, null);
			}
			else
			{
				// Make sure the placement queue is cleared
				String placement = req.getPlacement();
				NativeAdManager.getInstance().clearNativeAdCache(placement);

				// Send the appropriate failure messages for the placement
				NewsFlash.getInstance().jsonDataFailed(placement, "Request Time out");
				if (NewsFlash.getInstance().getDelegateForPlacement(placement) != null)
				{
					// -1 is passed as the index here, while the other onImageDataFailed calls pass
					// array indexes from the window.
					NewsFlash.getInstance().getDelegateForPlacement(placement).onImageDataFailed( placement, -1, "Request Time out" );
				}
			}
		}
	}

	/**
	 * Returns the request object itself, which doInBackground, onPostExecute and TimeoutTask read
	 * the placement from.
	 */
	public NewsFlashRequestObject getRequestObject() {
		return this.req;
	}
	public void setRequestObject( NewsFlashRequestObject req ) {
		this.req = req;
	}

	public RequestType getRequestType() {
		return this.requestType;
	}

	/**
	 * These setters write the window fields that imageDataDownloaded and imageDataFailed use for
	 * the next index and for the completion test, so changing them mid-chain shifts both.
	 */
	public int getStartDownloadIndex() {
		return this.startDownloadIndex;
	}
	public void setStartDownloadIndex(int startDownloadIndex) {
		this.startDownloadIndex = startDownloadIndex;
	}

	public int getItemsToDownload() {
		return this.itemsToDownload;
	}
	public void setItemsToDownload(int itemsToDownload) {
		this.itemsToDownload = itemsToDownload;
	}

	public int getItemsDownloaded() {
		return this.itemsDownloaded;
	}
	public void setItemsDownloaded(int itemsDownloaded) {
		this.itemsDownloaded = itemsDownloaded;
	}
}
