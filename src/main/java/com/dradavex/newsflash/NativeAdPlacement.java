/*
 * Holds the ads for one placement name, with a loaded flag that callers set and that adding an ad
 * clears. NativeAdManager creates placements and adds ads or refreshes their image data as
 * downloads finish. areImagesLoaded and loadImages check whether each ad's main and icon images
 * are absent or local. loadImages either reports completion to NewsFlash or discards the placement
 * and asks the requester to fetch the images again.
 */
package com.dradavex.newsflash;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdPlacement {
	private static final String LOG_TAG = "NativeAdPlacement";
	public  String placementName = "";
	private ArrayList<NativeAd> nativeAds;
	private boolean isLoaded = false;

	public NativeAdPlacement(String name){
		placementName = name;
		nativeAds = new ArrayList<NativeAd>();
		isLoaded = false;
	}

	private static boolean isNullOrEmpty(String in) {
		return (in == null || in.isEmpty());
	}

	/**
	 * Returns false for null or for an ad the list already contains by NativeAd's equals;
	 * NativeAdManager then falls back to updateImageData.
	 */
	public boolean addNativeAd(NativeAd nativeAd){
		NewsFlash.log(Log.DEBUG, LOG_TAG, "addNativeAd");
		if(nativeAd == null){
			NewsFlash.log(1, LOG_TAG, "addNativeAd: ad is null");
			return false;
		}

		if(nativeAds.contains(nativeAd)){
			NewsFlash.log(2, LOG_TAG, "addNativeAd: ad is already in placement");
			return false;

		}

		// a newly added ad means the placement is no longer loaded
		isLoaded = false;
		nativeAds.add(nativeAd);
		return true;
	}

	/**
	 * True for an empty list; false as soon as any ad has a non-empty main or icon URI that is not
	 * local.
	 */
	public boolean areImagesLoaded() {
		NewsFlash.log(Log.DEBUG, LOG_TAG, "areImagesLoaded");
		for (int i = 0; i <  nativeAds.size(); i++){
			NativeAd nativeAd = nativeAds.get(i);
			if(((!nativeAd.getMainImgUri().isEmpty() && !nativeAd.getMainImgLocal()) ||
				(!nativeAd.getIconImgUri().isEmpty() && !nativeAd.getIconImgLocal())))
				return false;
		}
		return true;
	}

	/**
	 * Linear scan returning the first ad with that id, or null when none matches.
	 */
	public NativeAd getAdById(int uniqueId) {
		for (NativeAd curNativeAd : nativeAds){
			if(curNativeAd.getUniqueId() == uniqueId) {
				return curNativeAd;
			}
		}
		return null;
	}

	/**
	 * Produces {"ad_list":[...], "placement_name":name}, each entry built from the ad's
	 * toDictionary; a JSONException gives an empty string.
	 */
	public String getJsonRepresentation() {
		JSONArray jAds = new JSONArray();
		JSONObject json = new JSONObject();
		String result;

		try {
			NewsFlash.log(Log.DEBUG, LOG_TAG, "nativeAds.size = " + nativeAds.size());
			for (int i = 0; i < nativeAds.size(); i++) {
				NativeAd nativeAd = nativeAds.get(i);
				jAds.put(new JSONObject(nativeAd.toDictionary()));
			}
			json.put("ad_list", jAds);
			json.put("placement_name", placementName);
			result = json.toString();

		} catch (JSONException e) {
			NewsFlash.log(1, LOG_TAG, "error converting ad placement to json");
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * Null when the index is out of range, e.g. index equal to the list size.
	 */
	public NativeAd getNativeAd(int index){
		if(index < 0 || nativeAds.size() <= index){
			return null;
		}
		return nativeAds.get(index);
	}
	
	/**
	 * Returns the list itself, so changes by the caller change this placement.
	 */
	public ArrayList<NativeAd> getNativeAds(){
		return nativeAds;
	}

	public boolean isLoaded(){
		return isLoaded;
	}

	/**
	 * Same test as areImagesLoaded, but every ad is checked before deciding. When something is
	 * missing, the placement is removed from NativeAdManager first, so ads created by the reload
	 * go into a new placement.
	 */
	public void loadImages(NewsFlashRequester requester){
		NewsFlash.log(Log.DEBUG, LOG_TAG, "loadImages");
		//check to see if all images are loaded
		boolean areImagesLoaded = true;
		for (int i = 0; i <  nativeAds.size(); i++){
			NativeAd nativeAd = nativeAds.get(i);
			if(((!nativeAd.getMainImgUri().isEmpty() && !nativeAd.getMainImgLocal()) ||
				(!nativeAd.getIconImgUri().isEmpty() && !nativeAd.getIconImgLocal())))
				areImagesLoaded = false;
		}

		if(areImagesLoaded) {
			NewsFlash.getInstance().imageDataDownloadComplete(placementName);
		}
		else{
			// if images arent loaded get images
			NativeAdManager.getInstance().clearNativeAdCache(placementName);
			requester.loadImages(placementName);
		}
	}

	public void setLoaded(boolean state){
		isLoaded = state;
	}

	/**
	 * The ad must already be in the list by contains; the stored ad with the same unique id then
	 * gets its image URIs, local flags and checksums copied over. Completion is reported once the
	 * whole placement has its images.
	 */
	public boolean updateImageData(NativeAd newNativeAd) {
		NewsFlash.log(Log.DEBUG, LOG_TAG, "updateImageData");
		if(newNativeAd == null || !nativeAds.contains(newNativeAd))
			return false;

		// if it is already in our list lets update
		for (int i = 0; i < nativeAds.size(); i++) {
			NativeAd curNativeAd = nativeAds.get(i);
			if(curNativeAd != null && curNativeAd.getUniqueId() == newNativeAd.getUniqueId()){
				// update image paths in our current ad
				curNativeAd.setMainImgUri(newNativeAd.getMainImgUri());
				curNativeAd.setMainImgLocal(newNativeAd.getMainImgLocal());
				curNativeAd.setMainImageChecksum(newNativeAd.getMainImageChecksum());
				curNativeAd.setIconChecksum(newNativeAd.getIconChecksum());
				curNativeAd.setIconImgUri(newNativeAd.getIconImgUri());
				curNativeAd.setIconImgLocal(newNativeAd.getIconImgLocal());
				nativeAds.set(i, curNativeAd);

				if(areImagesLoaded()) {
					NewsFlash.getInstance().imageDataDownloadComplete(placementName);
				}
				return true;
			}
		}

		return false;
	}
}
