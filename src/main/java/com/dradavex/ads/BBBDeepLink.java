/*
 * Validates an incoming deep link URI, turns its last path segment into an action and its query
 * parameters into a flat JSON object of strings, and hands both to BBBDeepLinkWrapper, which
 * forwards them to Unity. The remaining static methods pass lifecycle, save and handle calls
 * straight through to the wrapper.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

public class BBBDeepLink {

    private static final String LOG_TAG = "BBBDeepLink";

    /**
     * Returns the action only for accepted links: a scheme starting with "bbb", or a scheme
     * starting with "http" (which includes https) on the one accepted host. Any missing part or
     * other scheme returns null and saves nothing.
     */
    public static String saveDeepLink(Uri url) {
        String action = null;

        if (url == null) {
            Log.e(LOG_TAG, "Error: uri is null");
            return action;
        }

        BBBLogger.log(Log.DEBUG, LOG_TAG, "url: " + url.toString());
        action = url.getLastPathSegment();
        String schemeParsed = url.getScheme();
        String host = url.getHost();

        if (action == null || schemeParsed == null || host == null) {
            Log.e(LOG_TAG, "Error: missing data");
            action = null;
        } else if (schemeParsed.startsWith("bbb")) {
            BBBLogger.log(4, LOG_TAG, "old deep link");
            processUri(url);
        } else if (schemeParsed.startsWith("http")) {
            if (host.equals("link.bbbgame.net")) {
                BBBLogger.log(4, LOG_TAG, "new deep link");
                processUri(url);
            } else {
                Log.e(LOG_TAG, "Error: unknown host");
                action = null;
            }
        } else {
            Log.e(LOG_TAG, "Error: unknown scheme");
            action = null;
        }
        return action;
    }

    private static void processUri(Uri uri){
        String params = "";
        if (uri == null) {
            Log.e(LOG_TAG, "Error: deeplink is null");
            return;
        }
        BBBLogger.log(Log.INFO, LOG_TAG, "url: " + uri.toString());

        String action = uri.getLastPathSegment();
        if(action == null){
            Log.e(LOG_TAG, "Error: action is null");
            return;
        }
        BBBLogger.log(Log.INFO, LOG_TAG, "action: " +action);

        try {
            // getQueryParameterNames throws UnsupportedOperationException for a non-hierarchical
            // URI. The catch then leaves params empty, and the action is still saved.
            Set<String> keys = uri.getQueryParameterNames();
            String key[] = keys.toArray(new String[keys.size()]);
            String queryParam[] = new String[keys.size()];
            StringBuilder json = new StringBuilder("{");

            for (int i = 0; i < keys.size(); i++) {
                queryParam[i] = uri.getQueryParameter(key[i]);
                if (queryParam[i] == null) {
                    queryParam[i] = "";
                }
                // For ?a=1&b=2 the loop builds {"a":"1","b":"2", and the step below drops the last
                // comma. A null value is written as an empty string, and with no parameters the
                // result is {}.
                json.append(JSONObject.quote(key[i]) + ":" + JSONObject.quote(queryParam[i]) + ",");
            }
            // drop the trailing comma, but keep the opening brace when there are no parameters
            if (keys.size() > 0) {
                json.deleteCharAt(json.length() - 1);
            }
            json.append("}");
            params = json.toString();
        }catch (UnsupportedOperationException e){
            Log.e(LOG_TAG, e.toString());
        }
        BBBLogger.log(Log.DEBUG, LOG_TAG, "processUri: " +action + " " + params);
        BBBDeepLinkWrapper.saveDeepLink(action, params);
    }

    public static void onCreate(){ BBBDeepLinkWrapper.onCreate(); }
    public static void onDestroy() {BBBDeepLinkWrapper.onDestroy();}

    public static void saveDeepLink(String action, String params)
    {
        BBBDeepLinkWrapper.saveDeepLink(action, params);
    }

    public static void handleDeepLink(String action){
        BBBDeepLinkWrapper.handleDeepLink(action);
    }


}
