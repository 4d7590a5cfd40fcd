/*
 * Implements a network that never has an ad. It registers itself and an IronSource event listener,
 * reports not loaded, and answers each load and each show with an immediate failure to
 * BBBMediator.
 */
package com.dradavex.ads;

public class BBBSupersonic extends BBBNetwork
{
    private static final String LOG_TAG = "BBBSupersonic";

    @Override
    public String getClassName() {
        return BBBSupersonic.class.getSimpleName();
    }
    
    @Override
    public void registerEventListener() {
        BBBEventBroadcaster.getInstance().addEventListener(this);
        BBBEventBroadcaster.getInstance().addEventListener(new BBBIronSourceEventListener());
    }

    @Override
    public void initReal(String appId) {
        BBBLogger.log(3, LOG_TAG, "[STUB CLASS] init");
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void load(String placement) {
        BBBLogger.log(3, LOG_TAG, "[STUB CLASS] load (and fail)");
        // Records the call time in latencyTime before reporting the failure, as the Tapjoy network
        // does before its own outcomes.
        latencyTime = System.currentTimeMillis();

        BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
    }

    @Override
    public void show(String placement) {
        BBBLogger.log(3, LOG_TAG, "[STUB CLASS] show (and fail)");
        latencyTime = System.currentTimeMillis();

        BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
    }
}
