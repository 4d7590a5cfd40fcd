/*
 * Configures the AdColony SDK for the mediation layer and keeps its app options in step with
 * consent, user ID and age. All state is static, so every instance shares one AdColonyAppOptions
 * object, the configuration flags and the zone list. onCreate pushes the options to the SDK. Once
 * per lifecycle, it also reads the AdColony entry of the mediator's network JSON and calls
 * AdColony.configure with its app ID and zones. onDestroy clears the flags and drops the options,
 * so the next onCreate configures again. Each setter recreates the options if they are null,
 * changes one field and pushes the whole object back with AdColony.setAppOptions.
 */
package com.dradavex.ads;

import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyUserMetadata;

import java.util.ArrayList;

import org.json.JSONObject;

public class BBBAdColonyEventListener extends BBBEventListener {
    private static final String LOG_TAG = "BBBAdColonyEventListener";
    private static AdColonyAppOptions mOptions;
    /**
     * Set before configuration is attempted, so a failed attempt is not retried until onDestroy
     * resets it.
     */
    private static boolean wasConfigCalled = false;
    private static boolean isAdColonyConfigured = false;
    /**
     * Zone IDs from the last configuration, in the order the network JSON lists them; onDestroy
     * does not clear this list.
     */
    private static ArrayList<String> mListOfZones;

    public BBBAdColonyEventListener() {
        BBBLogger.log(Log.INFO, LOG_TAG, "()");
        if (mOptions == null) {
            mOptions = new AdColonyAppOptions();
        }
    }

    public static boolean isConfigured() {
        BBBLogger.log(Log.INFO, LOG_TAG, "isConfigured: " + isAdColonyConfigured);
        return isAdColonyConfigured;
    }

    /**
     * Can return null between onDestroy and the next call that recreates the options.
     */
    public static AdColonyAppOptions getAppOptions() {
        BBBLogger.log(Log.INFO, LOG_TAG, "getAppOptions");
        return mOptions;
    }

    public static ArrayList<String> getZones() {
        BBBLogger.log(Log.INFO, LOG_TAG, "getZones");
        if (mListOfZones != null && !mListOfZones.isEmpty()) {
            for(String zone : mListOfZones) {
                BBBLogger.log(Log.INFO, LOG_TAG, "zone: " + zone);
            }
        }
        return mListOfZones;
    }

    @Override
    public String getClassName() {
        return BBBAdColonyEventListener.class.getSimpleName();
    }

    @Override
    public void onCreate() {
        BBBLogger.log(Log.INFO, LOG_TAG, "onCreate");
        if (mOptions == null) {
            mOptions = new AdColonyAppOptions();
        }
        // Test mode is switched on whenever the logger level is at or above Log.WARN, and this is
        // rechecked on every onCreate.
        if (BBBLogger.getLevel() >= Log.WARN) {
            mOptions.setTestModeEnabled(true);
        }
        AdColony.setAppOptions(mOptions);

        // Runs only on the first onCreate after startup or after onDestroy; later calls only push
        // the options again.
        if (!wasConfigCalled) {
            mListOfZones = new ArrayList<>();
            wasConfigCalled = true;
            String networkString = BBBMediator.getNetworkString();

            try {
                JSONObject jsonAdColonyNetwork = BBBNetwork.getJSONNetwork("AdColony", networkString);
                // getString throws when a key is missing, so an entry without zoneIds or appID
                // ends in the catch below and leaves isAdColonyConfigured at its previous value.
                String zones = jsonAdColonyNetwork.getString("zoneIds");
                String appID = jsonAdColonyNetwork.getString("appID");

                if ((appID != null) && (zones != null)){
                    BBBLogger.log(Log.INFO, LOG_TAG, "appId: " + appID);
                    BBBLogger.log(Log.INFO, LOG_TAG, "zoneIds: " + zones);
                    // Zones are separated by semicolons: "z1;z2" gives the two zones z1 and z2,
                    // which are added to mListOfZones and passed to configure as an array.
                    String[] listOfZones = jsonAdColonyNetwork.getString("zoneIds").split(";");
                    for (int i = 0; i < listOfZones.length; i++) {
                        BBBLogger.log(Log.INFO, LOG_TAG, "zone["+i +"]: " + listOfZones[i]);
                        mListOfZones.add(listOfZones[i]);
                    }
                    // The boolean returned by configure becomes the flag that isConfigured
                    // reports.
                    isAdColonyConfigured = AdColony.configure(BBBAds.getActivity(), mOptions, appID, listOfZones);
                } else {
                    isAdColonyConfigured = false;
                }
                BBBLogger.log(Log.INFO, LOG_TAG, "isAdColonyConfigured: " + isAdColonyConfigured);
            } catch(Exception e) {
                BBBLogger.log(1, LOG_TAG, "Error configuring AdColony with Exception: " + e.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        BBBLogger.log(Log.INFO, LOG_TAG, "onDestroy");
        isAdColonyConfigured = false;
        wasConfigCalled = false;
        // Dropping the options means onCreate and the setters build fresh ones afterwards, so
        // consent, user ID and age set earlier are not carried over.
        mOptions = null;
    }

    @Override
    public void grantDataConsent() {
        BBBLogger.log(Log.INFO, LOG_TAG, "grantDataConsent");
        if (mOptions == null) {
            mOptions = new AdColonyAppOptions();
        }
        //1 grants, 0 revokes
        mOptions.setGDPRConsentString("1");
        mOptions.setGDPRRequired(true);
        AdColony.setAppOptions(mOptions);
    }

    @Override
    public void revokeDataConsent() {
        BBBLogger.log(Log.INFO, LOG_TAG, "revokeDataConsent");
        if (mOptions == null) {
            mOptions = new AdColonyAppOptions();
        }
        //1 grants, 0 revokes
        mOptions.setGDPRConsentString("0");
        mOptions.setGDPRRequired(true);
        AdColony.setAppOptions(mOptions);
    }

    @Override
    public void setUserId(String userId) {
        BBBLogger.log(Log.INFO, LOG_TAG, "setUserId: " + userId);
        if (mOptions == null) {
            mOptions = new AdColonyAppOptions();
        }
        mOptions.setUserID(userId);
        AdColony.setAppOptions(mOptions);
    }

    @Override
    public void setUserAge(int age) {
        BBBLogger.log(Log.INFO, LOG_TAG, "setUserAge: " + age);

        if (mOptions == null) {
            mOptions = new AdColonyAppOptions();
        }

        // Existing metadata is reused so that fields set on it earlier are kept and only the age
        // changes.
        AdColonyUserMetadata userMetadata = mOptions.getUserMetadata();
        if (userMetadata == null) {
            userMetadata = new AdColonyUserMetadata();
        }

        if (BBBMediator.isChildDirected()) {
            // Child-directed users are always reported as 12.
            userMetadata.setUserAge(12);
        } else {
            userMetadata.setUserAge(age);
        }

        mOptions.setUserMetadata(userMetadata);
        AdColony.setAppOptions(mOptions);
    }
}
