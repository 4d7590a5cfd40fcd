/*
 * Groups native ads under one placement name and serializes them to JSON for display. The image
 * getters read only the first ad in the list.
 */
package com.dradavex.ads;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBNativeAdPlacement {
    private static final String LOG_TAG = "BBBNativeAdPlacement";

    public String placementName;

    private ArrayList<BBBNativeAd> nativeAds;

    public BBBNativeAdPlacement(String placementName) {
        this.placementName = placementName;
        nativeAds = new ArrayList<>();
    }

    public void addNativeAd(BBBNativeAd nativeAd) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "addNativeAd");
        if(nativeAd == null) {
            Log.e(LOG_TAG, "ad is null");
            return;
        }

        nativeAds.add(nativeAd);
    }

    public ArrayList<BBBNativeAd> getNativeAds() {
        return nativeAds;
    }

    /**
     * Produces {"ad_list":[...],"placement_name":...} with one object per ad from toDictionary, in
     * insertion order. On a JSONException the result is the empty string, not partial JSON.
     */
    public String getJsonRepresentation() {
        String jsonString = "";
        JSONArray adArray = new JSONArray();

        JSONObject retObject = new JSONObject();

        try {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "nativeAds.size = " + nativeAds.size());
            for(int i = 0; i < nativeAds.size(); ++i) {
                adArray.put(new JSONObject(nativeAds.get(i).toDictionary()));
            }

            retObject.put("ad_list", adArray);
            retObject.put("placement_name", placementName);
            jsonString = retObject.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "error converting ad placement to json");
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Null for an empty placement, or when the first ad's main image was local or never arrived.
     */
    public byte[] getMainImgData() {
        if (nativeAds.size() > 0) {
            return nativeAds.get(0).getMainImgData();
        }
        return null;
    }

    public byte[] getIconImgData() {
        if (nativeAds.size() > 0) {
            return nativeAds.get(0).getIconImgData();
        }
        return null;
    }

    /**
     * Scans the list in order and returns the first ad with that id, or null if there is none.
     */
    public BBBNativeAd getAdById(int uniqueId) {
        for(BBBNativeAd nativeAd : nativeAds) {
            if(nativeAd.getUniqueId() == uniqueId) {
                return nativeAd;
            }
        }

        return null;
    }
}
