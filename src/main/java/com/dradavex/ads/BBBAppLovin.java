/*
 * Adapts the AppLovin SDK to the mediator's network contract: it loads and shows interstitial and
 * rewarded ads and turns SDK callbacks into BBBMediator load, show, dismiss, click and reward
 * reports. The interstitial dialog, the rewarded interstitial, the cached ad and the showing flag
 * are static, so every instance shares one set of SDK objects, while each instance tracks the
 * video progress of its own show. initReal must run before load or show, since it creates the
 * shared objects they use. Because the dialog is shared, load and show point its listeners at the
 * calling instance, and each show ends in adHidden, which decides between dismissal and failure.
 */
package com.dradavex.ads;

import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

public class BBBAppLovin extends BBBNetwork implements AppLovinAdLoadListener,
        AppLovinAdDisplayListener,
        AppLovinAdVideoPlaybackListener,
        AppLovinAdClickListener,
        AppLovinAdRewardListener {

    /**
     * Static and shared by all instances: the SDK objects created lazily in initReal and replaced
     * in onCreate, the ad last received from a load, and whether an ad is on screen, set in
     * adDisplayed and cleared in adHidden.
     */
    private static AppLovinIncentivizedInterstitial incentivizedInterstitial = null;
    private static AppLovinInterstitialAdDialog interstitialAdDialog = null;
    private static AppLovinAd interstitialAd = null;
    private static boolean isAdShowing = false;
    private static final String LOG_TAG = BBBAppLovin.class.getSimpleName();

    /**
     * Per instance: isVideo becomes true when playback begins, and isVideoCompleted copies the
     * fully-watched flag when it ends. adHidden reads both, and show and adHidden reset them.
     */
    private boolean isVideoCompleted = false;
    private boolean isVideo = false;

    /**
     * Logs the event with the ad's type, zone, video flag and id, or only the event name when the
     * SDK passes no ad.
     */
    public void printAdLog(String event, AppLovinAd appLovinAd)
    {
        if (appLovinAd != null)
        {
            String msg = event + " type=" + appLovinAd.getType().toString() +
                    " zoneId=" + appLovinAd.getZoneId() +
                    " isVideoAd=" + appLovinAd.isVideoAd() +
                    " id=" + appLovinAd.getAdIdNumber();
            BBBLogger.log(Log.INFO, LOG_TAG, msg);
        }
        else
        {
            BBBLogger.log(Log.INFO, LOG_TAG, event);
        }
    }

    @Override
    public void initReal(String params) {
        BBBLogger.log(Log.VERBOSE, LOG_TAG, "init");
        isVideoCompleted = false;
        isVideo = false;

        // An instance without a placement id falls back to its placement name, which then serves
        // as the id passed to show.
        if (BBBAppLovin.this.placement_id == null || BBBAppLovin.this.placement_id.isEmpty()) {
            BBBLogger.log(Log.VERBOSE, LOG_TAG, "placement id is not set, using placement name");
            BBBAppLovin.this.placement_id = BBBAppLovin.this.placement;
        }

        // Created only when absent, so later instances reuse the objects the first one made.
        // onCreate is what replaces them.
        if (incentivizedInterstitial == null)
        {
            incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(BBBAds.getActivity());
        }

        if (interstitialAdDialog == null)
        {
            interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(BBBAds.getContext()), BBBAds.getActivity());
        }

    }

    @Override
    public boolean isLoaded() {
        // Rewarded instances ask only the rewarded interstitial. Other types count as loaded when
        // the dialog has an ad ready or adReceived has cached an ad.
        if (type == AdType.REWARD) {
            return incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay();
        }
        return (interstitialAdDialog != null && interstitialAdDialog.isAdReadyToDisplay()) || interstitialAd != null;
    }

    @Override
    public void load(String params) {
        latencyTime = System.currentTimeMillis();

        // A missing placement id fails at once with NETWORK_MISSING_DATA, and nothing is
        // requested. This calls isEmpty directly, so it relies on initReal having left
        // placement_id non-null.
        if( placement_id.isEmpty() ) {
            BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            networkEvent.addData("reason", "missing placement id");
            BBBMediator.loadFailed(this, networkEvent);
            return ;
        }

        // The dialog is shared, so listeners are reattached on every load and show. This routes
        // callbacks to this instance rather than to whichever instance used the dialog last. While
        // an ad is on screen a load leaves them with the instance that showed it.
        if (!isAdShowing) {
            interstitialAdDialog.setAdLoadListener(BBBAppLovin.this);
            interstitialAdDialog.setAdDisplayListener(BBBAppLovin.this);
            interstitialAdDialog.setAdVideoPlaybackListener(BBBAppLovin.this);
            interstitialAdDialog.setAdClickListener(BBBAppLovin.this);
        }

        switch (type)
        {
            case INTERSTITIAL:

                // A ready dialog reports success at once. Otherwise the ad service loads an
                // interstitial and answers through adReceived or failedToReceiveAd on this
                // instance.
                if (interstitialAdDialog.isAdReadyToDisplay())
                {
                    BBBMediator.loadSucceeded(this);
                }
                else
                {
                    AppLovinSdk sdk = AppLovinSdk.getInstance(BBBAds.getContext());
                    sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, BBBAppLovin.this);
                }

                break;

            case REWARD:
                // Preload also answers through adReceived or failedToReceiveAd, with this instance
                // as the load listener.
                incentivizedInterstitial.preload(BBBAppLovin.this);
                break;

            case NATIVE: // not handling native at this point
            default:
                BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
                break;
        }
    }

    @Override
    public void show(String showParams) {
        latencyTime = System.currentTimeMillis();

        if( placement_id == null || placement_id.isEmpty()){
            BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            networkEvent.addData("reason", "missing placement id" );
            BBBMediator.showFailed(this, networkEvent);
            return;
        }

        // Listeners are reattached here even while another ad is showing, so this show's callbacks
        // reach this instance.
        interstitialAdDialog.setAdLoadListener(BBBAppLovin.this);
        interstitialAdDialog.setAdDisplayListener(BBBAppLovin.this);
        interstitialAdDialog.setAdVideoPlaybackListener(BBBAppLovin.this);
        interstitialAdDialog.setAdClickListener(BBBAppLovin.this);

        // Cleared before showing, so adHidden judges this show only by the callbacks it produces.
        isVideo = false;
        isVideoCompleted = false;

        // When the network's params hold a placement_id key, each show call below passes
        // placement_id to the SDK; otherwise the overload without a placement is used.
        boolean hasPlacementId = params.containsKey("placement_id");

        if (type == BBBNetwork.AdType.INTERSTITIAL) {
            // Prefers the dialog's own ready ad, then the ad cached by adReceived. With neither,
            // it reports NETWORK_SHOW_FAILED right away.
            if (interstitialAdDialog.isAdReadyToDisplay()) {
                if (hasPlacementId) {
                    interstitialAdDialog.show(placement_id);
                }
                else
                {
                    interstitialAdDialog.show();
                }
            }
            else if (interstitialAd != null)
            {
                printAdLog("showAndRender", interstitialAd);
                if (hasPlacementId) {
                    interstitialAdDialog.showAndRender(interstitialAd, placement_id);
                } else {
                    interstitialAdDialog.showAndRender(interstitialAd);
                }
            }
            else {
                BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed");
                BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
                BBBMediator.showFailed(this, networkEvent);
            }
        }
        else if (type == BBBNetwork.AdType.REWARD)
        {
            if (incentivizedInterstitial.isAdReadyToDisplay())
            {
                if (hasPlacementId)
                {
                    // This instance serves as the reward, video playback, display and click
                    // listener, so playback, reward and hide callbacks all land here.
                    incentivizedInterstitial.show(BBBAds.getActivity(), placement_id, BBBAppLovin.this, BBBAppLovin.this, BBBAppLovin.this, BBBAppLovin.this);
                }
                else
                {
                    incentivizedInterstitial.show(BBBAds.getActivity(), BBBAppLovin.this, BBBAppLovin.this, BBBAppLovin.this, BBBAppLovin.this);
                }
            }
            else
            {
                BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed");
                BBBNetworkEvent bbbNetworkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
                BBBMediator.showFailed(this, bbbNetworkEvent);
            }
        }
        else if (type == BBBNetwork.AdType.NATIVE)
        {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed not handling native show yet");
            BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
            BBBMediator.showFailed(this, networkEvent);
        }
        else
        {
            // Unknown Ad type
            BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed");
            BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE);
            BBBMediator.showFailed(this, networkEvent);
        }

    }

    @Override
    public String getClassName() {
        return BBBAppLovin.class.getSimpleName();
    }


    @Override
    public void registerEventListener(){
        // Registers this network and a new BBBAppLovinEventListener, which carries consent, user
        // id and age settings to the SDK, with the event broadcaster.
        BBBEventBroadcaster.getInstance().addEventListener(this);
        BBBEventBroadcaster.getInstance().addEventListener(new BBBAppLovinEventListener());
    }


    @Override
    public void onCreate() {
        // Replaces the shared SDK objects with ones made against the current activity and drops
        // the cached ad. Networks built before this call keep working with the new objects.
        BBBLogger.log(Log.VERBOSE, LOG_TAG, "onCreate");

        BBBAppLovin.this.interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(BBBAds.getContext()), BBBAds.getActivity());
        BBBAppLovin.this.incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(BBBAds.getActivity());
        BBBAppLovin.this.interstitialAd = null;
    }

    //
    // Callbacks for AppLovinAdLoadListener:
    //

    @Override
    public void adReceived( AppLovinAd appLovinAd )
    {
        // Caches the ad so that isLoaded counts it and show can render it. This callback serves
        // interstitial loads and rewarded preloads alike.
        printAdLog("adReceived", appLovinAd);
        interstitialAd = appLovinAd;
        BBBMediator.loadSucceeded(this);
    }

    @Override
    public void failedToReceiveAd( int errorCode )
    {
        // The SDK error code is kept in the event data under errorCode.
        BBBLogger.log(Log.DEBUG, LOG_TAG, "failedToReceiveAd: " + errorCode);
        BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
        networkEvent.addData("errorCode", errorCode);
        BBBMediator.loadFailed(this, networkEvent);
    }

    //
    // Callbacks for AppLovinAdDisplayListener:
    //

    @Override
    public void adHidden( AppLovinAd appLovinAd )
    {
        // Decides the outcome of the show. A video watched to the end is dismissed with
        // NETWORK_VIEW_COMPLETE, an unfinished video is reported through showFailed with
        // NETWORK_VIEW_INCOMPLETE, and a non-video ad is dismissed with no event. For example,
        // videoPlaybackBegan, then videoPlaybackEnded with fullyWatched false, then adHidden gives
        // showFailed.
        printAdLog("adHidden", appLovinAd);
        if (isVideo) {
            if (isVideoCompleted) {
                BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE);
                BBBMediator.dismissed(this, networkEvent);
            }
            else
            {
                BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE);
                BBBMediator.showFailed(this, networkEvent);
            }
        }
        else {
             BBBMediator.dismissed(this, null);
        }
        // Resetting isAdShowing lets the next load reattach the dialog's listeners.
        isVideo = false;
        isVideoCompleted = false;
        isAdShowing = false;
    }

    @Override
    public void adDisplayed( AppLovinAd appLovinAd )
    {
        printAdLog("adDisplayed", appLovinAd);
        // While this flag is set, a load made during the show leaves the dialog's listeners with
        // this instance.
        isAdShowing = true;
        // The cached ad is used up once shown, so isLoaded no longer counts it.
        interstitialAd = null;
        BBBMediator.showSucceeded(this);
    }

    //
    // Callbacks for AppLovinAdVideoPlaybackListener:
    //

    @Override
    public void videoPlaybackBegan( AppLovinAd appLovinAd )
    {
        printAdLog("videoPlaybackBegan", appLovinAd);
        isVideoCompleted = false;
        isVideo = true;
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched )
    {
        printAdLog("videoPlaybackEnded", appLovinAd);
        // Only full completion sets the flag; a partial view leaves it false.
        isVideoCompleted = fullyWatched;
    }

    //
    // Callbacks for AppLovinAdClickListener:
    //

    @Override
    public void adClicked( AppLovinAd appLovinAd )
    {
        printAdLog("adClicked", appLovinAd);
        BBBMediator.adClicked(this, "");
    }

    //
    // Callbacks for AppLovinAdRewardListener:
    //

    @Override
    public void userRewardVerified( final AppLovinAd ad, final Map response )
    {
        printAdLog("userRewardVerified", ad);
        // Reports a reward for the placement name with an empty network name and amount 0,
        // whatever the verification response holds.
        BBBMediator.adRewarded(placement,"", 0);
    }

    @Override
    public void userOverQuota( final AppLovinAd ad, final Map response )
    {
        // Over-quota, rejection and validation-failure callbacks are only logged and report
        // nothing to the mediator.
        printAdLog("userOverQuota", ad);
    }

    @Override
    public void userRewardRejected( final AppLovinAd ad, final Map response )
    {
        printAdLog("userRewardRejected", ad);
    }

    @Override
    public void validationRequestFailed( final AppLovinAd ad, final int responseCode )
    {
        printAdLog("validationRequestFailed", ad);
    }

    @Override
    public void userDeclinedToViewAd( final AppLovinAd ad )
    {
        printAdLog("userDeclinedToViewAd", ad);
        // A declined view counts as a failed show with NETWORK_VIEW_INCOMPLETE.
        BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
    }


};
