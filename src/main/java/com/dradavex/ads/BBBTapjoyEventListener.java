/*
 * Handles app lifecycle and user-setting events for Tapjoy. onCreate connects once, using the
 * sdkKey from the Tapjoy entry of the mediator's network string. onStart and onStop pass the
 * current activity to Tapjoy. Consent, user id and the child-directed flag are forwarded to the
 * Tapjoy SDK. At logger level 5 or above, Tapjoy debug output is turned on.
 */
package com.dradavex.ads;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONObject;

public class BBBTapjoyEventListener extends BBBEventListener
{
    private static final String LOG_TAG = "BBBTapjoyEventListener";

    public BBBTapjoyEventListener() {
        BBBLogger.log(4, LOG_TAG, "()");
        if (BBBLogger.getLevel() >= 5) {
            Tapjoy.setDebugEnabled(true);
        }
    }

    @Override
    public String getClassName() {
        return BBBTapjoyEventListener.class.getSimpleName();
    }

    // ----------------------------------------------
    // Actions
    // ----------------------------------------------
    @Override
    public void onCreate() {
        BBBLogger.log(4, LOG_TAG, "onCreate");
        // Connects only when not yet connected, so repeated onCreate calls do not reconnect.
        if (!Tapjoy.isConnected()) {
            try {
                // A missing Tapjoy entry or a missing sdkKey throws, and the catch below logs it
                // without attempting to connect.
                JSONObject networkJSON = BBBNetwork.getJSONNetwork("Tapjoy", BBBMediator.getNetworkString());
                String sdkKey = networkJSON.getString("sdkKey");

                Hashtable<String, Object> connectFlags = new Hashtable<>();
                if (BBBLogger.getLevel() >= 5) {
                    connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                    Tapjoy.setDebugEnabled(true);
                }

                // On the "amazon" platform, a connect flag turns off Tapjoy's advertising id
                // check.
                if(BBBMediator.platformName.equals("amazon")) {
                    BBBLogger.log(3, LOG_TAG, "DISABLE_ADVERTISING_ID_CHECK");
                    connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
                }

                Tapjoy.connect(
                        BBBAds.getContext(),
                        sdkKey,
                        connectFlags,
                        new TJConnectListener() {@Override
                        public void onConnectSuccess() {
                            BBBLogger.log(3, LOG_TAG, "onConnectSuccess ");

                            // The mediator's user id is applied only after the connection succeeds
                            // and only when it is not null; setUserId below forwards later changes
                            // directly.
                            String userId = BBBMediator.getUserId();
                            if(userId != null) {
                                BBBLogger.log(3, LOG_TAG, "Setting userId: " + userId);
                                Tapjoy.setUserID(userId);
                            }

                        }
                            @Override
                            public void onConnectFailure() {
                                BBBLogger.log(2, LOG_TAG, "onConnectFailure ");
                            }
                        });
            } catch (Exception e) {
                BBBLogger.log(1, LOG_TAG, "onCreate failed:" + e);
            }
        }
        else {
            BBBLogger.log(3, LOG_TAG, "isConnected");
        }
    }

    @Override
    public void onStart() {
        BBBLogger.log(4, LOG_TAG, "onStart");
        Tapjoy.onActivityStart(BBBAds.getActivity());
    }

    @Override
    public void onStop() {
        BBBLogger.log(4, LOG_TAG, "onStop");
        Tapjoy.onActivityStop(BBBAds.getActivity());
    }

    @Override
    public void grantDataConsent() {
        BBBLogger.log(4, LOG_TAG, "grantDataConsent");
        // Consent is passed as "1" when granted and "0" when revoked.
        Tapjoy.setUserConsent("1");
    }

    @Override
    public void revokeDataConsent() {
        BBBLogger.log(4, LOG_TAG, "revokeDataConsent");
        Tapjoy.setUserConsent("0");
    }

    @Override
    public void setUserId(String userId) {
        BBBLogger.log(4, LOG_TAG, "setUserId: " + userId);
        Tapjoy.setUserID(userId);
    }

    @Override
    public void setUserAge(int userAge) {
        BBBLogger.log(4, LOG_TAG, "setUserAge: " + userAge);
        // The age value itself is not sent; Tapjoy gets the mediator's child-directed flag
        // instead.
        Tapjoy.belowConsentAge(BBBMediator.isChildDirected());
    }
}
