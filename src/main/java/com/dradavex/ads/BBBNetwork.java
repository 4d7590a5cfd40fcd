/*
 * Base class for one mediated ad network slot. init copies the placement data, resolves the ad
 * type, placement id and load timeout, then calls the subclass hook initReal. Subclasses override
 * isLoaded, load, show, onNetworkTimerExpired and the native ad hooks; here they do nothing,
 * except that isLoaded returns true. A lock timer is started on the UI thread, and if it fires
 * before it is cancelled, its task calls onNetworkTimerExpired on the timer's own background
 * thread. Networks sort by rank, and network-wide settings are looked up by name in
 * BBBMediator.getNetworksArray.
 */
package com.dradavex.ads;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBNetwork extends BBBEventListener implements Comparable<BBBNetwork> { 
	public enum AdType { INTERSTITIAL, VIDEO, LIST, TRACKER, REWARD, NATIVE };
	
	private static final String LOG_TAG = "BBBNetwork";	// Tag name for display
	/**
	 * Last fallback in updateTimeoutValue, used when no other source gives a timeout other than
	 * -1.
	 */
	public static long defaultTimeoutValue = 5000;
	
	protected String name;
	public AdType type;
	protected String placement_id = "";
	protected String placement;
	public HashMap<String, String> params;
	public long timeCreated;
	public int rank;
	public long latencyTime;
	private Timer lockTimer;
	public boolean loadAttempted;
	
	/**
	 * -1 marks the value as unresolved; updateTimeoutValue replaces it with the first source that
	 * yields something else.
	 */
	public long loadTimeoutValue = -1;
	
	public static boolean enableOnFirstInstall = false;
	
	public static int MIN_AGE_CONTENT_RATING_MA = 18;
	public static int MIN_AGE_CONTENT_RATING_T = 12;
	public static int MIN_AGE_CONTENT_RATING_PG = 7;
	public static int MIN_AGE_CONTENT_RATING_G = 3;
	
	private static class NetworkTimer extends TimerTask {
		private BBBNetwork network;
		
		public NetworkTimer(BBBNetwork network) {
			this.network = network;
		}
		
		public void run() {
			BBBLogger.log(2, BBBNetwork.LOG_TAG, "ad network ("+ network.name + ") lock timed out, releasing lock");
			network.onNetworkTimerExpired();
		}
	}

	@Override
	public String getClassName() { 
		return BBBNetwork.class.getSimpleName();
	}
	
	public void initReal(String app_id) {}
	
	/**
	 * Registers this network with BBBEventBroadcaster so that it hears lifecycle and consent
	 * events. Adapters with an SDK listener register that too.
	 */
	public void registerEventListener() {
		BBBEventBroadcaster.getInstance().addEventListener(this);
	}
	
	/**
	 * params, name and placement are set before getNetworkParameter and updateTimeoutValue run,
	 * because both read them; initReal runs last so a subclass sees every field filled in. An
	 * empty _type becomes INTERSTITIAL, and a name matching no AdType constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public final void init(String _name, final String _placement, long _placementTimeout, long _timeCreated, final int _rank, String app_id, String _type, HashMap<String, String> _params) {		
		name = _name;
		placement = _placement;
		timeCreated = _timeCreated;
		rank = _rank;
		loadAttempted = false;
		params = _params;
		
		if(_type.isEmpty())
			_type = "INTERSTITIAL";
		
		type = AdType.valueOf(_type);
		placement_id = getNetworkParameter("placement_id");
		
		// getNetworkParameter returns "" for a missing key or null params, so an absent
		// placement_id falls back to the placement key, which also gives "" when missing.
		if (placement_id == null || placement_id.equals(""))
			placement_id = getNetworkParameter("placement");
		
		updateTimeoutValue(_placementTimeout);
		
		BBBLogger.log(3, LOG_TAG, "Created BBBNetwork with name: " + name + ", placement: " + placement + ", rank: " + _rank + ", type: " + _type + ", and params: " + params);
		initReal(app_id);
	}
	
	/**
	 * Sources are tried in order until one gives a value other than -1: the "timeout" entry in
	 * params, then _placementTimeout unless it is -1 or 0, then the "timeout" of this network's
	 * mediator entry, then defaultTimeoutValue. For example, with no "timeout" in params and a
	 * _placementTimeout of 0, the first two steps are skipped, and a matching entry with "timeout"
	 * "3000" gives 3000.
	 */
	private void updateTimeoutValue(long _placementTimeout) {
		try {
			if(params.containsKey("timeout"))
				loadTimeoutValue = Long.valueOf(params.get("timeout")); 
		} catch (Exception e) {
			BBBLogger.log(4, LOG_TAG, "Could not find an override timeout for placement: " + placement + " and network: " + name);
			loadTimeoutValue = -1;
		}
		
		if(loadTimeoutValue == -1 && _placementTimeout != -1 && _placementTimeout != 0)
		{
			try {
				loadTimeoutValue = _placementTimeout;
			} catch (Exception e) {
				BBBLogger.log(4, LOG_TAG, "Could not find a placement timeout for placement: " + placement + " and network: " + name);
				loadTimeoutValue = -1;
			}
		}
		
		if (loadTimeoutValue == -1) {
			try {
				JSONArray networksArray = BBBMediator.getNetworksArray();
				// The loop does not break, so if several entries share the name the last one wins;
				// a missing "timeout" key makes getString throw, and the catch puts the value back
				// to -1.
				for (int j = 0; j < networksArray.length(); j++) {
	    			if (networksArray.getJSONObject(j).getString("name").equals(name)) {
	    				JSONObject network = networksArray.getJSONObject(j);
	    				if(network.getString("timeout") != null) {
	    					loadTimeoutValue = Long.valueOf(network.getString("timeout"));
	    				}
	    			}
	    		}
			} catch(Exception e) {
				BBBLogger.log(4, LOG_TAG, "Could not find an overall timeout for network: " + name);
				loadTimeoutValue = -1;
			}
		}
		if (loadTimeoutValue == -1) {
			BBBLogger.log(4, LOG_TAG, "Using default timeout value for placement: " + placement + " and network: " + name);
			loadTimeoutValue = defaultTimeoutValue;
		}

		BBBLogger.log(3, LOG_TAG, "Using timeout value: " + loadTimeoutValue + " for placement: " + placement + " and network: " + name);
	}
	
	public boolean isLoaded() {
		// Implemented by child classes.
		return true;
	}
	
	/**
	 * Asks the network to load an ad from the network's server
	 */
	public void load(String customData) {
		// Implemented by child classes.
	}
	
	/**
	 * Asks Ad Network to show ad if it has one.
	 */
	public void show(String customData) {
		// Implemented by child classes.
	}
	
	/**
	 * startTimer is posted to the UI thread, so the timer may not exist yet when this method
	 * returns.
	 */
	public void startNetworkTimer(final long fTimeInMs) {
		BBBLogger.log(3, LOG_TAG, "Attempting to start network lock for network: " + name + ", with placement: " + placement);
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			public void run() { startTimer(fTimeInMs); }
		});
	}
	
	/**
	 * Returns false only when no timer was started or it has already been cancelled.
	 */
	public boolean cancelNetworkTimer() {
		boolean ret;
		ret = cancelTimer();
		BBBLogger.log(3, LOG_TAG, "Attempted to cancel network lock for network: " + name + ", with placement: " + placement + ". Was the network lock successfully canceled?: " + ret);
		return ret;
	}
	
	/**
	 * Returns the first entry whose "name" matches, or null when none does or the array cannot be
	 * read.
	 */
	public static JSONObject getJSONNetwork(String name, String placement) {
		try {
			JSONArray networksArray = BBBMediator.getNetworksArray();
			for (int j = 0; j < networksArray.length(); j++) {
    			if (networksArray.getJSONObject(j).getString("name").equals(name)) {
    				return networksArray.getJSONObject(j);
    			}
    		}
		} catch(Exception e) {
			BBBLogger.log(2, LOG_TAG,"Problem parsing JSON for reason:" + e.toString());
		}
		return null;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPlacement() {
		return placement;
	}
	
	public String getPlacementID() {
		return placement_id;
	}

	@Override
	public int compareTo(BBBNetwork n) {
		return n.rank - rank;
	}

	protected String getNetworkParameter(String key) {
		if (params != null && params.containsKey(key)) {
			return params.get(key);
		} 
		return "";
	}
	
	public void onNetworkTimerExpired() {
		// Implemented by child classes.
	}
	
	// Start / cancel network lock timer
	private void startTimer(long delay) {
		BBBLogger.log(2, LOG_TAG,"Scheduling network timer, expires in " + delay / 1000 + " seconds");
		// Each call creates a new daemon Timer, so a pending timer does not keep the process
		// alive.
		lockTimer = new Timer("network_timer", true);
		lockTimer.schedule(new NetworkTimer(this), delay);
	}

	private boolean cancelTimer() {
		if(lockTimer == null) {
			//network lock timer isn't running
			return false;
		} else {
			//cancel the timer nicely, set to null for gc
			BBBLogger.log(2, LOG_TAG, "network lock (" + name + ") cancelled");
			lockTimer.cancel();
			// Cleared so that a second cancel reports false and the old Timer can be collected.
			lockTimer = null;
		}
		return true;
	}
	
	//Native Ads
	public void onNativeAdDelete(BBBNativeAd nad) {
		// Implemented by child classes.
	}

	public void onNativeAdClick(BBBNativeAd nad) {
		// Implemented by child classes.
	}
	
	public void onNativeAdImpression(BBBNativeAd nad) {
		// Implemented by child classes.
	}
}
