package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static layer between the game and the ad network wrappers. It fetches per-placement network
 * lists, picks which network loads, enforces frequency and impression caps, and passes network
 * callbacks on to BBBAds and the reporter. All state is static and shared by every call.
 */
public class BBBMediator{
  private static final String LOG_TAG = "BBBMediator";
  private static final String baseURL = "https://mediation-api.studio.example/mediation";
  private static final String brandedAdBaseURL = "https://pubads.g.doubleclick.net/gampad/ad?iu=/718/pixeltester/";
  private static final int MEDIATION_VERSION = 3;
  // upper age limit for child-directed (COPPA) treatment
  private static final int MAX_AGE_FOR_COPPA = 13;
  // all available placements
  private static volatile List<Placement> placements = new CopyOnWriteArrayList<Placement>();
  
  /**
   * This is filled from a platform=... entry in the game params and stays "" when there is none.
   */
  public static String platformName = "";
  public static String uaID = "";
  public static String mediationID = "";
  public static String paramsFromGame = "";
  public static String deviceParams = "";

  /**
   * Set when a mediation request starts; mediation latency is measured from it.
   */
  public static long latencyTime;
  
  public static int userAge = -1;
  
  /**
   * This is an in-memory copy. checkForDataConsent reloads it from prefs, and
   * giveDataTrackingConsent persists it.
   */
  public static boolean hasDataConsent = false;
  
  private static ProgressBar loadingIndicator;
  // Layout used to display the spinner
  private static LinearLayout indicatorLayout;
  // User id required by other services
  private static String userID;
  
  //Shared Pref Variables
  private static SharedPreferences sessionSettings = null;
  private static SharedPreferences placementSettings = null;
  private static SharedPreferences consentSettings = null;
  private static SharedPreferences coppaSettings = null;
  /**
   * This holds the raw mediation response currently in use, or "" when there is none.
   */
  private static String networkString = "";
  private static boolean isFirstConsentSession = false;
  
  public static void checkForUserAge(){
    if(coppaSettings == null){
      coppaSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.coppa", Context.MODE_PRIVATE);
    }
    // -1 means no age was ever stored. onCreate and loadPlacementsFromJSON pass the age on only
    // when it is 0 or more.
    userAge = coppaSettings.getInt("userAge", -1);
    BBBLogger.log(2, LOG_TAG, "checkForUserAge: " + userAge);
  }
  
  public static boolean isChildDirected(){
    // The stored default of -1 also counts as child-directed, so an unknown age is treated like a
    // child's. 13 and below give true and 14 gives false.
    if(userAge <= MAX_AGE_FOR_COPPA){
      return true;
    }
    return false;
  }
  
  /**
    *  Set how old the user is
    */
  public static void setUserAge(int age) {
    // Ages of 0 or less are ignored, so a stored age can only be replaced by another positive one.
    BBBLogger.log(2, LOG_TAG, "setUserAge");
    // only positive ages are stored
    if(age > 0){
      userAge = age;
      
      if(coppaSettings == null){
        coppaSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.coppa", Context.MODE_PRIVATE);
      }
      
      SharedPreferences.Editor editor = coppaSettings.edit();
      editor.putInt("userAge", userAge);
      editor.apply();
      }
  }
  
