/*
 * Connects the NewsFlash native-ad library to the BBB ad network layer, both as a mediated network
 * and through static entry points keyed by placement name. The static methods find or create one
 * wrapper per placement in a shared list and clear its reportToMediator flag. They then load, show
 * or report impressions, clicks and deletes against the NewsFlash singleton, using the wrapper's
 * placement_id. NewsFlash calls back through the delegate methods, which turn event names into
 * BBBNetworkEvent objects and pass them to the same result methods. Each result method sends the
 * event to BBBMediator when reportToMediator is set, and otherwise records it in the LoisLane
 * report for the placement.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BBBNewsFlash extends BBBNetwork implements NewsFlashDelegate {
	private final static String LOG_TAG = "BBBNewsFlash";

	/**
	 * Shared by all instances. Entries are added by getNewsFlashWrapper and never removed here, so
	 * a placement name keeps the same wrapper, and its flag and latency clock, for the life of the
	 * process.
	 */
	private static List<BBBNewsFlash> nativeWrappers_ = new ArrayList<BBBNewsFlash>();
	
	// We only manage Load and Show results directly, if we are calling load directly.
	// if this is called through the mediator, we'll get many parameters not relevant to the Native Ad who called us...
	private boolean reportToMediator = false;
	
	/**
	 * Static, so one grantDataConsent call opens loading and showing for every wrapper. Until then
	 * load, show and showNativeAd fail with NETWORK_NOT_READY; revokeDataConsent does not clear
	 * it.
	 */
	private static boolean isNewsFlashConfigured = false;
	
	private int uniqueId;
	
	/**
	 * Placement names match ignoring case, so "Home" and "home" share one wrapper. On a miss it
	 * builds a new wrapper by reflection, initialises it under the network name "NewsFlash" and
	 * stores it. Null comes back only when that creation throws; the static callers then do
	 * nothing, or fall back to the raw placement name.
	 */
	private static BBBNewsFlash getNewsFlashWrapper(String placementName) {
		for(BBBNewsFlash wrapper : nativeWrappers_) {
			if(wrapper.placement.equalsIgnoreCase(placementName)) {
				return wrapper;
			}
		}
		
		try{
	        //dynamic class creation
	        String className = "com.dradavex.ads."+"BBBNewsFlash";

	        BBBNewsFlash wrapperToCreate = (BBBNewsFlash) Class.forName(className).newInstance();
	        wrapperToCreate.init("NewsFlash", placementName, -1L, System.currentTimeMillis(), 1, "0", "", null);
	        // A wrapper serves Unity's direct calls, whose results go to the LoisLane reporter.
	        wrapperToCreate.reportToMediator = false;
	        nativeWrappers_.add(wrapperToCreate);
	        return wrapperToCreate;
		}catch (Exception e){
		    Log.e(LOG_TAG, "Not able to create a new wrapper" + e.toString());
		}
		
		return null;
	}
	
	public static void loadNewsFlash(String placement, String loadString){
		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
		if(wrapper != null) {
			// Direct callers clear the flag so results go to the LoisLane reporter. initReal sets
			// it to true for the mediator's own networks.
			wrapper.reportToMediator = false;
			wrapper.load(loadString);	
		}
	}
	
	public static String getNativePlacementJson(String placement){
		final String placementName = placement;
		BBBNewsFlash wrapper = getNewsFlashWrapper(placementName);
		String json = "";
		if(wrapper != null) {
			// The library is queried by the wrapper's placement_id. The raw placement name serves
			// as the id only when no wrapper could be created.
			json = NewsFlash.getInstance().getNativePlacementJson(wrapper.placement_id);
		} else {
			json = NewsFlash.getInstance().getNativePlacementJson(placementName);
		}
		
		return json;
	}
	
	/**
	 * The index is a position in the placement's ad list, while showByID looks the ad up by its
	 * unique id. Both hand the result, which may be null, to showNativeAd.
	 */
	public void showAtIndex(int index) {
		NewsFlash.setLogLevel(BBBLogger.getLevel());
		BBBLogger.log(Log.DEBUG, LOG_TAG,"show at index: " + index + " for placement: " + this.placement + " with placement_id: " + this.placement_id);
		showNativeAd(NewsFlash.getInstance().getNativeAd(this.placement_id, index));
	}
	
	public void showByID(int id) {
		NewsFlash.setLogLevel(BBBLogger.getLevel());
		BBBLogger.log(Log.DEBUG, LOG_TAG,"show by id: " + id + " for placement: " + this.placement + " with placement_id: " + this.placement_id);
		showNativeAd(NewsFlash.getInstance().getNativeAdById(this.placement_id, id));
	}
	
	/**
	 * Restarts the latency clock, so the latency in later show events counts from this call. A
	 * null ad is reported as NETWORK_SHOW_FAILED with a reason instead of being passed to the
	 * library.
	 */
	private void showNativeAd(NativeAd native_ad) {
		BBBLogger.log(Log.DEBUG, LOG_TAG,"showNativeAd: for placement: " + this.placement);
		
		if (isNewsFlashConfigured) {
			this.latencyTime = System.currentTimeMillis();
			if( native_ad != null){
				NewsFlash.getInstance().show(native_ad);
			} else {
				BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
				reason.addData("reason", "show Call No Native Ads Found");
				this.showFailed(reason);
			}
		} else {
			BBBLogger.log(Log.VERBOSE, LOG_TAG, "NewsFlash has not had onCreate called yet: " + this.placement);
			this.showFailed(new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		}
	}
	
	public static boolean onBackPressed(){
		return NewsFlash.getInstance().onBackPressed();
	}
	
	/**
	Is News Flash Video
	*/
	public static boolean isNewsFlashVideo(String placement){
		// Only the first ad (index 0) is checked: the result is true when it exists and its video
		// URL is non-empty, and false when there is no ad.
		final String placementName = placement;
		BBBNewsFlash wrapper = getNewsFlashWrapper(placementName);
		boolean isVideo = false;
		NativeAd ad;
		if(wrapper != null) {
			ad = NewsFlash.getInstance().getNativeAd(wrapper.placement_id, 0);
			if( ad != null && !ad.getVideoUrl().equals("")){
				isVideo = true;
			}
		} else {
			ad = NewsFlash.getInstance().getNativeAd(placementName, 0);
			if( ad != null && !ad.getVideoUrl().equals("")){
				isVideo = true;
			}
		}
		
		return isVideo;
	}
	
	/*
	Show NativeAds by index in array
	 */
	public static void showNewsFlashByIndex(String placement, int index){
		// Both show-by-index and show-by-id clear the flag, so their results go to the direct
		// report even if the wrapper was used by the mediator before.
		if(BBBLogger.getLevel() >= Log.VERBOSE) Log.d(LOG_TAG, "showNewsFlash");
		
		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
		if(wrapper != null) {
			wrapper.reportToMediator = false;
			wrapper.showAtIndex(index);
		} else {
			if(BBBLogger.getLevel() >= Log.VERBOSE) Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
		}
	}
	
	/*
	Show NativeAds by ID
	 */
	public static void showNewsFlashById(String placement, int id){
		if(BBBLogger.getLevel() >= Log.VERBOSE) Log.d(LOG_TAG, "showNewsFlash");
		
		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
		if(wrapper != null) {
			wrapper.reportToMediator = false;
			wrapper.showByID(id);
		} else {
			if(BBBLogger.getLevel() >= Log.VERBOSE) Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
		}
	}
	
	/*
	Show NativeAds
	 */
	public static void showNewsFlash(final String placementName){
		if(BBBLogger.getLevel() >= Log.VERBOSE) Log.d(LOG_TAG, "showNewsFlash");
		
		// Goes through show(""), which always shows the ad at index 0 of the placement.
		BBBNewsFlash wrapper = getNewsFlashWrapper(placementName);
		if(wrapper != null) {
			wrapper.reportToMediator = false;
			wrapper.show("");
		} else {
			if(BBBLogger.getLevel() >= Log.VERBOSE) Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placementName);
		}
	}
	
    /**
     * In direct mode, opens a LoisLane report for the placement if none is open. It then adds the
     * latency in milliseconds since latencyTime, the network name and the placement_id before
     * recording the event as "load_failed". Example: load called at 1000 ms and failure at 1250 ms
     * gives latency "250".
     */
    public void loadFailed(BBBNetworkEvent reason)
    {
        if (reportToMediator)
        {
            BBBMediator.loadFailed( this, reason );
        }
        else
        {
            if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
            BBBReporter.getReporter("LoisLane").createReport( this.placement );

            reason.addData("latency", String.valueOf( (System.currentTimeMillis() - latencyTime) ) );
            reason.addData("network", String.valueOf( this.name ) );
            reason.addData("placement_id", String.valueOf( this.placement_id ) );
            BBBReporter.getReporter("LoisLane").addEvent( this.placement, "load_failed", reason );
        }
    }

    /**
     * The mediator path passes only the wrapper, so the event's data is used only by the direct
     * report, under "load".
     */
    public void loadSucceeded(BBBNetworkEvent reason)
    {
        if (reportToMediator)
        {
            BBBMediator.loadSucceeded(this);
        }
        else
        {
            if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
            BBBReporter.getReporter("LoisLane").createReport( this.placement );
            reason.addData("latency", String.valueOf( (System.currentTimeMillis() - latencyTime) ) );
            reason.addData("network", String.valueOf( this.name ) );
            reason.addData("placement_id", String.valueOf( this.placement_id ) );
            BBBReporter.getReporter("LoisLane").addEvent( this.placement, "load", reason );
        }
    }

    /**
     * Direct mode also tells BBBAds about the failure, with the event's message, before recording
     * "show_failed".
     */
    public void showFailed(BBBNetworkEvent reason)
    {
        if (reportToMediator)
        {
            BBBMediator.showFailed( this, reason );
        }
        else
        {
            BBBAds.adDidFailShow(placement, this.name, reason.getMessage());
            if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
            BBBReporter.getReporter("LoisLane").createReport( this.placement );
            reason.addData("latency", String.valueOf( (System.currentTimeMillis() - latencyTime) ) );
            reason.addData("network", String.valueOf( this.name ) );
            reason.addData("placement_id", String.valueOf( this.placement_id ) );
            BBBReporter.getReporter("LoisLane").addEvent( this.placement, "show_failed", reason );
        }
    }

    /**
     * Direct mode tells BBBAds the ad was shown, then records "show" with the same latency,
     * network and id fields.
     */
    public void showSucceeded(BBBNetworkEvent reason)
    {
        if (reportToMediator)
        {
            BBBMediator.showSucceeded( this, reason );
        }
        else
        {
            BBBAds.adDidShow(this.placement, this.name);
            if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
            BBBReporter.getReporter("LoisLane").createReport( this.placement );
            reason.addData("latency", String.valueOf( (System.currentTimeMillis() - latencyTime) ) );
            reason.addData("network", String.valueOf( this.name ) );
            reason.addData("placement_id", String.valueOf( this.placement_id ) );
            BBBReporter.getReporter("LoisLane").addEvent( this.placement, "show", reason );
        }
    }

    /**
     * No latency is added here. In direct mode the report is finalized after "dismiss" is
     * recorded, so the next event for this placement opens a fresh report.
     */
    public void dismissed(BBBNetworkEvent reason)
    {
        if (reportToMediator)
        {
            BBBMediator.dismissed( this, reason );
        }
        else
        {
            if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
            BBBReporter.getReporter("LoisLane").createReport( this.placement );

            reason.addData("network", String.valueOf( this.name ) );
            reason.addData("placement_id", String.valueOf( this.placement_id ) );
            BBBReporter.getReporter("LoisLane").addEvent( this.placement, "dismiss", reason );
            BBBReporter.getReporter("LoisLane").finalizeReport( this.placement );
        }
    }

    /**
     * The mediator receives an empty string as its second argument. Direct mode records "clicked"
     * without latency.
     */
    public void adClicked(BBBNetworkEvent reason)
    {
        if (reportToMediator)
        {
            BBBMediator.adClicked( this, "", reason );
        }
        else
        {
            if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
            BBBReporter.getReporter("LoisLane").createReport( this.placement );
            reason.addData("network", String.valueOf( this.name ) );
            reason.addData("placement_id", String.valueOf( this.placement_id ) );
            BBBReporter.getReporter("LoisLane").addEvent( this.placement, "clicked", reason );
        }
    }
	
    /**
     * Looks the ad up by unique id under the wrapper's placement_id. Only ads without a video URL
     * count: the wrapper's showSucceeded runs first and then the library is told. For a video ad
     * nothing is reported and an error is logged.
     */
    public static void reportNativeAdImpression( int unique_id, String placement )
    {
		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
		if(wrapper != null) {
			NativeAd ad = NewsFlash.getInstance().getNativeAdById(wrapper.placement_id, unique_id);
			if(ad != null){
				if (ad.getVideoUrl().equals("")){
					BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_IMPRESSION);
	        		reason.addData("id", String.valueOf(ad.getUniqueId()));
		            wrapper.showSucceeded(reason);
				    NewsFlash.getInstance().reportNativeAdImpression( unique_id, wrapper.placement_id );
				} else {
					Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. This ad has a video URL.");
				}
		    }else{
		    	Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. No ad found for ID: " + unique_id);
		    }
		}
    }
    
    public static void reportNativeAdClick( int unique_id, String placement )
    {
    	// Position defaults to 0 when the caller gives none.
    	reportNativeAdClick(unique_id, placement, 0);
    }

    /**
     * For an ad without a video URL, the click event is recorded and then passed to the library
     * with its position. For a video ad the click plays the video through showVideoForAd instead,
     * and no click event is recorded here.
     */
    public static void reportNativeAdClick( int unique_id, String placement, final int position )
    {
	    BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
	    if(wrapper != null) {
	    	NativeAd ad = NewsFlash.getInstance().getNativeAdById(wrapper.placement_id, unique_id);
			if(ad != null){
				if (ad.getVideoUrl().equals("")){
					BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_CLICK);
	        		reason.addData("id", String.valueOf(ad.getUniqueId()));
		            wrapper.adClicked(reason);
				    NewsFlash.getInstance().reportNativeAdClick( unique_id, wrapper.placement_id, position );
				} else {
					NewsFlash.getInstance().showVideoForAd(ad);
				}
		    }else{
		    	Log.e(LOG_TAG, "BBBNewsFlash - reportClick Failed. No ad found for ID: " + unique_id);
		    }
	    }
    }

    public static void reportNativeAdDelete( int unique_id, String placement )
    {
    	// In direct mode dismissed finalizes the LoisLane report, so a delete closes the
    	// placement's report before the library is told.
    	BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
    	if(wrapper != null) {
	    	NativeAd ad = NewsFlash.getInstance().getNativeAdById(wrapper.placement_id, unique_id);
			if(ad != null){
        		BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_DISMISS);
        		reason.addData("id", String.valueOf(ad.getUniqueId()));
	            // A delete is recorded through dismissed with a NATIVEAD_DISMISS event.
	            wrapper.dismissed(reason);
	            NewsFlash.getInstance().reportNativeAdDelete( unique_id, wrapper.placement_id );
		    }else{
		    	Log.e(LOG_TAG, "BBBNewsFlash - reportDelete Failed. No ad found for ID: " + unique_id);
		    }
    	}
    }

    public static void reportNativeAdDismissed( String placement )
    {
       	// No ad lookup takes place, so the dismiss event carries no id, unlike a delete.
       	BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
       	if( wrapper != null ){
       		wrapper.dismissed(new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_DISMISS));
       	}
    }
	
	// BBBNetwork overrides
	@Override
	public void initReal(String appId) {
		// Marks this instance as driven by the mediator, which routes every result method to
		// BBBMediator. A null or empty placement_id falls back to the placement name.
		NewsFlash.setLogLevel(BBBLogger.getLevel());
		BBBLogger.log(Log.DEBUG, LOG_TAG, "init");
		this.reportToMediator = true;
		if(placement_id == null || placement_id.isEmpty()){
			BBBLogger.log(Log.INFO, LOG_TAG, "placement id is not set, using placement name instead");
			this.placement_id = this.placement;
		}
	}
	
	@Override
	public void show(String customData) {
		// customData is ignored and the ad at index 0 is shown. showNativeAd repeats the
		// configured check and restarts the latency clock.
		this.latencyTime = System.currentTimeMillis();
		NewsFlash.setLogLevel(BBBLogger.getLevel());
		BBBLogger.log(Log.DEBUG, LOG_TAG, "show: " + this.placement + " with placement_id: " + this.placement_id);
		if (isNewsFlashConfigured) {
			showNativeAd(NewsFlash.getInstance().getNativeAd(this.placement_id, 0));
		} else {
			BBBLogger.log(Log.VERBOSE, LOG_TAG, "NewsFlash is not intialized yet: " + this.placement);
			this.showFailed(new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		}
	}

	@Override
	public boolean isLoaded() {
		// Asks the library by placement_id, so a wrapper whose id fell back to its name is checked
		// under that name.
		return NewsFlash.getInstance().isPlacementLoaded(this.placement_id);
	}

	@Override
	public void load(String loadString) {
		NewsFlash.setLogLevel(BBBLogger.getLevel());
		BBBLogger.log(Log.DEBUG, LOG_TAG, "load: " + this.placement + " with placement id: " + this.placement_id);
		// Makes sure image loading is requested. Example: "a=1" becomes "a=1&load_images=true",
		// and null or "" becomes "load_images=true". Any string that already contains
		// "load_images", whatever its value, is passed unchanged.
		if (isNewsFlashConfigured) {
			this.latencyTime = System.currentTimeMillis();
			if(loadString == null || !loadString.contains("load_images")){
				if(loadString != null && !loadString.isEmpty()){
					loadString = loadString + "&load_images=true";
				} else {
					loadString = "load_images=true";
				}
			}
			// This instance is the delegate, so the library's callbacks below report the result of
			// this load.
			NewsFlash.getInstance().load( this.placement_id, loadString, this );
		} else {
			BBBLogger.log(Log.VERBOSE, LOG_TAG, "NewsFlash is not intialized yet: " + this.placement);
			this.loadFailed(new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		}
	}
	
	@Override
	public String getClassName() {
		return BBBNewsFlash.class.getSimpleName();
	}
	
	@Override
	public void revokeDataConsent() {
		BBBLogger.log(Log.INFO, LOG_TAG, "revokeDataConsent");
		// Rebinds the library to the current activity and withdraws tracking consent. The
		// configured flag stays set, so later loads still reach the library.
		NewsFlash.getInstance().resetActivity(BBBAds.getActivity(), false);
		NewsFlash.getInstance().giveDataTrackingConsent(false);
	}
	
	@Override
	public void grantDataConsent() {
		BBBLogger.log(Log.INFO, LOG_TAG, "grantDataConsent");
		// Consent is given before init, and the flag is set only after init returns. This way no
		// load or show reaches the library before it is initialised. init receives an empty app id
		// and the mediator's game parameters.
		NewsFlash.getInstance().resetActivity(BBBAds.getActivity(), false);
		NewsFlash.getInstance().giveDataTrackingConsent(true);
		NewsFlash.getInstance().init(BBBAds.getActivity(), "", BBBMediator.paramsFromGame);
		isNewsFlashConfigured = true;
	}
	
	// Called when an Activity is in onCreate. Use as required.
	@Override
	public void onCreate() {
		// Only syncs the library's log level; the configured flag is not touched here.
		NewsFlash.setLogLevel(BBBLogger.getLevel());
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onCreate");
	}
	
	// NewsFlashDelegate Methods
	
	@Override
	public void onShowFailed(String eventName, JSONObject eventData){
		// eventName must match an AdError constant, otherwise valueOf throws and the event is
		// dropped after logging. The catch also takes any exception thrown later in showFailed,
		// which is logged with the same message.
		try {
			BBBLogger.log(Log.DEBUG, LOG_TAG, "onShowFailed with eventName: " + eventName + " and data: " + eventData);
			BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
			reason.addJSONData(eventData);
			this.showFailed(reason);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onShowFailed eventName does not exist: " + eventName);
		}
	}
	
	@Override
	public void onShowSucceeded(String eventName, JSONObject eventData){
		// Same pattern: the event name selects the AdError, the JSON data is copied into the
		// event, and showSucceeded routes it.
		try {
			BBBLogger.log(Log.DEBUG, LOG_TAG, "onShowSucceeded with eventName: " + eventName + " and data: " + eventData);
			BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
			reason.addJSONData(eventData);
	        this.showSucceeded(reason);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onShowSucceeded eventName does not exist: " + eventName);
		}
	}
	
	@Override
	public void onDismissed(String eventName, JSONObject eventData){
		// Same pattern, routed to dismissed. In direct mode that also finalizes the LoisLane
		// report.
		try {
			BBBLogger.log(Log.DEBUG, LOG_TAG, "onDismissed with eventName: " + eventName + " and data: " + eventData);
			BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
			reason.addJSONData(eventData);
	        this.dismissed(reason);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onDismissed eventName does not exist: " + eventName);
		}
	}
	
	@Override
	public void onAdClicked(String eventName, JSONObject eventData)
	{
		// Same pattern, routed to adClicked.
		try {
			BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdClicked with eventName: " + eventName + " and data: " + eventData);
			BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
			reason.addJSONData(eventData);
	        this.adClicked(reason);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onAdClicked eventName does not exist: " + eventName);
		}
	}

	@Override 
	public void onJsonDataDownloaded(String url)
	{
		// Only tells BBBAds about the placement. Load success goes to the mediator or reporter
		// later, when the image download completes.
		BBBAds.newsFlashJsonDataDownloaded(this.placement);
	}
	
	@Override 
	public void onJsonDataFailed(String url, String errorMsg)
	{
		// A JSON failure ends the load: BBBAds is told first, then loadFailed sends
		// NETWORK_LOAD_FAILED with the reason and the library's message.
		BBBAds.newsFlashJsonDataFailed(this.placement, errorMsg);
		BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED);
		reason.addData("reason", "network error, JSON data could not be downloaded");
		reason.addData("errorMsg", errorMsg);
		this.loadFailed(reason);
	}
	
	@Override 
	public void onImageDataDownloaded(String url, int index)
	{
		// The index identifies which ad in the placement's list got its image.
		BBBAds.newsFlashImageDataDownloaded(this.placement, index);
	}
	
	@Override 
	public void onImageDataFailed(String url, int index, final String errorMessage)
	{
	   // A failed image does not fail the load. BBBAds is always told, but in mediator mode
	   // nothing reaches the mediator.
	   BBBLogger.log(Log.DEBUG, LOG_TAG, "onImageDataFailed");

       BBBAds.newsFlashImageDataFailed(this.placement, index, errorMessage);

       // Only report native ad events directly when not reporting to the mediator
       if( !this.reportToMediator )
       {
           if( !BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement) )
           BBBReporter.getReporter("LoisLane").createReport( this.placement );

			BBBNetworkEvent reason = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_IMAGE_LOAD_FAILED);
			// The callback's index doubles as the ad's position in the list, so the event gets an
			// id only when an ad sits at that position.
			NativeAd ad = NewsFlash.getInstance().getNativeAd(this.placement_id, index);
			if(ad != null){
				reason.addData("id", String.valueOf(ad.getUniqueId()));
			}
			reason.addData("errorMsg", errorMessage);
			reason.addData("network", String.valueOf( this.name ) );
			reason.addData("placement_id", String.valueOf( this.placement_id ) );
           // Recorded under the same "load_failed" name as a whole failed load, set apart by the
           // NATIVEAD_IMAGE_LOAD_FAILED type.
           BBBReporter.getReporter("LoisLane").addEvent( this.placement, "load_failed", reason );
       }
	}
	
	@Override 
	public void onImageDataDownloadComplete(String url)
	{
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onImageDataDownloadComplete: " + url);
		
		BBBAds.newsFlashImageDataDownloadComplete(this.placement);
		
		// This is the point where a load counts as succeeded, reported with a NETWORK_LOAD event
		// once the images have finished.
		this.loadSucceeded(new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD));
	}
	
	/**
	onHandleDeepLink
	*/
	@Override
	public void onHandleIntent(String url){
		try{
			String link = null;
			// saveDeepLink returns the link to act on, or null when there is nothing to handle. A
			// NullPointerException, which a null url can raise, is logged and not rethrown.
			Uri deepLink = Uri.parse(url);

			link = BBBDeepLink.saveDeepLink( deepLink);
			
			if( link != null ){
				BBBDeepLink.handleDeepLink(link);
			}
		} catch(NullPointerException e){
			Log.e(LOG_TAG, "Error: url is null " + e);
		}
	}
	
	/**
	getLocalizedPrice
	*/
	@Override
	public String getLocalizedPrice(String productId){
		// Price lookups for ads go to BBBAds unchanged.
		return BBBAds.getLocalizedPrice(productId);
	}
}
