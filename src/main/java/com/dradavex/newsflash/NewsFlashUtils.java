package com.dradavex.newsflash;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellaneous utilities for newsflash
 */
public class NewsFlashUtils {

    /**
     * Tag passed to NewsFlash.log for every message from this class.
     */
    private static String LOG_TAG = "NewsFlashUtils";


    /**
     * returns the device screen resolution as url params
     *
     * @return string - device resolution as url parameters. "screen_x={str: number of pixels for x}&screen_y={str: number of pixels for y}"
     */
    public static String getResolution() {

        String res = "";
        try {

            DisplayMetrics metrics = new DisplayMetrics();

            NewsFlash.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screen_x, screen_y;
            screen_x = metrics.widthPixels;
            screen_y = metrics.heightPixels;
            NewsFlash.log(3, LOG_TAG, "Screen Dimensions: " + "screen_x: " + screen_x + " screen_y: " + screen_y);
            // Example: a 1080 by 1920 display gives "screen_x=1080&screen_y=1920".
            res = "screen_x=" + screen_x + "&" + "screen_y=" + screen_y;

        } catch (NullPointerException e) {

            NewsFlash.log(2, LOG_TAG, "Exception caught while trying to get Resolution. " + e.getMessage());

        }

        return res;

    }


    /**
     * Tries to lock the current orientation of the game
     *
     * @param activity
     */
    public static void lockOrientation(Activity activity) {
        int currentOrientation = NewsFlashUtils.getScreenOrientation(activity);

        if (((currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                || (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                || (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                || (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT))) {
            activity.setRequestedOrientation(currentOrientation);
        }
    }

    /**
     * Return the actual screen orientation
     *
     * @param activity
     */
    public static int getScreenOrientation(Activity activity) {

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        int textualOrientation;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270)) {
                    textualOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    textualOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
                    textualOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    textualOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                textualOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        return textualOrientation;
    }


    /**
     * Returns a user readable string based on the current screen Orientation
     *
     * @param activity
     */
    public static String getStringOrientation(Activity activity) {

        String orientation;

        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;

            default:
                orientation = "";
        }

        return orientation;
    }


    /**
     * Converts jsonobjects into a java map
     *
     * @param object
     * @throws JSONException
     */
    public static HashMap<String, Object> jsonToMap(JSONObject object) throws JSONException {
        HashMap<String, Object> hashMap = new HashMap<>();
        if (object != null) {
            hashMap = toMap(object);
        }
        return hashMap;
    }

    /**
     * constructs map from json object
     *
     * @param object json object
     * @return the map created from the json
     * @throws JSONException
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * constructs a list from a json array
     *
     * @param array json array
     * @return the list created from the json
     * @throws JSONException
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Returns Map with key-values from queryString
     *
     * @param query
     * @throws UnsupportedEncodingException
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();

        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx >= 0) {
                // Both key and value are decoded as UTF-8, so "+" becomes a space and "%41"
                // becomes "A".
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        return query_pairs;
    }

    /**
     * Returns Map with key-values pairs from URL query
     *
     * @param url
     * @throws UnsupportedEncodingException
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        if (url != null) {
            return splitQuery(url.getQuery());
        } else {
            return new LinkedHashMap<>();
        }
    }

}