  /**
   * Nothing happens unless the value changes, so repeating the same answer neither rewrites prefs
   * nor clears placements.
   */
  public static void giveDataTrackingConsent(final boolean newhasDataConsent) {
    BBBLogger.log(2, LOG_TAG, "giveDataTrackingConsent: " + newhasDataConsent + " and current: " + hasDataConsent);
    if( newhasDataConsent != hasDataConsent ) {
      if(consentSettings == null){
        consentSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
      }
      
      SharedPreferences.Editor editor = consentSettings.edit();
      // Consent is stored with the package name as the key, which is the key checkForDataConsent
      // reads.
      editor.putBoolean(BBBAds.getContext().getPackageName(), newhasDataConsent);
      editor.apply();
                
      hasDataConsent = newhasDataConsent;
      if(hasDataConsent) {
        if(sessionSettings == null){
          sessionSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.consent.session", Context.MODE_PRIVATE);
          
        }
        // Removing the flag makes checkFirstSession return true again. The next mediation response
        // then reruns onCreate, onStart and onResume, which starts the services that were skipped
        // without consent.
        SharedPreferences.Editor sessionEditor = sessionSettings.edit();
        sessionEditor.remove("is.first.session");
        sessionEditor.apply();
      } else {
        // Withdrawing consent drops the in-memory placements, the network string and the cached
        // mediation response. After that, neither loadPlacement nor the cache fallback can bring
        // ads back until consent is given and mediation is requested again.
        networkString = "";
        placements = new CopyOnWriteArrayList<BBBMediator.Placement>();
        SharedPreferences.Editor cacheEditor = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).edit();
        cacheEditor.putString("bbb.networkCache", "");
        cacheEditor.apply();
        BBBEventBroadcaster.getInstance().revokeDataConsent();
      }
    }
  }
  
  public static boolean checkForDataConsent(){
    if(consentSettings == null){
      consentSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
    }
    hasDataConsent = consentSettings.getBoolean(BBBAds.getContext().getPackageName(), false);
    BBBLogger.log(3, LOG_TAG, "checkForDataConsent: " + hasDataConsent);
    return hasDataConsent;
  }
  
  private static void checkFirstSessionAfterConsent(){
    if(checkFirstSession()){
      BBBLogger.log(2, LOG_TAG, "This is the first session");
      if(sessionSettings == null){
        sessionSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.consent.session", Context.MODE_PRIVATE);
      }
      // The flag is written false before the lifecycle calls are posted, so a second mediation
      // response in the same session does not run them again.
      SharedPreferences.Editor editor = sessionSettings.edit();
      editor.putBoolean("is.first.session", false);
      editor.apply();
      
      // loadPlacementsFromJSON runs on the AsyncTask thread, so the lifecycle calls are posted to
      // the UI thread. onCreate now sees hasDataConsent true and registers the network listeners.
      BBBAds.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          BBBMediator.onCreate();
          BBBMediator.onStart();
          BBBMediator.onResume();
          if(isFirstConsentSession){
            BBBLogger.log(3, LOG_TAG, "isFirstSession is now false");
            isFirstConsentSession = false;
          }
        }
      });
    }
  }
  
  private static boolean checkFirstSession(){
    if(sessionSettings == null){
      sessionSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.consent.session", Context.MODE_PRIVATE);
    }
    BBBLogger.log(3, LOG_TAG, "Is this first run after consent?: " + sessionSettings.getBoolean("is.first.session", true));
    // A missing key reads as true, so both a fresh install and the first session after consent
    // count as first.
    return sessionSettings.getBoolean("is.first.session", true);
  }                                    

  private static void setUserId(String newUserId) {
    BBBLogger.log(3, LOG_TAG, "setUserId: " + newUserId);
    // The id is persisted so that getUserId can return it in later sessions before the next
    // mediation request.
    userID = newUserId;
    SharedPreferences.Editor editor = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() +  ".bbb.user", Context.MODE_PRIVATE).edit();
    editor.putString("bbb.id", userID);
    editor.apply();
  }

  public static String getUserId() {
    if( userID != null ) {
      BBBLogger.log(4, LOG_TAG, "getUserId: " + userID);
      return userID;
    }
                
    // The in-memory id is null at this point, so null is also the default. A stored empty id is
    // treated as no id.
    String newUserID = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() +  ".bbb.user", Context.MODE_PRIVATE).getString("bbb.id", userID);
    if(newUserID != null && !newUserID.isEmpty()){
      BBBLogger.log(4, LOG_TAG, "getUserId: " + newUserID);
      userID = newUserID;
      return userID;
    }
    BBBLogger.log(4, LOG_TAG, "getUserId: null");
    return null;
  }
  
  // request placement data to mediate with
  public static void getMediationData(String newuserID, final String params, final boolean clearExisting) {
    // Without consent nothing is requested and latencyTime keeps its old value.
    if(!hasDataConsent){
      BBBLogger.log(2, LOG_TAG, "Cannot get mediation data because the user has not given data tracking consent");
      return;
    }
    // This marks the start of the mediation latency that mediationSucceeded and mediationFailed
    // report.
    latencyTime = System.currentTimeMillis();
    
    if(placements != null){
      if(clearExisting){
        clearMediationData();
      }
      // A request only goes out when no placements are loaded. With clearExisting false and
      // placements present, the call only logs a warning.
      if(placements.isEmpty()){
        BBBLogger.log(3, LOG_TAG, "getMediationData");
        setUserId(newuserID);
        // paramsFromGame records mv, the child flag and the game params, but the POST body is
        // built from deviceParams and the raw params instead. For an adult user, params
        // "platform=android&lang=en" give "mv=3&child=0&platform=android&lang=en".
        paramsFromGame = "mv="+MEDIATION_VERSION+"&child=" + ((isChildDirected() == true) ? "1" : "0") +"&";
        // Append any params from the game if they exist
        paramsFromGame += params;
        BBBLogger.log(3, LOG_TAG, "paramsFromGame " + paramsFromGame);
        if(params.contains("=")){
          String [] splitParams = params.split("&");
          for(int i = 0; i < splitParams.length; i++){
            if(splitParams[i].contains("=")){
              String [] tempSplit = splitParams[i].split("=");
              // Only exact key=value pairs are used. A value that itself contains '=' splits into
              // more than two parts and is skipped.
              if(tempSplit.length == 2 && tempSplit[0].equals("platform")){
                platformName = tempSplit[1];
              }
            }
          }
        }
        if(platformName.equals("")){
          BBBLogger.log(2, LOG_TAG, "Platform name could not be parsed");
        }

        // The AsyncTask is created and started on the UI thread, as AsyncTask requires on older
        // Android versions. THREAD_POOL_EXECUTOR lets it run alongside other tasks instead of
        // queueing behind them on the serial default executor.
        BBBAds.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            new AsyncMediationDataGetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
          }
        });
      }else{
        Log.w(LOG_TAG, "Clear mediation data before downloading new stuff");
      }
    }
  }
  
  public static void sendBrandedAdImpression(final String impszString, final String cString){
    // Both strings are required. A null or empty one means no request is sent.
    if(impszString == null || impszString.isEmpty()){
       BBBLogger.log(2, LOG_TAG, "Null or empty string found for entity");
      return;
    }
    if(cString == null || cString.isEmpty()){
      BBBLogger.log(2, LOG_TAG, "Null or empty string found for timestamp");
      return;
    }
    BBBAds.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        new AsyncBrandedAdImpressionSender().execute(impszString, cString);
      }
    });
  }
  
  /**
    * AsyncTask used to get the mediation from our Mediation server asynchronously
    */
  private static class AsyncMediationDataGetter extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
      // The string is rebuilt on every request, so device values are current and nothing
      // accumulates across requests.
      deviceParams = "";
      // load parameters to send along with mediation request
      deviceParams = deviceParams.concat("mv=" + MEDIATION_VERSION);
      deviceParams = deviceParams.concat("&androidID=" + BBBDeviceDataGrabber.getAndroidID());
      deviceParams = deviceParams.concat("&androidAdID=" + BBBDeviceDataGrabber.getAndroidAdvertisingID());
      deviceParams = deviceParams.concat("&gameVersion=" + BBBDeviceDataGrabber.getGameVersionName());
      deviceParams = deviceParams.concat("&versionCode=" + BBBDeviceDataGrabber.getGameVersionCode());
      deviceParams = deviceParams.concat("&osVersion=" + BBBDeviceDataGrabber.getOSVersion());
      deviceParams = deviceParams.concat("&device=" + BBBDeviceDataGrabber.getDevice());
      deviceParams = deviceParams.concat("&model=" + BBBDeviceDataGrabber.getModel());
      deviceParams = deviceParams.concat("&userLocation=" + BBBDeviceDataGrabber.getUserLocation());
                          
      HttpURLConnection conn = null;
      try {
        BBBLogger.log(3, LOG_TAG, "Getting Mediation");
        URL url = new URL(System.getProperty("bbb.mediation.url", baseURL));
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        // Send parameters to the server
        String urlParameters = deviceParams + ((params[0].length() > 0) ? ("&" + params[0]) : "");
        // The body is deviceParams followed by the game params when they are not empty, for
        // example "mv=3&androidID=...&userLocation=...&platform=android". params[0] must not be
        // null.
        BBBLogger.log(3, LOG_TAG, "mediation parameters: " + urlParameters);
        conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        // send POST request to server
        wr.write(urlParameters.getBytes());
        wr.flush();
        wr.close();

        // Read response from server
        InputStream is = conn.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        String strResponse = "";
        // readLine strips line ends, so each line gets '\n' added back. The trailing newline does
        // not affect JSON parsing.
        while ((line = rd.readLine()) != null) {
          strResponse += line + '\n';
        }
        is.close();
        rd.close();
                                        
        BBBLogger.log(4, LOG_TAG, "Mediation String recieved: " + strResponse);
                                        
        // networkString mirrors whichever config is in use, the fresh response here or the cache
        // below, so getNetworksArray reads the same data the placements came from.
        networkString = strResponse;
                                        
        // Placements are parsed before the response is cached, so a response that fails to parse
        // never replaces the last good cache.
        boolean successfulloadPlacementsFromJSON = loadPlacementsFromJSON(strResponse);
        //make sure that we had valid data in the response
        if(successfulloadPlacementsFromJSON){
          mediationSucceeded();
          BBBLogger.log(3, LOG_TAG, "Caching Ad Network Preferences");
          SharedPreferences.Editor editor = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).edit();
          editor.putString("bbb.networkCache", strResponse);
          editor.apply();

                                                        
          // put the JSON into a JSONObject for parsing
          try {
            JSONObject results = new JSONObject(strResponse);
            // look for the test mode flag to provide a UI if it exists
            if( results.has("test_mode") ) {
              // Only the presence of test_mode is checked; its value is not read. The overlay
              // lists the placements that were just parsed.
              BBBAdTest.createUIOverlay(getTestPlacements());
              BBBReporter.setIsTestUser(true);
            }
          } catch (JSONException e) {
                                                                        Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
          }
        }else{
          // The failed parse has already cleared placements, so the cached response loads into an
          // empty list. If that also fails, the game gets mediationFailed.
          BBBLogger.log(3, LOG_TAG, "Corrupted data from network, trying cached network preferences");
          SharedPreferences prefs = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE);
          String strCachedResponse = prefs.getString("bbb.networkCache", "");
          networkString = strCachedResponse;
          boolean successfulPlacementLoad = loadPlacementsFromJSON(strCachedResponse);
          if(successfulPlacementLoad){
            BBBLogger.log(3, LOG_TAG, "Mediation succeeded");
            mediationSucceeded();
          }else{
            mediationFailed("Corrupted data from network, no cached preferences, mediation failed");
          }
        }
                                        
      } catch (Exception e) {
        // Any network or IO exception ends up here. The cache is tried the same way as for bad
        // data, and the connection is still disconnected below.
        BBBLogger.log(2, LOG_TAG, "Failure to recieve network data from server, trying cached network preferences. Error: " + e.toString());
                          
        SharedPreferences prefs = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE);
        String strResponse = prefs.getString("bbb.networkCache", "");
                                        
        networkString = strResponse;
                                        
        boolean successfulPlacementLoad = loadPlacementsFromJSON(strResponse);
                                        
        if(successfulPlacementLoad){
          mediationSucceeded();
        }else{
          mediationFailed("Failure to recieve network data from server and cache, mediation failed");
        }
      }
                          
      if( conn != null ) {
        conn.disconnect();
      }
                          
      return null;
    }
  }
  
  /**
    * AsyncTask used to send impressions for branded placements
    */
  private static class AsyncBrandedAdImpressionSender extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
      String impszString = params[0];
      String cString = params[1];
                          
      HttpURLConnection urlConnection = null;
      try {
        // impszString becomes the tail of the iu path, and both strings are appended unescaped.
        // impsz "x" with c "123" gives ".../pixeltester/x&sz=1x1&c=123".
        String requestParams = impszString + "&sz=1x1&c=" + cString;
        String baseURL = System.getProperty("bbb.brandedad.url", brandedAdBaseURL);
        baseURL += requestParams;
                                        
        BBBLogger.log(3, LOG_TAG, "Sending branded ad impression to: " + baseURL);
                                        
        URL url = new URL(baseURL);
                                        
        urlConnection = (HttpURLConnection) url.openConnection();
                                        
        // setFollowRedirects is static and changes the default for every HttpURLConnection created
        // afterwards in the process.
        HttpURLConnection.setFollowRedirects(true);
        urlConnection.setRequestMethod("GET");
                                        
        // Check to see if the request was redirected so we can send another get request to the Location
        // specified in the header
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
          // String to hold the newly redirected URL
          String newURL = urlConnection.getHeaderField("Location");
                                          
          // HttpURLConnection does not follow a redirect that changes protocol, so a 301 or 302
          // can still arrive here. Exactly one hop is followed by hand, and getResponseCode below
          // sends the second request.
          urlConnection.disconnect();
          urlConnection = (HttpURLConnection) new URL(newURL).openConnection();
          urlConnection.setRequestMethod("GET");
                                          
          BBBLogger.log(3, LOG_TAG, "Redirecting to: " + newURL);
        }
                                        
        // A response other than 200 is only logged and never retried.
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Log.e(LOG_TAG, "Response Code: " + urlConnection.getResponseCode());
          Log.e(LOG_TAG, "Response Message: " + urlConnection.getResponseMessage());
        }
                                        
      } catch (Exception e) {
        Log.e(LOG_TAG, "Something happened when trying to get the ad URL: " + e.toString() + " stack: ", e);
      }
                                        
      if ( urlConnection != null ){
        urlConnection.disconnect();
      }
      return null;
    }
  }
  
  /**
    * Used to start a loading indicator while our library caches the ad to be shown
    */
  private static void startLoadingIndicator() {
    BBBLogger.log(3, LOG_TAG, "startLoadingIndicator");
    // Only one indicator exists at a time, so a second start while one is showing does nothing.
    if( loadingIndicator == null && indicatorLayout == null ) {
      BBBAds.getActivity().runOnUiThread( new Runnable(){
        public void run() {
          final Activity unityActivity = BBBAds.getActivity();
          indicatorLayout = new LinearLayout(unityActivity);
          loadingIndicator = new ProgressBar(unityActivity);
                    
          // setup the spinner
          int progressBarID = BBBAds.getActivity().getResources().getIdentifier("progressBar", "id", BBBAds.getActivity().getPackageName());
          loadingIndicator.setId(progressBarID);
          LinearLayout.LayoutParams spinnerParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          indicatorLayout.addView(loadingIndicator, spinnerParams);
          indicatorLayout.setGravity(Gravity.CENTER);

          // display the spinner
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
          // The full-screen layout with its centered spinner is added on top of the activity
          // content.
          unityActivity.addContentView(indicatorLayout, layoutParams);
        }
      });
    }
  }
  
  /**
    * Used to end the loading indicator, a failure has occured or the ad is shown
    */
  private static void endLoadingIndicator() {
    BBBLogger.log(3, LOG_TAG, "endLoadingIndicator");
    BBBAds.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        // The spinner is hidden, its layout is taken off the activity and both references are
        // dropped, so the next start builds a new layout. Calling end when no indicator exists
        // does nothing.
        if( loadingIndicator != null ) {
          loadingIndicator.setVisibility(View.GONE);
          ((ViewGroup) indicatorLayout.getParent()).removeView(indicatorLayout);
          loadingIndicator = null;
          indicatorLayout = null;
        }
      }
    });
  }
  
  /**
    * Determines whether the current placement is an videoNewsFlash placement
    */
  public static boolean isNewsFlashVideo(String placementName) {
    Placement curPlacement = getPlacementFromString(placementName);
    if(curPlacement != null && curPlacement.loadedNetwork != null && curPlacement.loadedNetwork.name.equals("NewsFlash")){
      return BBBNewsFlash.isNewsFlashVideo(curPlacement.loadedNetwork.placement_id);
    }else{
      return false;
    }
          
  }
  /**
    * Get the Json representation of a native placement
    *
    * @return     the Json representation of a native placement
    */
  public static String getNativePlacementJson(String placementName) {
    BBBLogger.log(3, LOG_TAG, "getNativePlacementJson: " + placementName);
                  
    String json = "";
    BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance().getNativeAdPlacement(placementName);
                  
    if( placementData == null ) {
      // With no native ad placement for the name, BBBNewsFlash is asked for its json instead.
      json = BBBNewsFlash.getNativePlacementJson(placementName);
      if( json == "" ){
        BBBLogger.log(2, LOG_TAG, "placementData is null: " + placementName);
      }
    } else {
      // check the loadedNetwork in the placement for this life, if it is null it should not be shown
      Placement placementObject = getPlacementFromString(placementData.placementName);
      // Native content is handed out once per load. The json, main image and icon getters each
      // clear loadedNetwork when they return data, so after one of them succeeds the other two
      // return nothing until the placement loads again.
      if( placementObject != null && placementObject.loadedNetwork != null ) {
        // passed checks, is loaded
        json = placementData.getJsonRepresentation();
                          
        // remove the loadedNetwork
        placementObject.loadedNetwork = null;
      }
    }
                  
    BBBLogger.log(4, LOG_TAG, "json: " + json);
    return json;
  }
  
  /**
    * Get the main image data of a native placement
    *
    * @return     the image data representation of the placement
    */
  public static byte[] getNativeMainImgData(String placementName) {
    BBBLogger.log(3, LOG_TAG, "getNativeMainImgData: " + placementName);
                  
    byte[] imgData = null;
    BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance().getNativeAdPlacement(placementName);
                  
    if( placementData == null ) {
      BBBLogger.log(2, LOG_TAG, "placementData is null: " + placementName);
    } else {
      // check the loadedNetwork in the placement for this life, if it is null it should not be shown
      Placement placementObject = getPlacementFromString(placementData.placementName);
      if( placementObject != null && placementObject.loadedNetwork != null ) {
        // passed checks, is loaded
        imgData = placementData.getMainImgData();
                          
        // remove the loadedNetwork
        placementObject.loadedNetwork = null;
      }
    }
    return imgData;
  }
  
  /**
    * Get the icon image data of a native placement
    *
    * @return     the image data representation of the placement icon
    */
  public static byte[] getNativeIconImgData(String placementName) {
    BBBLogger.log(3, LOG_TAG, "getNativeIconImgData: " + placementName);
                  
    byte[] imgData = null;
    BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance().getNativeAdPlacement(placementName);
                  
    if( placementData == null ) {
      Log.w(LOG_TAG, "placementData is null: " + placementName);
    } else {
      // check the loadedNetwork in the placement for this life, if it is null it should not be shown
      Placement placementObject = getPlacementFromString(placementData.placementName);
      if( placementObject != null && placementObject.loadedNetwork != null ) {
        // passed checks, is loaded
        imgData = placementData.getIconImgData();
                          
        // remove the loadedNetwork
        placementObject.loadedNetwork = null;
      }
    }
    return imgData;
  }
  
  /**
    * Report a native ad impression
    *
    * @param  nativeAdId the id of the native ad impression
    * @param  placementName the native ad placement impression
    *
    */
  public static void reportNativeAdImpression(int nativeAdId, String placementName) {
    BBBNativeAdManager.getInstance().reportNativeAdImpression(nativeAdId, placementName);
  }
  
  /**
    * Report a native ad click
    *
    * @param  nativeAdId the id of the native ad click
    * @param  placementName the native ad placement click
    *
    */
  public static void reportNativeAdClick(int nativeAdId, String placementName) {
    BBBNativeAdManager.getInstance().reportNativeAdClick(nativeAdId, placementName);
  }
  
  /**
    * Report a native ad delete
    *
    * @param  nativeAdId the id of the native ad delete
    * @param  placementName the native ad placement delete
    *
    */
  public static void reportNativeAdDelete(int nativeAdId, String placementName) {
    BBBNativeAdManager.getInstance().reportNativeAdDelete(nativeAdId, placementName);
  }
  
  private static int getIntPlacementPref(String prefName, String placementName) {
    if(placementSettings == null){
      placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
    }
    return placementSettings.getInt(placementName + prefName, 0);
          
  }
  private static void setIntPlacementPref(String prefName, String placementName, int value) {
    if(placementSettings == null){
      placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
    }
    SharedPreferences.Editor editor = placementSettings.edit();
    editor.putInt(placementName + prefName, value);
    editor.apply();
  }
  private static long getLongPlacementPref(String prefName, String placementName) {
    if(placementSettings == null){
      placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
    }
    return placementSettings.getLong(placementName + prefName, 0);
          
  }
  private static void setLongPlacementPref(String prefName, String placementName, long value) {
    if(placementSettings == null){
      placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
    }
    SharedPreferences.Editor editor = placementSettings.edit();
    editor.putLong(placementName + prefName, value);
    editor.apply();
  }
  
  /**
   * When the cap window has run out, this returns true and restarts the window: the start time is
   * set to now and the impression count to 0. CapStartTime defaults to 0, so the first check for a
   * placement always counts as expired and opens the first window. A placement with no cap counts
   * as expired, and an unknown placement returns false. Because this writes prefs, every call to
   * isCapReached can restart the window.
   */
  private static boolean isCapTimerExpired(String placementName) {
    Placement placement = getPlacementFromString(placementName);
    if( placement != null ) {
      // check if we have a cap before anything
      if( placement.impressionCap > 0 && placement.cappingInMs > 0) {
        // For example, a start of 1,000,000 with cappingInMs 86,400,000 ends at 87,400,000, and
        // the window only expires strictly after that.
        long endDate = getLongPlacementPref("CapStartTime", placement.name) + placement.cappingInMs;
        // check if we are expired
        boolean timerExpired = System.currentTimeMillis() > endDate;
        // Check if the time cap is expired so we reset the impressions and time
        if(timerExpired){
          BBBLogger.log(2, LOG_TAG, "Resetting cap timer for placement: " + placement.name + " because it expired");
          // reset the timer
          setLongPlacementPref("CapStartTime", placement.name, System.currentTimeMillis());
          // reset the impressions since the timer expired
          setIntPlacementPref("Impressions", placement.name, 0);
        }
        return timerExpired;
      }
      // no cap set, treated as expired
      return true;
    }
    // placement was not found
    return false;
  }
  
  /**
    * Check if we have reached the Impression Cap Limit
    *
    * @return     true if the we have reached the cap
    */ 
  private static boolean isCapReached(String placementName) {
    Placement placement = getPlacementFromString(placementName);
    if(placement != null) {
      // An unknown placement counts as capped, so it can never load. A placement without both a
      // cap and a window is never capped.
      if(placement.impressionCap > 0 && placement.cappingInMs > 0){
        // is the capping timer expired
        boolean timerExpired = isCapTimerExpired(placementName);
                          
        if(timerExpired == false){
          BBBLogger.log(3, LOG_TAG, "Placement: " + placement.name + ", Impression Cap: " + placement.impressionCap + ", Current Impressions: " + getIntPlacementPref("Impressions", placement.name));
          // The cap is reached once stored impressions are at or above it. A cap of 3 with 3
          // counted impressions blocks loads until the window expires.
          return(placement.impressionCap <= getIntPlacementPref("Impressions", placement.name));
        }
        // the capping timer was reset, so the cap is not reached
        return false;
      } else {
        // if no cap was set, return false
        return false;
      }
    }
    // if placement was not found, we cannot load, return true
    return true;
  }
  
  /**
    * Check whether the frequency timer of a placement has expired
    *
    * @return     true if no frequency is set or the frequency time limit has passed
    */
  private static boolean isFrequencyTimerExpired(String placementName) {
    Placement placement = getPlacementFromString(placementName);
    if(placement != null) {
      //check if a frequency was set, if so, we need to check the end of the frequency timer
      if(placement.frequencyInMs > 0){
        // FrequencyStartTime defaults to 0, so a placement that was never dismissed passes. A
        // dismissal at 1,000,000 with frequencyInMs 300,000 blocks loads until after 1,300,000.
        return System.currentTimeMillis() > (getLongPlacementPref("FrequencyStartTime", placement.name) + placement.frequencyInMs);
      }
      // if no frequency was set, return true as it is expired
      return true;
    }
    // placement was not found
    return false;
  }
  
  /**
    * Clear all mediation data.
    */
  public static void clearMediationData() {
    BBBLogger.log(3, LOG_TAG, "clearMediationData");
    if( placements != null ) {
      placements = new CopyOnWriteArrayList<Placement>();
    }
    if( BBBAdTest.isActive() ) {
      BBBAdTest.DestroyUI();
    }
    BBBReporter.setIsTestUser(false);
  }
  
  /**
    * Load a given placement
    *
    * @param  placementName the name of the placement
    * @param  params the request parameters for the load
    */
  public static void loadPlacement(String placementName, String params) {
    // Each call tries one network. When that network fails or times out, loadFailed marks it and
    // calls back in here for the next one, until a network loads or none is left.
    BBBLogger.log(3, LOG_TAG, "loadPlacement: " + placementName + " with param: " + params);
    // Create final references for the runnable
    final Placement curPlacement = getPlacementFromString(placementName);
    //make sure that a placement with the name passed in exists
    if(curPlacement != null) {
      // The params are kept on the placement so that retries from loadFailed and from the timeout
      // reuse them.
      curPlacement.requestParams = params;
    }
                  
    //if we do not have data consent and we are trying to load an ad here
    if(!hasDataConsent){
      //make sure if we have an ad loading indicator that it gets turned off
      
      BBBLogger.log(2, LOG_TAG, "Cannot load placement because the user has not given data tracking consent");
      endLoadingIndicator();
      BBBAds.adDidFailLoad(placementName, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_NO_DATA_CONSENT).getCode()));
      //if the placement exists and the user has no data tracking consent, reset the networks status.
      if( curPlacement != null) {
        resetLoadStatusOfNetworks(curPlacement.networks);
        curPlacement.autoShow = false;
      }                   
      //if the user is testing, tell the BBBAdTest that all the networks failed to set off a notification.
      if(BBBAdTest.isActive()){
        BBBAdTest.allNetworksFailed("load");
      }
      return;
    }
                  
    if(curPlacement != null){
      // Create a new report before making any other calls
      if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(placementName ) ) {
        BBBReporter.getReporter("ClarkKent").createReport(placementName);
      }
                          
      // Check if we have reached our Capping Limit
      boolean isCapReached = isCapReached(curPlacement.name);
      //Check if we have reached our Frequency Limit
      boolean isFreqExpired = isFrequencyTimerExpired(curPlacement.name);
      //If cappng limit has not been reached
      if( !isCapReached ) {
        if( isFreqExpired ) {
          // The next network is picked before the in-progress check. When no untried network is
          // left, the branch below reports that all networks failed.
          final BBBNetwork curNetwork = getNextNetwork(curPlacement.networks, curPlacement.rankType);
          // if we are alrady loading, return
          if ( curPlacement.isTimerActive() ) {
            BBBLogger.log(2, LOG_TAG, "placement is already loading");
            return;
          } else if( curNetwork != null ) {
            //attempt to load an ad with the network
            BBBAds.getActivity().runOnUiThread(new Runnable() {
              public void run() {
                // The timer is started before load, so a network that calls back at once still
                // finds a timer to cancel, and the timeout covers the whole load.
                curPlacement.startLoadTimer(curNetwork, curPlacement.requestParams);
                curNetwork.load(curPlacement.requestParams);
              }
            });
          } else {
            // no network is left to try, all networks failed
            endLoadingIndicator();
            // This is a terminal failure. The report is finalized and the flags are reset, so the
            // next loadPlacement starts again from the full network list.
            BBBLogger.log(1, LOG_TAG, "all_networks_failed");
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_ALL_NETWORKS_FAILED);
                                          
            BBBAds.adDidFailLoad(placementName, "", Integer.toString(event.getCode()));
                                          
            BBBReporter.getReporter("ClarkKent").addEvent(placementName, "load_fail", event);
            BBBReporter.getReporter("ClarkKent").finalizeReport(placementName);
                                          
            resetLoadStatusOfNetworks(curPlacement.networks);
                                          
            curPlacement.autoShow = false;
                                          
            // If we are in test mode, then let the overlay know we had all the
            // networks fail
            if (BBBAdTest.isActive()) {
              BBBAdTest.allNetworksFailed("load");
                                          } 
          }
        } else {
          //return frequency error when we have no ads to serve
          endLoadingIndicator();
          // The cap is checked first, so a frequency failure is only reported when the impression
          // cap would still allow a load.
          BBBLogger.log(2, LOG_TAG, "frequency_cap_reached");
          BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_FREQUENCY_CAP_MAX);
          event.addData("reason", "Frequency Cap Reached");
                                        
          BBBAds.adDidFailLoad(placementName, "", Integer.toString(event.getCode()));
                                        
          BBBReporter.getReporter("ClarkKent").addEvent(placementName, "load_fail", event);
          BBBReporter.getReporter("ClarkKent").finalizeReport(placementName);
                                        
          resetLoadStatusOfNetworks(curPlacement.networks);
                                        
          curPlacement.autoShow = false;
                                        
          // If we are in test mode, then let the overlay know we had all the
          // networks fail
          if (BBBAdTest.isActive()) {
            BBBAdTest.allNetworksFailed("load");
                                        } 
        }
      } else {
        // if the cap reach, return a Cap Reached Error
        endLoadingIndicator();
        // The impression cap takes precedence over the frequency window and ends this load
        // attempt.
        BBBLogger.log(2, LOG_TAG, "view_cap_reached");
        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_IMPRESSION_CAP_MAX);
        event.addData("reason", "View Cap Reached");
                                      
        BBBAds.adDidFailLoad(placementName, "", Integer.toString(event.getCode()));
                                      
        BBBReporter.getReporter("ClarkKent").addEvent(placementName, "load_fail", event);
        BBBReporter.getReporter("ClarkKent").finalizeReport(placementName);
                                      
        resetLoadStatusOfNetworks(curPlacement.networks);
                                      
        curPlacement.autoShow = false;
                                      
        // If we are in test mode, then let the overlay know we had all the
        // networks fail
        if (BBBAdTest.isActive()) {
          BBBAdTest.allNetworksFailed("load");
                                      }
      }
    } else {
      // For an unknown placement only the game is told; no report is opened.
      BBBLogger.log(2, LOG_TAG, "placement_not_found");
      BBBAds.adDidFailLoad(placementName, "",Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_PLACEMENT_NOT_FOUND).getCode()));
    }
  }//end loadPlacement
  
  /**
    * Show a given placement
    *
    * @param  placementName the name of the placement
    * @param  params the request parameters for the show
    * @param  requirePreload flag whether this placement needs to be pre-loaded or does not require pre-loading
    * @param  requireLoadIndicator flag whether this placement requires a loading indicator
    */
  public static void showPlacement(String placementName, String params, boolean requirePreload, boolean requireLoadIndicator) {
    // There are three cases. A loaded ad is shown at once. With requirePreload and nothing loaded,
    // the show fails. Otherwise a load starts with autoShow set, and the ad is shown when
    // loadSucceeded arrives.
    BBBLogger.log(3, LOG_TAG, "showPlacement: " + placementName + " with param: " + params + " require preload? " + requirePreload + " requireLoadingIndicator? " + requireLoadIndicator);
    // create final references for the runnable
    Placement curPlacement = getPlacementFromString(placementName);
    final String requestParam = params;
                  
    if( curPlacement != null ) {
      if( curPlacement.loadedNetwork != null ) {
        // a creative is already loaded
                          
        // Create a new report before making any other calls
        if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(placementName) ) {
          BBBReporter.getReporter("ClarkKent").createReport(placementName);
        }
                                        
        endLoadingIndicator();
        // The network is captured before loadedNetwork is cleared below, because the runnable runs
        // later on the UI thread. Clearing it means a second show call cannot show the same
        // creative again.
        final BBBNetwork networkToShow = curPlacement.loadedNetwork;
        // if everything checks out, then show the content.
        BBBAds.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            networkToShow.show(requestParam);
          }
        });
                          
        // erase the net work so this cannot be called again
        curPlacement.loadedNetwork = null;
                          
        // if we are set to auto show when ad loads, reset it now
        curPlacement.autoShow = false;
      } else if( requirePreload == true ) {
        // Create a new report before making any other calls
        if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(placementName) ) {
          BBBReporter.getReporter("ClarkKent").createReport(placementName);
        }
                          
        // a creative was not loaded, but required
        BBBLogger.log(3, LOG_TAG, "placement to show has no preloaded ad");
        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_WITHOUT_LOAD);
        BBBAds.adDidFailShow(placementName, "", Integer.toString(event.getCode()));
        BBBReporter.getReporter("ClarkKent").addEvent(placementName, "show_fail", event);
        BBBReporter.getReporter("ClarkKent").finalizeReport(placementName);
      } else {
        // time to attempt to load this creative
                                          
        // flag if we need to use a loading indicator
        if( requireLoadIndicator ){
          // The indicator stays up until endLoadingIndicator runs on a show, a failure or a
          // blocked load.
          startLoadingIndicator();
        }
                                          
        // set this placement to auto show when the ad loads
        curPlacement.autoShow = true;
                                          
        // try to load the placement
        loadPlacement(placementName, params);
      }
    } else {
      BBBAds.adDidFailShow(placementName, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_PLACEMENT_NOT_FOUND).getCode()));
      BBBLogger.log(2, LOG_TAG, "placement_not_found");
    }
  }//end showPlacement
  
  /**
    * Check if the a placement is loaded
    *
    * @param  placementName the name of the placement to check
    * @return     true if the given placement is loaded
    */
  public static boolean isPlacementLoaded(final String placementName) {
    BBBLogger.log(3, LOG_TAG, "isPlacementLoaded");
    try {
      Placement curPlacement = getPlacementFromString(placementName);
      if(curPlacement == null) {
        BBBLogger.log(3, LOG_TAG, "Placement is NOT loaded");
        return false;
      } else if(curPlacement.loadedNetwork != null) {
        // A loadedNetwork that no longer reports isLoaded is dropped, and the scan below looks for
        // any other network of the placement that has an ad ready.
        if(curPlacement.loadedNetwork.isLoaded()) {
          BBBLogger.log(3, LOG_TAG, "Placement Is Loaded");
          return true;
        }
        // return if our flag was wrong
        curPlacement.loadedNetwork = null;
      }
                  
      List<BBBNetwork> networks = curPlacement.networks;
      if(networks == null) {
        BBBLogger.log(3, LOG_TAG, "Placement is NOT loaded");
        return false;
      }
                  
      // The first network that reports loaded becomes loadedNetwork, so showPlacement can show it
      // even when loadSucceeded recorded no network.
      for(int i = 0; i < networks.size(); ++i) {
        if(networks.get(i).isLoaded()) {
          curPlacement.loadedNetwork = networks.get(i);
          BBBLogger.log(3, LOG_TAG, "Placement Is Loaded");
          return true;
        }
      }
    } catch( Exception e ) {
      BBBLogger.log(1, LOG_TAG, "Error checking if placement is loaded" + e);
      return false;
    }
                  
    BBBLogger.log(3, LOG_TAG, "Placement is NOT loaded");
    return false;
  }
  
  /**
    * Get the desired parameter from a placement
    *
    * @param placementName - Name of selected placement
    * @param paramName     - Name of parameter
    *
    * @return - placement parameter determined through paramName
    */
  public static String getPlacementParameter(String placementName, String paramName) {
    BBBLogger.log(3, LOG_TAG, "getPlacementParameter: " + paramName + " from placement: " + placementName);
    Placement placement = getPlacementFromString(placementName);
    String ret = "";
    if(placement != null){
      // Get appropriate parameter for String
      switch(paramName){
        // The end_* values are absolute times in epoch ms, start time plus window; the total_*
        // values are window lengths. Frequency keys give "" when no frequency is set, and all
        // capping keys give "" when no capping window is set. Any other name is looked up in the
        // server params of the placement, giving "" when absent.
        case "end_frequency_ms":
          if(placement.frequencyInMs != 0){
            ret = Long.toString(getLongPlacementPref("FrequencyStartTime", placement.name) + placement.frequencyInMs);
                                                    }
          break;
        case "total_frequency_ms":
          if(placement.frequencyInMs != 0){
            ret = Long.toString(placement.frequencyInMs);
                                                    }
          break;
        case "end_capping_ms":
          if(placement.cappingInMs != 0){
            ret = Long.toString(getLongPlacementPref("CapStartTime", placement.name) + placement.cappingInMs);
                                                    }
          break;
        case "total_capping_ms":
          if(placement.cappingInMs != 0){
            ret = Long.toString(placement.cappingInMs);
                                                    }
          break;
        case "impression_cap":
          if(placement.cappingInMs != 0){
            ret = Long.toString(placement.impressionCap);
                                                    }
          break;
        case "impression_count":
          if(placement.cappingInMs != 0){
            ret = Integer.toString(getIntPlacementPref("Impressions", placement.name));
                                                    }
          break;
        case "loaded_network":
          if(placement.loadedNetwork != null){
            ret = placement.loadedNetwork.name;
            }
          break;
        default:
          if( placement.params != null && placement.params.containsKey(paramName) ) {
            ret = placement.params.get(paramName);
                                                    }
          break;
      }
    }
    return ret;
  }
  
  /**
    * Check if a given placement limit is reached
    *
    * @param  placementName the name of the placement
    * @return     true if the given placement previously showed and is now confined by it's limit
    */
  public static boolean isPlacementLimitReached(String placementName) {
    // This is true while the impression cap is reached or the frequency window is still running.
    // isCapReached can restart an expired cap window, so this check has the same side effect.
    Placement placement = getPlacementFromString(placementName);
    if(placement != null) {
      BBBLogger.log(3, LOG_TAG, "isPlacementLimitReached?: " + placement.name + ", isCapReached: " + isCapReached(placement.name) + " isFrequencyTimerExpired: " + isFrequencyTimerExpired(placement.name));
                                            
      // return false if frequency happens to be passed
      return (isCapReached(placement.name) || !isFrequencyTimerExpired(placement.name));
    } else {
      // if a null placement was passed, return false
      return false;
    }
  }
  
  /**
    * Check if a given placement exists
    *
    * @param  placementName the name of the placement
    * @return     true if the given placement exists
    */
  public static boolean hasPlacement(String placementName) {
    Placement placement = getPlacementFromString(placementName);
    BBBLogger.log(3, LOG_TAG, "hasPlacement?: " + (placement != null));
    return placement != null;
  }
  
  /**
    * called when the user is done with a currency action
    *
    * @param networkName the name of the network class the action belongs to
    * @param actionId the id of the action
    */
  public static void completeAction( String networkName, String actionId ) {
    BBBLogger.log(3, LOG_TAG, "Complete Action for network: " + networkName + " and action: " + actionId);
    try {
      // networkName is the suffix of a class in this package: "Foo" resolves to
      // com.dradavex.ads.BBBFoo, which must have a static completeAction(String). Any
      // reflection failure is logged and swallowed.
      Class<?> networkClass = Class.forName("com.dradavex.ads.BBB"+networkName);
      Method method = networkClass.getMethod("completeAction", String.class);
      // The class object is passed as the receiver, which invoke ignores for a static method.
      method.invoke(networkClass, actionId);
    } catch (Exception e) {
      Log.e(LOG_TAG, "failed to complete action: " + actionId);
    }
  }
  
  /**
    * called when an ad network fails to load an ad
    *
    * @param network the ad network that failed to load
    * @param evt an object containing possible meta data from events
    */
  protected static void loadFailed(BBBNetwork network, final BBBNetworkEvent evt){
    if( network != null ) {
      Placement curPlacement = getPlacementFromString(network.placement);
      if(curPlacement != null){
        loadFailed(network, evt, curPlacement.requestParams);
      } else {
        loadFailed(network, evt, null);
      }
    }
  }
  /**
   * Only callbacks whose timeCreated equals the current placement's are acted on. Every placement
   * and network built from one mediation response shares one timeCreated, so a network left over
   * from an earlier response goes to the late-callback branch. network must not be null, since its
   * name is read for the log first.
   */
  protected static void loadFailed(BBBNetwork network, final BBBNetworkEvent evt, String param) {
    BBBNetworkEvent event = evt;
    if(event == null){
      event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_LOAD_FAILED);
    }
    BBBLogger.log(3, LOG_TAG, "loadFailed network(" + network.name + ") placement(" + network.placement+ ") event(" + event.toString() + ") eventData("+event.getData().toString() +")");
                  
    // Get the 'current' network from our list of placements
    Placement currentPlacement = getPlacementFromString(network.placement);
                  
    // Check to make sure that the current placement exists and is the one that we are expecting to attach report data to
    if(currentPlacement != null && currentPlacement.timeCreated == network.timeCreated){
      // The load timer is cancelled below before any retry happens. loadPlacement returns early
      // while isTimerActive() is true, so without the cancel the next network would never be
      // tried.
      if(BBBAdTest.isActive()){
        BBBAdTest.loadFailed(network.name);
      }
      //network failed, cancel the timer and try the next network in the list
      // A network already marked attempted is failing late, after its timeout; the running timer
      // then belongs to the next network and is left alone.
      if( !network.loadAttempted ) {
        currentPlacement.cancelLoadTimer();
      }
                          
      // Check to see if we have an open report.
      if( BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement) ) {
        // add more information to the event params
        event.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
        event.addData("network", String.valueOf(network.name));
        event.addData("placement_id", String.valueOf(network.placement_id));
                                        
        // The next network is only tried inside this branch, so a failure with no open report ends
        // the chain here.
        BBBReporter.getReporter("ClarkKent").addEvent(network.placement, "load_fail", event);
                                        
        // If this is the first load failure, let's attempt to load again
        if( !network.loadAttempted ) {
          //obtain who loaded the current placementparams
          String thisParam = param;
          // A null or empty param from the caller falls back to the params stored by the last
          // loadPlacement, so the retry repeats the same request. Marking the network attempted is
          // what makes getNextNetwork skip it on the retry. A network that is already marked
          // triggers no further load, so each network starts at most one retry per cycle.
          if(thisParam == null || thisParam.isEmpty()){
            thisParam = currentPlacement.requestParams;
          }
          // Set this network to having been used to load
          network.loadAttempted = true;
                                          
          // try to load again
          loadPlacement(network.placement, thisParam);
        }
      } else {
        BBBLogger.log(3, LOG_TAG, "No open report available to log event.");
      }
    }else{
      // A callback from a stale network is passed to the game as a failure only when the current
      // placement is gone or has no untried network left. This keeps a newer load that is still
      // running from being reported as failed.
      endLoadingIndicator();
      if(BBBAdTest.isActive()){
        BBBAdTest.loadFailed(network.name+" (late callback)");
      }
      //the current placement may have been reloaded already, check to see if there is another network to load so we do not return false
      BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") load failed but placement(" + network.placement + ") is old and no longer exists");
                        
      BBBNetwork nextNetwork = (currentPlacement != null) ? getNextNetwork(currentPlacement.networks, currentPlacement.rankType) : null;
                        
      if(nextNetwork == null){
        BBBAds.adDidFailLoad(network.placement, "", Integer.toString(event.getCode()));
      }
    }
  }
  
  /**
    * called when an ad network succeeds in loading an ad
    *
    * @param network the network that loaded an ad
    * @param evt an object containing possible meta data from events
    */
  protected static void loadSucceeded(BBBNetwork network){
    loadSucceeded(network, null);
  }
  protected static void loadSucceeded(BBBNetwork network, final BBBNetworkEvent evt){
    BBBNetworkEvent event = evt;
    if(event == null){
      event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
    }
                  
    BBBLogger.log(2, LOG_TAG, "loadSucceeded network(" + network.name + ") placement(" + network.placement + ")");
                  
    // Get the 'current' network from our list of placements
    Placement currentPlacement = getPlacementFromString(network.placement);
                  
    // Check to make sure that the current placement exists and is the one that we are expecting to attach report data to
    if(currentPlacement != null && currentPlacement.timeCreated == network.timeCreated){
      if(BBBAdTest.isActive()){
        BBBAdTest.loadSucceeded(network.name, currentPlacement.name);
      }
      //network loaded, cancel the timer
      currentPlacement.cancelLoadTimer();
                          
      // The first network to load wins, and a later success for the same placement is only logged.
      // The flags are reset so that the next load cycle starts from the full list.
      if(currentPlacement.loadedNetwork == null ) {
        currentPlacement.loadedNetwork = network;
        resetLoadStatusOfNetworks(currentPlacement.networks);
                                        
        BBBAds.adDidLoad(network.placement, event.getAdapterNetwork(network.name));
                                        
        // add more information to the event params
        event.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
        event.addData("network", String.valueOf(network.name));
        event.addData("placement_id", String.valueOf(network.placement_id));
                                        
        // autoShow was set by showPlacement. Calling it again with requirePreload false finds
        // loadedNetwork already set and shows at once.
        BBBReporter.getReporter("ClarkKent").addEvent(network.placement, "load", event);
                                        
        // check if we need to auto show the ad
        if( currentPlacement.autoShow ) {
          // reset the flag
          currentPlacement.autoShow = false;
                                          
          // does not require pre-loading or a loading indicator; requestParams holds the params
          // the game passed to showPlacement
          showPlacement(currentPlacement.name, currentPlacement.requestParams, false, false);
        }
      } else {
        // we have an assigned network already
        BBBLogger.log(3, LOG_TAG, "Placement loaded a different network already.");
      }
    }else{
      if(BBBAdTest.isActive()){
        BBBAdTest.loadSucceeded(network.name+" (late callback)", (currentPlacement != null) ? currentPlacement.name : network.placement);
      }
      //placement is loaded but not in our current list of placements
      BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") load succeeded but placement(" + network.placement + ") is old and no longer exists");
                        
      // A stale success is reported to the game only when the current placement is gone or has no
      // untried network left.
      BBBNetwork nextNetwork = (currentPlacement != null) ? getNextNetwork(currentPlacement.networks, currentPlacement.rankType) : null;
                        
      if(nextNetwork == null){
        BBBAds.adDidLoad(network.placement, event.getAdapterNetwork(network.name));
      }
    }
  }
  
  /**
    * called when an ad network failed to show an ad
    *
    * @param network the network that failed to show
    * @param evt an object containing possible meta data from events
    */
  protected static void showFailed(BBBNetwork network, final BBBNetworkEvent evt) {
    BBBNetworkEvent event = evt;
    if(event == null){
      event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_SHOW_FAILED);
    }
                  
    BBBLogger.log(3, LOG_TAG, "showFailed network("+network.name+") placement("+network.placement+") event("+event.toString()+") eventData("+event.getData().toString()+")");
                  
    endLoadingIndicator();
    //grab the current state of the placement created
    Placement placement = getPlacementFromString(network.placement);
                  
    //if the placement exists and was created at the time that we tried to show it then send a failed show call
    if(placement != null && placement.timeCreated == network.timeCreated){
      if(BBBAdTest.isActive()){
        BBBAdTest.showFailed(network.name);
      }
      //extract the first three characters as the network name.
      String firstThree = network.name.substring(0, 3);
      // The failure code sent to the game is the first three characters of the network name,
      // upper-cased, followed by the event code. For example, the name "Abcdef" with code 12 gives
      // "ABC12". Network names must be at least three characters long, or substring throws.
      firstThree = firstThree.toUpperCase();
                                        
      String code = Integer.toString(event.getCode());
                                        
      BBBAds.adDidFailShow(network.placement, event.getAdapterNetwork(network.name), firstThree + code);
                                        
      // Check to see if we have an open report.
      if(BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement)){
                                          
        // add more information to the event params
        event.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
        event.addData("network", String.valueOf(network.name));
        event.addData("placement_id", String.valueOf(network.placement_id));
                                          
        BBBReporter.getReporter("ClarkKent").addEvent(network.placement, "show_fail", event);
        BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement);
      } else {
        BBBLogger.log(3, LOG_TAG, "No open report available to log event.");
      }
    }else{
      if(BBBAdTest.isActive()){
        BBBAdTest.showFailed(network.name+" (late callback)");
      }
      //the current placement may have been reloaded already, check to see if there is another network to load so we do not return false
      BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") show failed but placement(" + network.placement + ") is old and no longer exists");
                        
      // A stale show failure reaches the game only when no untried network is left, mirroring the
      // load callbacks.
      BBBNetwork nextNetwork = (placement != null) ? getNextNetwork(placement.networks, placement.rankType) : null;
                        
      if(nextNetwork == null){
                          
        //extract the first three characters as the network name.
        String firstThree = network.name.substring(0, 3);
        firstThree = firstThree.toUpperCase();
                                          
        String code = Integer.toString(event.getCode());
                                          
        BBBAds.adDidFailShow(network.placement, event.getAdapterNetwork(network.name), firstThree + code);
      }
    }
  }
  
  /**
    * called when an ad network shows an ad successfully
    *
    * @param network the network that successfully showed an ad
    */
  protected static void showSucceeded(BBBNetwork network){
    showSucceeded(network,null);
  }
  
  /**
    * called when an ad network shows an ad successfully
    *
    * @param network the network that successfully showed an ad
    * @param evt an object containing possible meta data from events
    */
  public static void showSucceeded(BBBNetwork network, final BBBNetworkEvent evt) {
    BBBNetworkEvent event = evt;
    if(event == null){
      event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW);
    }
                  
    BBBLogger.log(3, LOG_TAG, "showSucceeded network("+network.name+") placement("+network.placement+")");
                  
    Placement placement = getPlacementFromString(network.placement);
                  
    // Make sure that the placement exists and is the one that we want to show
    if(placement != null && placement.timeCreated == network.timeCreated){
      if(BBBAdTest.isActive()){
        BBBAdTest.showSucceeded(network.name);
      }
                          
      BBBAds.adDidShow(network.placement, event.getAdapterNetwork(network.name));
      // Check to see if we have an open report.
      if(BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement)){
        // add more information to the event params
        event.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
        event.addData("network", String.valueOf(network.name));
        event.addData("placement_id", String.valueOf(network.placement_id));
                                        
        BBBReporter.getReporter("ClarkKent").addEvent(network.placement, "show", event);
      } else {
        BBBLogger.log(3, LOG_TAG, "No open report available to log event.");
      }

      // count impressions per placement and send a metric event once the ua_imp target is reached
      if( placement.params.containsKey("ua_imp") ) {
        // ua_imp is a per-placement show target taken from the server params. Each successful show
        // increments a persisted counter, and the metric fires once, on the show that makes the
        // counter equal the target. A target of 5 sends "<name>_ua_imp_5" on the fifth show. The
        // counter stops at Integer.MAX_VALUE so that ++ cannot wrap.
        int ua_imp = Integer.valueOf(placement.params.get("ua_imp"));
        if ( ua_imp > 0 ) {
          int curCount = getIntPlacementPref("ua_imp", placement.name);
          BBBLogger.log(5, LOG_TAG, "check ua_imp value("+curCount+") placement("+placement.name+")");
                                          
          // limit by the countable integer
          if( curCount < Integer.MAX_VALUE ) {
            // increment the pref
            setIntPlacementPref("ua_imp", placement.name, ++curCount);                                            
                                            
            // check if we have a common value
            if( curCount == ua_imp ) {
              BBBLogger.log(5, LOG_TAG, "send ua_imp event");
              BBBAds.sendMetricEvent(placement.name+"_ua_imp_"+ua_imp);
            }
          }         
        }
      }
    } else {
      if(BBBAdTest.isActive()){
        BBBAdTest.showSucceeded(network.name+" (late callback)");
      }
      BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") show succeeded but placement(" + network.placement + ") is old and no longer exists");
    }
  }
  
  /**
    * called when an ad notifies it has been dismissed
    *
    * @param network the network that is dismissed
    * @param evt an object containing possible meta data from events
    */
  protected static void dismissed(BBBNetwork network, final BBBNetworkEvent evt) {
    BBBNetworkEvent event = evt;
    if(event == null){
      event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_DISMISS);
    }
    BBBLogger.log(3, LOG_TAG, "dismissed network("+network.name+") placement("+network.placement+")");
                  
    Placement placement = getPlacementFromString(network.placement);
                  
    if(placement != null && placement.timeCreated == network.timeCreated){
      if(BBBAdTest.isActive()){
        BBBAdTest.adDismissed(network.name);
      }
      // increase the Impression count if the Cap Limit was set
      if(placement.impressionCap > 0 && placement.cappingInMs > 0) {
        // Impressions are counted at dismissal, not at show, and only when both a cap and a window
        // are set. This count is what isCapReached compares against impressionCap.
        int impressionCount = getIntPlacementPref("Impressions", placement.name) + 1;
        setIntPlacementPref("Impressions", placement.name, impressionCount);
        BBBLogger.log(3, LOG_TAG, "New impression count for placement " + placement.name + " is: " + impressionCount);
      }
      //is frequency expired
      boolean freqTimerExpired = isFrequencyTimerExpired(placement.name);
      // reset the frequency timer if the current timer is expired
      if(freqTimerExpired){
        //check to log if the timer still existed in the moment when the check was made.
        if(placement.frequencyInMs > 0){
          BBBLogger.log(2, LOG_TAG, "Resetting frequency timer for placement: " + placement.name + " because it is expired");
        }
        // The frequency window restarts only after the previous one has run out, so a dismissal
        // inside a running window does not extend it. With no frequency set, the start time is
        // still written but is ignored while frequencyInMs is 0.
        setLongPlacementPref("FrequencyStartTime", placement.name, System.currentTimeMillis());
      }
                          
      // attach the network's placement id to the event if it has one
      if(event != null){
        String placement_id = network.getNetworkParameter("placement_id");
        if(!placement_id.isEmpty()){
          event.addData("placement_id", placement_id);
        }
      }
                          
      // If no report is open, one is created here, so a dismissal is always recorded. The report
      // is finalized right after the event is added.
      if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement) ) {
        BBBReporter.getReporter("ClarkKent").createReport(network.placement);
      }
      event.addData("network", String.valueOf(network.name));
      event.addData("placement_id", String.valueOf(network.placement_id));
      BBBReporter.getReporter("ClarkKent").addEvent(network.placement, "dismiss", event);
      BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement);
                          
      BBBAds.adDidDismiss(network.placement, network.name);
    } else {
      if(BBBAdTest.isActive()){
        BBBAdTest.adDismissed(network.name+" (late callback)");
      }
      BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") dismissed but placement(" + network.placement + ") is old and no longer exists");
    }
  }
  
  /**
    * called when an ad notifies the player has been rewarded and that that reward is
    * expected to be given
    *
    * @param placement the name of the placement
    * @param reward the name of the player reward
    * @param amount the amount of the player reward
    */
  protected static void adRewarded(String placement, String reward, int amount){
    BBBLogger.log(3, LOG_TAG, "adRewarded");
    BBBAds.adRewarded(placement, reward, amount);
  }
  
  /**
    * Function called when the player clicked an Ad
    *
    * @param network the network whose ad was clicked
    * @param clickUrl the Url which the player was taken to
    */
  protected static void adClicked(BBBNetwork network, String clickUrl){
    adClicked(network, clickUrl, null);
  }
  protected static void adClicked(BBBNetwork network, String clickUrl, final BBBNetworkEvent evt) {
    BBBNetworkEvent event = evt;
    if(event == null){
      event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CLICK);
    }
                  
    BBBLogger.log(3, LOG_TAG, "adClicked network("+network.name+") placement("+network.placement+")");
                  
    Placement placement = getPlacementFromString(network.placement);
                  
    // Make sure that the placement exists and is the one that we want to show
    if(placement != null && placement.timeCreated == network.timeCreated){
      if(BBBAdTest.isActive()){
        BBBAdTest.adWasClicked(network.name);
      }
      // Check to see if we have an open report.
      if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement) ) {
        BBBReporter.getReporter("ClarkKent").createReport(network.placement);
      }
      event.addData("network", String.valueOf(network.name));
      event.addData("placement_id", String.valueOf(network.placement_id));
      BBBReporter.getReporter("ClarkKent").addEvent(network.placement, "click", event);
                          
      BBBAds.adWasClicked(network.placement, network.name, clickUrl);
    } else {
      if(BBBAdTest.isActive()){
        BBBAdTest.adWasClicked(network.name+" (late callback)");
      }
      BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") clicked but placement(" + network.placement + ") is old and no longer exists");
    }
  }
  
  /**
    * called when the mediation request succesfully completes
    */
  public static void mediationSucceeded() {
    // This is reported under the fixed report title "mediation", with latency measured from the
    // latencyTime set in getMediationData.
    BBBLogger.log(3, LOG_TAG, "Mediation succeeded.");
    BBBAds.mediationSucceeded();
                  
    // Check to see if we have an open report.
    String myReportTitle = "mediation";
    if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(myReportTitle) ) {
      BBBReporter.getReporter("ClarkKent").createReport(myReportTitle);
    }
                  
    BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_SUCCEEDED);
    event.addData("latency",String.valueOf(System.currentTimeMillis() - latencyTime));
                  
    BBBReporter.getReporter("ClarkKent").addEvent(myReportTitle, "succeeded", event);
    BBBReporter.getReporter("ClarkKent").finalizeReport(myReportTitle);
  }
  
  /**
    * called when the mediation request fails
    */
  public static void mediationFailed(String messageString) {
    // The report title and latency are the same as for success, so each request ends up with
    // exactly one of the two events.
    BBBLogger.log(3, LOG_TAG, "Mediation failed: " + messageString);
    BBBAds.mediationFailed();
                  
    // Check to see if we have an open report.
    String myReportTitle = "mediation";
    if( !BBBReporter.getReporter("ClarkKent").hasOpenReport(myReportTitle) ) {
      BBBReporter.getReporter("ClarkKent").createReport(myReportTitle);
    }
                  
    BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_FAILED);
    event.addData("latency",String.valueOf(System.currentTimeMillis() - latencyTime));
                  
    BBBReporter.getReporter("ClarkKent").addEvent(myReportTitle, "failed", event);
    BBBReporter.getReporter("ClarkKent").finalizeReport(myReportTitle);
  }
  
  /**
   * Listeners are cleared first, so calling onCreate again, as checkFirstSessionAfterConsent does,
   * registers each network once rather than stacking duplicates. Consent and age are read from
   * prefs before anything below depends on them.
   */
  public static void onCreate(){
    //clear all old event listeners stored for network broadcasts
    BBBEventBroadcaster.getInstance().clearEventListeners();
    //check to see if the user gave data consent
    checkForDataConsent();
    //check if the user gave age consent
    checkForUserAge();
    //set up the logger's verbosity we would have saved from a previous run.
    SharedPreferences prefs = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.loggerlevel", Context.MODE_PRIVATE);
    // Verbosity defaults to 1 when nothing was saved, and the saved level is only applied when
    // consent has been given.
    int oldVerbosity = prefs.getInt("bbb.loggerlevel", 1);
    BBBLogger.log(2, LOG_TAG, "onCreate: has data consent: " + hasDataConsent);
    //if the user has already given data consent down the pipeline
    if(hasDataConsent){
      BBBLogger.setLevel(oldVerbosity);
      
      BBBReporter.onCreate();
      BBBDeepLink.onCreate();
      
      // populate the networkString if it is empty
      if(networkString == null || networkString.isEmpty()){
        // The cached response is loaded so the network list is available before any mediation
        // request returns.
        networkString = getNetworkString();
      }
      
      // This needs networkString from above. With no cached config there are no networks, and
      // nothing is registered.
      addNetworkEventListeners();
      
      if(getUserId() != null){
        BBBEventBroadcaster.getInstance().setUserId(getUserId());
      }
      
      if(userAge >= 0){
        BBBEventBroadcaster.getInstance().setUserAge(userAge);
      }
      BBBEventBroadcaster.getInstance().grantDataConsent();
      BBBEventBroadcaster.getInstance().onCreate();
    }
  }
  
  public static void onStart(){
    BBBLogger.log(3, LOG_TAG, "onStart");
    BBBEventBroadcaster.getInstance().onStart();
  }
  
  public static void onResume(){
    BBBLogger.log(3, LOG_TAG, "onResume");
    BBBEventBroadcaster.getInstance().onResume();
  }
  
  public static void onPause(){
    BBBLogger.log(3, LOG_TAG, "onPause");
    BBBEventBroadcaster.getInstance().onPause();
  }
  
  public static void onStop(){
    BBBLogger.log(3, LOG_TAG, "onStop");
    BBBReporter.onStop();
    BBBEventBroadcaster.getInstance().onStop();
  }
  
  public static void onDestroy(){
    BBBLogger.log(3, LOG_TAG, "onDestroy");
    BBBDeepLink.onDestroy();
    BBBEventBroadcaster.getInstance().onDestroy();
  }
  
  /**
   * Networks are asked in config order. The first one that returns true consumes the back press,
   * and the rest are not asked. A network whose class or static onBackPressed() is missing is
   * skipped.
   */
  public static boolean onBackPressed(){
    BBBLogger.log(3, LOG_TAG, "onBackPressed");
    JSONArray networkArray = getNetworksArray();
    for( int i = 0; i < networkArray.length(); i++ ) {
      try {
        JSONObject jsonObject = networkArray.getJSONObject(i);
        Class<?> networkClass = Class.forName("com.dradavex.ads.BBB"+jsonObject.getString("name"));
        Method method = networkClass.getMethod("onBackPressed");
        Boolean ret = (Boolean)method.invoke(networkClass);
        if(ret == true){
          return ret;
        }
      } catch (Exception e) {
                          BBBLogger.log(2, LOG_TAG, "failed calling onBackPressed for reason" + e);
                        }
      }
    return false;
  }
  
  /**
   * Every configured network gets the broadcast through a static onReceive(Context, Intent). A
   * failure in one network is logged and the loop continues.
   */
  public static void onReceive(Context context, Intent intent){
    try{
      JSONArray networkArray = getNetworksArray();
      for( int i = 0; i < networkArray.length(); i++ ) {
        JSONObject jsonObject = networkArray.getJSONObject(i);
        try{
          Class<?> networkClass = Class.forName("com.dradavex.ads.BBB"+jsonObject.getString("name"));
          Method method = networkClass.getMethod("onReceive", Context.class, Intent.class);
          method.invoke(networkClass, context, intent);
        }catch(Exception e){
          BBBLogger.log(2, LOG_TAG, "failed calling onReceive for class: "+jsonObject.getString("name"));
        }
      }
    }catch(Exception e){
      Log.d(LOG_TAG, "failed calling onReceive for json error: " + e);
    }
  }
  
  /*
    * Adds listeners to our network event broadcaster so we can listen for updates to the state of the ad network load, show etc.
    */
  private static void addNetworkEventListeners(){
    if(!hasDataConsent){
      BBBLogger.log(2, LOG_TAG, "Cannot add network event listeners because the user has not given data tracking consent");
      return;
    }
    BBBLogger.log(3, LOG_TAG, "addNetworkEventListeners()");
    
    try{
      JSONArray networks;
      networks = getNetworksArray();
      
      for(int networkIndex = 0; networkIndex < networks.length(); networkIndex++){
        JSONObject networkInfo = new JSONObject();
        try{
          networkInfo = networks.getJSONObject(networkIndex);
          
          // A throwaway instance is created only to register its listener and is never added to a
          // placement. Each network class needs a public no-argument constructor.
          BBBNetwork network = (BBBNetwork)Class.forName("com.dradavex.ads.BBB" + networkInfo.getString("name")).newInstance();
          
          network.registerEventListener();
        }catch(Exception e){
          BBBLogger.log(3, LOG_TAG, "failed to add event listener for network: " + networkInfo.getString("name") + " for reason: " + e.toString());
        }
      }
    }catch(Exception e){
      Log.w(LOG_TAG, "failed to add event listeners for reason: " + e);
    }
  }
  
  /**
    * Helper that determines the next network to call to load an ad for the current mediation session
    *
    * @param totalNetworks the list of all available networks available
    * @param rankType the determination of if it is rank based or percentage based
    *
    * @return   return an ad network object to try and load with
    */
  private static BBBNetwork getNextNetwork(List<BBBNetwork> totalNetworks, String rankType) {
    BBBLogger.log(2, LOG_TAG, "getNextNetwork");
    // In percent mode each untried network is picked with probability rank divided by the sum of
    // the untried ranks. Ranks 50, 30 and 20 give a total of 100 and a draw of 0..99: 0-49 picks
    // the first, 50-79 the second and 80-99 the third. Attempted networks are left out of both the
    // sum and the walk, so the ranges stay contiguous. A total of 0 matches no range and returns
    // null.
    if(rankType.equalsIgnoreCase("percent")) {
      BBBLogger.log(4, LOG_TAG, "RankType is percentage");
      
      int rankTotal = 0;
      
      // Get the sum of all possible networks
      for(BBBNetwork network : totalNetworks) {
        // do not count the network if it failed
        if(!network.loadAttempted){
          rankTotal += network.rank;
        }
      }
      
      // Get a random number to decide which network to load we have from
      int placementValue = (int)(Math.random() * rankTotal);
      
      // Set an offset to determine where we are in the weighted random scheme
      int offset = 0;
      
      for(BBBNetwork network : totalNetworks) {
        // do not use the network if it failed
        if(!network.loadAttempted){
          // Check to see if our random number falls within this network's weight
          if(placementValue >= offset && placementValue < (offset + network.rank)){
            BBBLogger.log(3, LOG_TAG, "getNextNetwork returning: "+network.name);
            return network;
          }
          offset += network.rank;
        }
      }
    }else if(rankType.equalsIgnoreCase("priority")){
      // In priority mode this returns the first untried network in list order, which is the order
      // the networks were sorted into when parsed. Any other rankType, or an empty list, returns
      // null.
      BBBLogger.log(4, LOG_TAG, "RankType is priority");
      //get the first network that was not already failed
      for(int i = 0; i < totalNetworks.size(); i++){
        if(!totalNetworks.get(i).loadAttempted){
          BBBLogger.log(3, LOG_TAG, "getNextNetwork: " +totalNetworks.get(i).name);
          return totalNetworks.get(i);
        }
      }
    }
    
    // If we end up here then we had an invalid rank_type during init or no Ad Networls
    return null;
  }
  
  /**
    * Helper funtion to determine whether a given placement exists
    *
    * @param placementName the name of the placement
    *
    * @return   the object of the given placement if it exists
    */
  private static Placement getPlacementFromString(String placementName) {
    // Names match case-insensitively and the first match wins, so of two placements whose names
    // differ only in case, only the first can be reached.
    BBBLogger.log(3, LOG_TAG, "getPlacementFromString: " + placementName);
    // go through the list of placements and find the one we want
    for(Placement curPlacement : placements) {
      if(curPlacement.name.equalsIgnoreCase(placementName)) {
        BBBLogger.log(4, LOG_TAG, "found placement: " + placementName);
        return curPlacement;
      }
    }
    // Placement was not found
    BBBLogger.log(3, LOG_TAG, "Placement not found. Returning Null " );
    return null;
  }
  /**
    * Convert a value given from a JSON string to a millisecond value from known units
    *
    * @param value
    * @param unitType
    *
    * @return     how many milliseconds in the given increment
    */
  private static long getValueInMs(int value, String unitType) {
    // The value is counted in minutes unless unitType is hour, day or week; any other unit stays
    // in minutes. For example, 5 "minute" is 300,000 ms, 2 "hour" is 7,200,000 ms, 1 "day" is
    // 86,400,000 ms and 1 "week" is 604,800,000 ms. A value of 0 or less, or a null unit, gives 0,
    // which callers treat as no limit.
    if(value > 0 && unitType != null) {
      // get minute conversion value
      long ms = value * 60 * 1000;
      // handle all other conversion types
      switch(unitType) {
        case "hour":
          ms *= 60;
          break;
        case "day":
          ms *= 60 * 24;
          break;
        case "week":
          ms *= 60 * 24 * 7;
          break;
      }
      // return the ms conversion
      return ms;
    }
    // no conversion happened, return a base 0 ms
    return 0;
  }
  /**
    * Reset the load status of all ad networks of a placement
    *
    * @param networks list of networks from a given placement
    *
    */
  private static void resetLoadStatusOfNetworks(List<BBBNetwork> networks) {
    // reset the loadAttempted flag of each network
    BBBLogger.log(3, LOG_TAG, "resetLoadStatusOfNetworks");
    // Clearing loadAttempted makes every network eligible again. This is called after a successful
    // load and after each terminal load failure.
    for(BBBNetwork network : networks) {
      
      network.loadAttempted = false;
    }
  }
  /**
    * Helper method that get's the mediation data-set from the response of the mediation server
    *
    * @param jsonData that we recieve from the mediation server
    *
    * @return   false if there was a malformed JSON data or something else went wrong. True if succesful
    */
  private static boolean loadPlacementsFromJSON(String jsonData) {
    BBBLogger.log(3, LOG_TAG, "loadPlacementsFromJSON");
    if(jsonData == null || jsonData.isEmpty()) {
      BBBLogger.log(2, LOG_TAG, "loadMediation: null or empty jsonData");
      return false;
    }
    // Placements are appended to the current list, not replaced, so callers clear it first;
    // getMediationData only sends a request when the list is empty. The first-session check runs
    // before parsing, and only for non-empty data.
    BBBLogger.log(4, LOG_TAG, "loadPlacementsFromJSON: " + jsonData);

    //make sure if we still have a session after user gave consent to initialize all our services
    checkFirstSessionAfterConsent();
    
    // the object that will hold our mediation JSON data
    JSONObject mediationJSON;
    try {
      // put the JSON into a JSONObject for parsing
      mediationJSON = new JSONObject(jsonData);
    
      // parse some information from our server_response
      uaID = mediationJSON.getString("uaid");
      // uaid, mediationid and the mediation array are required. If any is missing, a JSONException
      // rejects the whole response.
      mediationID = mediationJSON.getString("mediationid");

      // make an object to obtain an array of placements from
      JSONArray placementJSON = mediationJSON.getJSONArray("mediation");
    
      // a constant time that we create all the placements to 'hopefully' ensure they are all synchronized
      long timeCreated = System.currentTimeMillis();
    
      // load all placements individually
      for(int i = 0; i < placementJSON.length(); ++i) {
          // the JSON object for a single placement
          JSONObject curPlacement = placementJSON.getJSONObject(i);
        
          //a single placement in our custom class for parsing
          Placement placement = new Placement();
              
          // timeCreated is copied into every network through init. Callbacks compare it to tell
          // current networks from ones left over from an earlier response.
          placement.name = curPlacement.getString("placement");
          placement.rankType = curPlacement.getString("type");
          placement.loadedNetwork = null;
          placement.autoShow = false;
          // create an empty list of networks for this placement
          placement.networks = new ArrayList<BBBNetwork>();
          // default this value to negative 1 for after parameters to overwrite
          placement.timeoutValue = -1;
          //reset frequency and capping values
          placement.frequencyInMs = 0;
          placement.cappingInMs = 0;
          placement.impressionCap = 0;
          placement.loadTimeoutTimer = null;

          HashMap<String, String> params = new HashMap<String,String>();
          JSONObject parmObj;

          // save a timestamp for all the placements for later verification
          placement.timeCreated = timeCreated;
        
          //we now have created our custom Placement class and can start filling in our placement settings

          // check to see if this placement has parameters
          if(curPlacement.has("params")) {
              parmObj = curPlacement.getJSONObject("params");
              Iterator<?> parmKeys = parmObj.keys();

              while(parmKeys.hasNext()) {
                  String key = (String)parmKeys.next();
                  params.put(key, parmObj.getString(key));
              }
          }
          // default no parameters to help simplify checking for parameters
          placement.params = params;

          // check if we have any params at all that are applicable
          if(placement.params != null ) {
              // A timeout that is not a number leaves timeoutValue at -1. Either way the value is
              // passed to each network's init.
              try {
                  // check if we have a timeout attached to this placement
                  if( params.containsKey("timeout") ) {
                      BBBLogger.log(4, LOG_TAG, "Timout settings exist: " + params.get("timeout") + " for placement: " + placement.name);
                      placement.timeoutValue = Long.valueOf(params.get("timeout"));
                  }
              } catch(Exception e) {
                  // do nothing, we will continue on with default if fails
              }
          }

          //reset our frequency time created time
          placement.frequencyInMs = 0;

          // Only the first entry of the frequency array is read. An empty array, an empty object,
          // a missing value or unit, or a value of 0 or less all leave no frequency limit.
          // {"value":30,"unit":"minute"} gives 1,800,000 ms.
          if(curPlacement.isNull("frequency") == false) {
            JSONArray frequencies = curPlacement.getJSONArray("frequency");

            //Check the global frequency array
            if(frequencies.length() > 0 && !frequencies.isNull(0) && frequencies.getJSONObject(0).length() > 0) {
              // Getting values from json
              JSONObject frequency = frequencies.getJSONObject(0);
              if(frequency.isNull("value") == false && frequency.isNull("unit") == false){
                
                // optInt gives 0 for a value that is not a number, and 0 means no limit.
                int freq_value = frequency.optInt("value");
                String freq_unit = frequency.getString("unit");
                // start a frequency Limit Timer
                if(freq_value > 0) {
                  BBBLogger.log(3, LOG_TAG, "Frequency settings exist for placement: " + placement.name);
                  placement.frequencyInMs = getValueInMs(freq_value, freq_unit);
                } else {
                  placement.frequencyInMs = 0;
                }
              }
            }else {
              placement.frequencyInMs = 0;
            }
          }

          // check if  the placement has a capping value
          if(curPlacement.isNull("capping") == false) {
              JSONArray cappings = curPlacement.getJSONArray("capping");
              if(cappings.length() > 0 && cappings.isNull(0) == false && cappings.getJSONObject(0).length() > 0) {
                  JSONObject capping = cappings.getJSONObject(0);
                  if(capping.isNull("value") == false && capping.isNull("unit") == false ) {
                    // Getting values from json
                    placement.impressionCap = capping.optInt("value");
                    String imp_unit = capping.getString("unit");
                    // set all cap values
                    if(placement.impressionCap > 0) {
                        BBBLogger.log(3, LOG_TAG, "Capping settings exist for placement: " + placement.name);
                        // The cap window is always one unit long, and the JSON value is the number
                        // of impressions. {"value":3,"unit":"day"} gives impressionCap 3 and
                        // cappingInMs 86,400,000.
                        placement.cappingInMs = getValueInMs(1, imp_unit);
                        isCapTimerExpired(placement.name);
                    } else {
                        placement.impressionCap = 0;
                        placement.cappingInMs = 0;
                    }
                  }
              }
          }
        
          // create an array of this placement's networks
          JSONArray ads = curPlacement.getJSONArray("networks");
          // create each network individually and add it to the current placement's list
          for(int ii = 0; ii < ads.length(); ++ii) {
              // Each network needs a name and a rank. type defaults to interstitial and is
              // upper-cased before init. Network params are read as strings.
              JSONObject curNetwork = ads.getJSONObject(ii);
              // the class name for this ad network
              String name = curNetwork.getString("name");
              // the assigned rank for this network
              int rank = curNetwork.getInt("rank");
              // Determine if network is interstitial or banner
              String type = curNetwork.optString("type", "interstitial");
              
              HashMap<String, String> networkParams = new HashMap<String,String>();
              
              if(curNetwork.has("params")) {
                JSONObject networkParmObj = curNetwork.getJSONObject("params");
                Iterator<?> networkParamKeys = networkParmObj.keys();
                
                while(networkParamKeys.hasNext()) {
                  String key = (String)networkParamKeys.next();
                  //create a tag with the key
                  networkParams.put(key, networkParmObj.getString(key));
                }
              }
              
              try {
                BBBLogger.log(3, LOG_TAG, "Attempting to initialize new network: " + name);
                BBBNetwork network = (BBBNetwork)Class.forName("com.dradavex.ads.BBB" + name).newInstance();
                
                BBBLogger.log(4, LOG_TAG, "Network parameters: placement: " + placement.name + " rank: " + rank + " user ID: " + getUserId() + " type: " + type.toUpperCase());
                if (network != null ) {
                  network.init(name, placement.name, placement.timeoutValue, timeCreated, rank, getUserId(), type.toUpperCase(), networkParams);
                }else{
                  Log.e(LOG_TAG, "Network Object was null and could not be initialized: " + name);
                  continue;
                }
              
                // add this network to our current placement
                placement.networks.add(network);
              }
              catch(Exception e) {
                // A network whose class is missing or whose init throws is left out. The placement
                // is still kept with its remaining networks, which are then sorted by their
                // natural order; priority mode relies on that order.
                Log.e(LOG_TAG, "Network: " + name + " failed to initialize, " + e.toString());
                continue;
              }
          } // next ads network
          //use java sorting function to rank each network based on priority when we have decided to go Rank based.
          Collections.sort(placement.networks);
          // retain our current placement in the list of all placements
          placements.add(placement);
      } // next placement
    }
    catch(JSONException e) {
      // A parse error anywhere throws away every placement, including those added earlier in this
      // same call, so a half-read response never stays active.
      BBBLogger.log(1, LOG_TAG, "malformed JSON data in mediation: " + e.toString());
      // our JSON data was corrupted, and whatever data we may have gotten can no longer be trusted
      placements.clear();
      return false;
    }
    // This is reached only after a full parse. The broadcaster gets the id, age and consent again
    // each time a config loads.
    if( getUserId() != null ) {
      BBBEventBroadcaster.getInstance().setUserId(getUserId());
    }
    if(userAge >= 0){
      BBBEventBroadcaster.getInstance().setUserAge(userAge);
    }
    if( hasDataConsent) {
      BBBEventBroadcaster.getInstance().grantDataConsent();
    }
    return true;
  }
  
  /**
    * Create a list of all placements to use when initializing the TestUI
    *
    */
  private static List<BBBAdTest.TestPlacementInfo> getTestPlacements() {
    // There is one entry per placement, listing its network names in the sorted order used for
    // loading.
    List<BBBAdTest.TestPlacementInfo> testPlacements = new ArrayList<BBBAdTest.TestPlacementInfo>();
    
    // looop through each placement
    for( int pii = 0; pii < placements.size(); pii++ ) {
      // list of names for each network
      ArrayList<String> networkNames = new ArrayList<String>();
      
      // loop through each network
      for( int nii = 0; nii < placements.get(pii).networks.size(); nii++ ) {
        networkNames.add( placements.get(pii).networks.get(nii).name );
      }
      
      // after the networks have been parsed, we can then add the single place
      testPlacements.add( new BBBAdTest.TestPlacementInfo(placements.get(pii).name, networkNames) );
    }
    
    return testPlacements;
  }
  
  /**
    * Get the cached network configuration string
    *
    * @return     The cached network configuration string
    */
  public static String getNetworkString(){
    
    // An empty string stands for not loaded, so the cache is read again on each call until
    // something non-empty is found.
    if(networkString.equals("")){
      BBBLogger.log(3, LOG_TAG, "Network string == null, getting string from cache" );
      networkString = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() +  ".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
    }
    if(!networkString.equals("")){
      BBBLogger.log(3, LOG_TAG, "Returning Network String" );
      return networkString;
    }
    BBBLogger.log(2, LOG_TAG, "Could not get a Network String");
    return "";
  }

  /**
    * Get the JSONArray of networks from the cached network configuration
    *
    * @return     the JSONArray of networks from the network configuration
    */
  public static JSONArray getNetworksArray() {
    JSONArray networkArray = new JSONArray();
    
    try {
      // if we do not have the network string, use the get method easily to obtain it
        if(networkString.equals("")){
          networkString = getNetworkString();
        }
        // The config is expected to hold {"networkkeys":{"networks":[...]}}. Any error returns an
        // empty array, so callers simply loop zero times.
        JSONObject networkObject = new JSONObject(networkString).getJSONObject("networkkeys");
        networkArray = networkObject.getJSONArray("networks");
    } catch (Exception e) {
        BBBLogger.log(3, LOG_TAG, "failed getting the Network array with error: " + e);
    }
    return networkArray;
  }
  
  /**
    * Simple class to hold all placement data used for mediation
    */
  private static class Placement{
    // name of the placement
    public String name;
    // how the networks are ranked ("percent" or "priority")
    public String rankType;
    // final network that loaded
    public BBBNetwork loadedNetwork;
    // list of network objects associated to the given placement
    public List<BBBNetwork> networks;
    // list to extra parameters associated to this instance of the class
    public HashMap<String, String> params;
    // timeout value associated to this given object
    public long timeoutValue;
    // time when the placement was first created, used for classifying networks back to the correct placement when any can possibly return a callback
    public long timeCreated;
    // time in which we can load the same placement again
    public long frequencyInMs;
    // when we are no longer able to show ads based on number of views at a global level
    public long cappingInMs;
    //number of impressions
    public int impressionCap;
    //time out timer for the placement when loading
    private Timer loadTimeoutTimer;
    //params from loading Placement
    public String requestParams;
    // flag to automatically call show_placement after it loads
    public boolean autoShow;
    /**
     * All fields are filled in by loadPlacementsFromJSON. A non-null loadedNetwork means a loaded
     * ad is waiting; it is cleared when that ad is shown or handed out as native data.
     */
    public Placement(){}
    public void startLoadTimer(final BBBNetwork currentNetwork, final String myParams){
      this.loadTimeoutTimer = new Timer("load_timeout", true);
      BBBLogger.log(3, LOG_TAG, "Starting load timer for network: " + currentNetwork.name + " with placement: " + this.name + " with timer: " + currentNetwork.loadTimeoutValue);
      // The timer fires once, loadTimeoutValue ms after the load starts, on its own daemon thread
      // so it never keeps the process alive. Each load creates a new Timer. cancelLoadTimer both
      // cancels it and nulls it, because isTimerActive only checks for null.
      this.loadTimeoutTimer.schedule(new TimeoutTask(currentNetwork, myParams), currentNetwork.loadTimeoutValue);
    }
    public boolean cancelLoadTimer(){
      BBBLogger.log(3, LOG_TAG, "Cancelling load timer for placement: " +this.name);
      if(this.loadTimeoutTimer != null){
        this.loadTimeoutTimer.cancel();
        this.loadTimeoutTimer = null;
        BBBLogger.log(3, LOG_TAG, "Load timer successfully cancelled");
        return true;
      }else{
        BBBLogger.log(3, LOG_TAG, "Failed to cancel load timer, timer == null");
        return false;
      }
    }
    /**
     * A timer that has already fired still counts as active until cancelLoadTimer runs. loadFailed
     * does that for the matching placement.
     */
    public boolean isTimerActive(){
      BBBLogger.log(3, LOG_TAG, "Is timer active? " + (this.loadTimeoutTimer != null));
      return (this.loadTimeoutTimer != null);
    }
  }
  
  /*
    * Timer task used to fail a network load after the load timeout of the ad network wrapper
    */
  private static class TimeoutTask extends TimerTask {
    private BBBNetwork network;
    private String loadParam;
    
    public TimeoutTask(BBBNetwork currentNetwork, String myParams) {
      this.network = currentNetwork;
      this.loadParam = myParams;
    }
    @Override
    public void run() {
      BBBLogger.log(3, LOG_TAG, "Ad network (" + this.network.name + ") load timed out, trying next available network");
      BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_LOAD_TIMEOUT);
      // A timeout goes through the same path as a reported failure: the network is marked
      // attempted and the next one is tried. This runs on the timer thread, not the UI thread.
      loadFailed(this.network, event, this.loadParam);
    }
  }
}//end BBBMediator
