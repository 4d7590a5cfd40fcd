/*
 * Connects BBBMediator's load and show requests to a single Tapjoy placement and reports the
 * outcomes back through the Tapjoy listener callbacks. Whichever of load or show runs first
 * creates the placement and requests content. autoShowPlacement records which one did it, so the
 * callbacks report a load result or show the content. tapjoyPlacement is set to null after a
 * failure or a dismissal, so the next call starts a new request. Video start and completion flags
 * decide at dismissal whether the view counts as complete.
 */
package com.dradavex.ads;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

public class BBBTapjoy extends BBBNetwork implements TJPlacementListener, TJPlacementVideoListener
{
    private static final String LOG_TAG = "BBBTapjoy";

    /**
     * Ignored with a warning while Tapjoy is not connected.
     */
    public static void completeAction(String action_id) {
        if (!Tapjoy.isConnected()) {
            BBBLogger.log(2, LOG_TAG, "Warning: Tapjoy not ready");
            return;
        }
        Tapjoy.actionComplete(action_id);
    }

    // ----------------------------------------------
    // class
    // ----------------------------------------------

    private TJPlacement tapjoyPlacement = null;
    /**
     * Set by onVideoStart and onVideoComplete; reset by show and by onContentDismiss and read only
     * in onContentDismiss.
     */
    private boolean     isVideoCompleted = false;
    private boolean     isVideo = false;

    @Override
    public String getClassName() {
        return BBBTapjoy.class.getSimpleName();
    }

    @Override
    public void registerEventListener() {
        BBBEventBroadcaster.getInstance().addEventListener(this);
        BBBEventBroadcaster.getInstance().addEventListener(new BBBTapjoyEventListener());
    }

    // ----------------------------------------------
    // Actions
    // ----------------------------------------------

    @Override
    public void initReal(String appId) {
        BBBLogger.log(3, LOG_TAG, "initReal ");

        // Falls back to the inherited placement name when no placement id is configured.
        if (placement_id == null || placement_id.equals("")) {
            BBBLogger.log(4, LOG_TAG, "placement id is not set, using placement name instead");
            placement_id = placement;
        }
    }

    @Override
    public boolean isLoaded() {
        return tapjoyPlacement != null && tapjoyPlacement.isContentReady();
    }

    @Override
    public void load(String customData) {
        BBBLogger.log(3, LOG_TAG, "load");
        latencyTime = System.currentTimeMillis();

        if (! Tapjoy.isConnected()) {
            BBBLogger.log(2, LOG_TAG, "Warning: Tapjoy not ready");
            BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
            return;
        }

        // An empty id fails the load and adds a reason to the error data.
        if (placement_id.isEmpty()) {
            BBBNetworkEvent error = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            error.addData("reason", "missing placement id");
            BBBMediator.loadFailed(this, error);
            return;
        }
        
        // The first load creates the placement and requests content. The result arrives later
        // through onRequestSuccess, onRequestFailure or onContentReady.
        if (tapjoyPlacement == null) {
            BBBLogger.log(3, LOG_TAG, "load placement " + placement_id);
            tapjoyPlacement = Tapjoy.getPlacement(placement_id, this);
            tapjoyPlacement.setVideoListener(this);
            autoShowPlacement = false;
            tapjoyPlacement.requestContent();
        }
        else {
            // currently loading
            BBBLogger.log(3, LOG_TAG, "currently loading " + tapjoyPlacement.getName());
            // A repeated load reports the current state at once. If content is not ready, the load
            // fails and the placement is dropped, so the next load requests again.
            if (tapjoyPlacement.isContentReady()) {
                BBBMediator.loadSucceeded(this);
            }
            else {
                BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
                tapjoyPlacement = null;
            }
        }
    }

    /**
     * True when show created the placement and false when load did. The request callbacks and
     * onContentReady read it to decide whether to report a load result or to show the content.
     */
    private boolean autoShowPlacement;

