package com.dradavex.ads;

/**
 * Base of everything BBBEventBroadcaster hands lifecycle, consent and user events to. Each event
 * does nothing here; subclasses override the ones they need.
 */
public class BBBEventListener {

    public BBBEventListener() {}

    public String getClassName() { return BBBEventListener.class.getSimpleName(); }

    public void onCreate() {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}

    public void grantDataConsent() {}
    public void revokeDataConsent() {}
    public void setUserId(String userId) {}
    public void setUserAge(int age) {}
}
