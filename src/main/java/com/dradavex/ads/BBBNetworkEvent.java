/*
 * Turns an AdError into an event that carries its numeric code, a fixed message and a JSON object
 * of extra data. Codes are grouped by hundreds: 1xx for mediation, 2xx for network, 3xx for native
 * ads and 4xx for Admob. The constructor sets the code and message once. After that, only the data
 * object changes, through addData or addJSONData, and both refuse the keys name, msg and code.
 * getAdapterNetwork reads the "admob_network" entry back out of that data.
 */
package com.dradavex.ads;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BBBNetworkEvent {
	
	/**
	 * Each constant carries the number returned by getCode, and the event copies that number when
	 * it is built; the constant's name is not stored in the event.
	 */
	public enum AdError {
		//mediation errors
		MEDIATION_LOAD_TIMEOUT(100),
		MEDIATION_ALL_NETWORKS_FAILED(101),
		MEDIATION_PLACEMENT_NOT_FOUND(102),
		MEDIATION_IMPRESSION_CAP_MAX(103),
		MEDIATION_FREQUENCY_CAP_MAX(104),
		MEDIATION_LOAD_FAILED(105),
		MEDIATION_SHOW_FAILED(106),
		MEDIATION_NO_DATA_CONSENT(107),
		MEDIATION_SUCCEEDED(108),
		MEDIATION_FAILED(109),

		//ad network errors
		NETWORK_UNKNOWN_AD_TYPE(200),
		NETWORK_ERROR_CALLBACK(201),
		NETWORK_MISSING_DATA(202),
		NETWORK_LOAD_FAILED(203),
		NETWORK_SHOW_FAILED(204),
		NETWORK_NOT_READY(205),
		NETWORK_UNSUPPORTED_OS_VERSION(206),
		NETWORK_VIEW_INCOMPLETE(207),
		NETWORK_EXCEPTION(208),
		NETWORK_LOCKED(209),
		NETWORK_CAP_REACHED(210),
		NETWORK_AD_EXPIRED(211),
		NETWORK_SHOW_WITHOUT_LOAD(212),
		NETWORK_LOAD(213),
		NETWORK_SHOW(214),
		NETWORK_VIEW_COMPLETE(215),
		NETWORK_CLICK(216),
		NETWORK_DISMISS(217),
		NETWORK_CHILD_DIRECTED(218),
		//native errors
		NATIVEAD_NO_STORAGE(300),
		NATIVEAD_IMAGE_LOAD_FAILED(301),
		NATIVEAD_IMAGE_LOAD(302),
		NATIVEAD_IMPRESSION(303),
		NATIVEAD_CLICK(304),
		NATIVEAD_DISMISS(305),
		//Admob Specific
		ADMOB_UNKNOWN_ERROR(400),
		ADMOB_INTERNAL_ERROR(401),
		ADMOB_INVALID_REQUEST(402),
		ADMOB_NETWORK_ERROR(403),
		ADMOB_NO_FILL(404);
		
		/**
		 * Set only by the enum constructor, so each constant keeps one code for the life of the
		 * process.
		 */
		private int eventCode;
		
	    private AdError(int eventCode) {
	    	this.eventCode = eventCode;
		}
	    
	    public int getCode() { return eventCode; }
	}
	
	
	private static String LOG_TAG = "BBBNetworkEvent";
	
	/**
	 * Copied from the AdError; the enum itself is not kept, so after construction this number
	 * alone identifies the cause.
	 */
	private int eventCode;
	private String eventMsg;
	/**
	 * Starts empty for every event and grows only through addData; getData returns this same
	 * object, so a caller's changes to it show up in the event too.
	 */
	private JSONObject eventData;
	
	public BBBNetworkEvent(AdError err) {
		eventCode = err.getCode();
		eventData = new JSONObject();
		
		switch(err) {
		//Mediation Errors
			case MEDIATION_LOAD_TIMEOUT:
				eventMsg = "Ad network load timed out";
				break;
			case MEDIATION_ALL_NETWORKS_FAILED:
				eventMsg = "Mediation found no available networks for the placement";
				break;		
			case MEDIATION_PLACEMENT_NOT_FOUND:
				eventMsg = "Mediation found no matching placements for the requested one";
				break;
			case MEDIATION_IMPRESSION_CAP_MAX:
				eventMsg = "The impression cap was reached for the placement";
				break;
			case MEDIATION_FREQUENCY_CAP_MAX:
				eventMsg = "The frequency cap was reached for the placement";
				break;
			case MEDIATION_LOAD_FAILED:
				eventMsg = "Mediation recieved a load fail with no event";
				break;
			case MEDIATION_SHOW_FAILED:
				eventMsg = "Mediation recieved a show fail with no event";
				break;
			case MEDIATION_NO_DATA_CONSENT:
				eventMsg = "Mediation has not recieved data consent";
				break;
			case MEDIATION_SUCCEEDED:
				eventMsg = "Mediation succeeded";
				break;
			case MEDIATION_FAILED:
				eventMsg = "Mediation failed";
				break;
		//Ad Network Errors	
			case NETWORK_UNKNOWN_AD_TYPE:
				eventMsg = "Ad type unknown to this network.";
				break;
			case NETWORK_ERROR_CALLBACK:
				eventMsg = "Recieved error callback for this network.";
				break;
			case NETWORK_MISSING_DATA:
				eventMsg = "Missing data for this network.";
				break;
			case NETWORK_LOAD_FAILED:
				eventMsg = "Load call failed for this network.";
				break;
			case NETWORK_SHOW_FAILED:
				eventMsg = "Show call failed for this network.";
				break;
			case NETWORK_NOT_READY:
				eventMsg = "Ad not available for this network.";
				break;
			case NETWORK_UNSUPPORTED_OS_VERSION:
				eventMsg = "Os version not supported by this network.";
				break;
			case NETWORK_VIEW_INCOMPLETE:
				eventMsg = "Incomplete view for this network.";
				break;
			case NETWORK_EXCEPTION:
				eventMsg = "Exception thrown by this network.";
				break;
			case NETWORK_LOCKED:
				eventMsg = "Ad network has been locked.";
				break;
			case NETWORK_CAP_REACHED:
				eventMsg = "Ad limit has been reached for this network's placement.";
				break;
			case  NETWORK_AD_EXPIRED:
				eventMsg = "Requested ad has expired for this network.";
				break;	
			case NETWORK_SHOW_WITHOUT_LOAD:
				eventMsg = "Show Call Failed because there was no ad loaded.";
				break;
			case NETWORK_LOAD:
				eventMsg = "Network Loaded";
				break;
			case NETWORK_SHOW:
				eventMsg = "Network shown";
				break;
			case NETWORK_VIEW_COMPLETE: 
				eventMsg = "Network dismissed with a completed view";
				break;
		//Event Reporting	
			case NETWORK_CLICK:
				eventMsg = "Click for this network.";
				break;
			case NETWORK_DISMISS:
				eventMsg = "Dismiss for this network.";
				break;
		//Native Ad				
			case NATIVEAD_NO_STORAGE:
				eventMsg = "Unable to read/write to phone for this native ad.";
				break;
			case NATIVEAD_IMAGE_LOAD_FAILED:
				eventMsg = "Failed to load image for this native ad.";
				break;
			case NATIVEAD_IMAGE_LOAD:
				eventMsg = "Image load for this native ad.";
				break;
			case NATIVEAD_IMPRESSION:
				eventMsg = "Impression for this native ad.";
				break;
			case NATIVEAD_CLICK:
				eventMsg = "Click for this native ad.";
				break;
			case NATIVEAD_DISMISS:
				eventMsg = "Dismiss for this native ad.";
				break;
		//Admob Error
			case ADMOB_UNKNOWN_ERROR:
				eventMsg = "Admob error we don't know anything about yet.";
				break;
			case ADMOB_INTERNAL_ERROR:
				eventMsg = "Admob internal error; for instance, an invalid response was received from the ad server.";
				break;
			case ADMOB_INVALID_REQUEST:
				eventMsg = "Admob ad request was invalid; for instance, the ad unit ID was incorrect.";
				break;
			case ADMOB_NETWORK_ERROR:
				eventMsg = "Admob ad request was unsuccessful due to network connectivity.";
				break;
			case ADMOB_NO_FILL: 
				eventMsg = "Admob ad request was successful, but no ad was returned due to lack of ad inventory.";
				break;
			// Only NETWORK_CHILD_DIRECTED reaches this branch, since it is the one constant
			// without its own case; it keeps its code 218 but gets an empty message.
			default:
				eventMsg = "";
				break;
 		}
	}
	
	public int getCode() { return eventCode; }
	public String getMessage() { return eventMsg; } 
	public JSONObject getData() { return eventData; }
	/**
	 * getString throws JSONException when "admob_network" is absent, so in that case the fallback
	 * comes from the catch.
	 */
	public String getAdapterNetwork(String defaultVal) {
		try {
			String adapter_network = eventData.getString("admob_network");
			if(adapter_network != null)
				return adapter_network;
		} catch(JSONException e) {
			return defaultVal;
		}
		return defaultVal;
	}
	
	// Use addData() to add the string data into the JSONObject to jsonObj
	// Does a check for possible overwrite in place for the ones that would already be in the eventData
	public void addData(String key, Object value) {
		// A refused key is only logged, so its value is lost and the caller gets no return value
		// or exception to notice it.
		if(!key.equals("name") && !key.equals("msg") && !key.equals("code")) {
			// put can throw JSONException, for example for a NaN or infinite number; the value is
			// then logged and skipped.
			try	{ eventData.put(key,value);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "error: "+ e.getMessage());
			}
		}
		else
			Log.e(LOG_TAG, "addData failed, the string: "+key+" is not allowed as a key for this JSONObject because it is already being used in the report!");
	}
	
	/**
	 * A null argument is ignored. Keys are copied one at a time, so an exception partway through
	 * stops the loop but keeps the keys already added. A reserved key in incData is dropped by
	 * addData without stopping the rest.
	 */
	public void addJSONData(JSONObject incData) {
		if(incData != null) {
			try	{
				// Each value is copied as it is, numbers, booleans and nested values included.
				// Reserved keys are filtered by addData.
				for (Iterator iter = incData.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					if(incData.get(key) != null)
						addData(key,incData.get(key));
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "JSON error caught in addData(jsonObj)");
			}
		}
	}
	
	
	/**
	 * Leaves out the data object, so two events with the same code print the same text whatever
	 * data they carry.
	 */
	public String toString() { return "eventCode:"+eventCode+", eventMessage:"+eventMsg; }
}