    @Override
    public void show(String customData) {
        latencyTime = System.currentTimeMillis();

        // Cleared so that flags from an earlier ad cannot affect how this show's dismissal is
        // reported.
        isVideoCompleted = false;
        isVideo = false;
        BBBLogger.log(3, LOG_TAG, "show");

        if (! Tapjoy.isConnected()) {
            BBBLogger.log(3, LOG_TAG, "ERROR: Tapjoy not ready");
            BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
            return;
        }

        if (placement_id.isEmpty()) {
            BBBNetworkEvent error = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            error.addData("reason", "missing placement id");
            BBBMediator.showFailed(this, error);
            return;
        }

        // A show without an earlier load requests content, and onContentReady shows it as soon as
        // content is available.
        if (tapjoyPlacement == null) {
            BBBLogger.log(3, LOG_TAG, "load event " + placement_id);
            tapjoyPlacement = Tapjoy.getPlacement(placement_id, this);
            tapjoyPlacement.setVideoListener(this);
            autoShowPlacement = true;
            tapjoyPlacement.requestContent();
        }
        else {
            BBBLogger.log(3, LOG_TAG, "show event " + placement_id);
            // An existing placement is shown only if content is available; otherwise the show
            // fails and the placement is dropped.
            if (tapjoyPlacement.isContentAvailable()) {
                tapjoyPlacement.showContent();
            }
            else {
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
                tapjoyPlacement = null;
            }
        }
    }

    // ----------------------------------------------
    // Listeners
    // ----------------------------------------------
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "onRequestSuccess " + placement.isContentAvailable());

        // A successful request without content counts as a failure of whichever call started it,
        // and the placement is dropped so the next load or show starts a new request. With
        // content, the outcome is reported in onContentReady.
        if (! placement.isContentAvailable()) {
            if (autoShowPlacement) {
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
            }
            else {
                BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
            }
            tapjoyPlacement = null;
        }
    }

    /**
     * Attaches the Tapjoy error code and message and reports the failure to the call that started
     * the request. The placement is then dropped for a fresh request next time.
     */
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        BBBLogger.log(3, LOG_TAG, "onRequestFailure " + error.code + ": " + error.message);

        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
        event.addData("errorCode", error.code);
        event.addData("errorMsg",  error.message);

        if (autoShowPlacement) {
            BBBMediator.showFailed(this, event);
        }
        else {
            BBBMediator.loadFailed(this, event);
        }
        tapjoyPlacement = null;
    }

    /**
     * Without content only a log line is written, and the mediator gets no result from this
     * callback.
     */
    @Override
    public void onContentReady(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "contentIsReady");
        if (! placement.isContentAvailable()) {
            BBBLogger.log(3, LOG_TAG, "No content available.");
        } else if (autoShowPlacement) {
            placement.showContent();
        } else {
            BBBMediator.loadSucceeded(this);
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "onContentShow");

        BBBMediator.showSucceeded(this);
    }

    /**
     * Example: a video starts, so isVideo is true, and the user dismisses it before
     * onVideoComplete, so isVideoCompleted stays false. That reports showFailed with
     * NETWORK_VIEW_INCOMPLETE, after onContentShow had already reported success. Non-video content
     * is reported as dismissed with no event.
     */
    @Override
    public void onContentDismiss(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "onContentDismiss");
        if (isVideo)
        {
            if (isVideoCompleted)
            {
                BBBLogger.log(3, LOG_TAG, "video was fully watched");
                BBBMediator.dismissed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE));
            }
            else
            {
                BBBLogger.log(3, LOG_TAG, "video was prematurely dismissed");
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
            }
        }
        else
        {
            BBBMediator.dismissed(this, null);
        }
        isVideoCompleted = false;
        isVideo = false;
        // Each placement is shown at most once, so dismissal drops it and the next load or show
        // requests new content.
        tapjoyPlacement = null;
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        // Not used
        BBBLogger.log(3, LOG_TAG, "onPurchaseRequest: " + productId);
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        // Not used
        BBBLogger.log(3, LOG_TAG, "onRewardRequest: " + itemId);
    }

    @Override
    public void onClick(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "onClick");
        // Click is reported with an empty string as its second argument.
        BBBMediator.adClicked(this,"");
    }

    @Override
    public void onVideoStart(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "onVideoStart");
        isVideoCompleted = false;
        isVideo = true;
    }

    @Override
    public void onVideoComplete(TJPlacement placement) {
        BBBLogger.log(3, LOG_TAG, "onVideoComplete for " + placement.getName());
        isVideoCompleted = true;
        // The reward is reported with the inherited placement name field, not the Tapjoy placement
        // argument, together with an empty string and 0.
        BBBMediator.adRewarded(this.placement, "", 0);
    }

    @Override
    public void onVideoError(TJPlacement placement, String error) {
        // Only logged; the outcome is still decided by the video flags when the content is
        // dismissed.
        BBBLogger.log(3, LOG_TAG, "onVideoError for " + placement.getName() + ": " + error);
    }
}
