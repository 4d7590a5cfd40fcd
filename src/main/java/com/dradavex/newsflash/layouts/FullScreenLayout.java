/*
 * Shows one native ad in a full-screen layout. Resource ids are looked up by a name prefix chosen
 * per game, the view is prepared on the UI thread, and the close button, main image, backdrop and
 * action button are filled from the ad and its JSON extra data. A missing ad or an unexpected
 * exception is reported to the delegate with onShowFailed, while a close button or main image that
 * fails to load tears the view down. Every id is derived from layoutName, so setLayoutName has to
 * have run before show.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation for the fullscreenview layout.
 */

public class FullScreenLayout extends NewsFlashLayout {

    /**
     * Resource id of the optional arrow view beside the action button. getIdentifier gives 0 when
     * the layout has no such id, and the arrow is made visible only when this id is non-zero.
     */
    private int actionArrow;

    /**
     * Constructor Note: activity has to implement the layout xml file
     *
     * @param activity   activity this layout is used in
     * @param placementName name of the placement whose ads are shown
     * @param delegate   reference to delegate of NewsFlashManager, used for callbacks
     * @param isBaseView If it is part of the AdItem Button view
     */
    public FullScreenLayout(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isBaseView) {
        super(activity, placementName, delegate, isBaseView);
        setLogTag("FullScreenLayout");
    }

    // Layout name is dependent on the game name.
    @Override
    public void setLayoutName() {

        // The game name picks the prefix: "concert_kings" gives "concertkings", so show looks up
        // "concertkings_native". Any other game uses "fullscreenview".
        String gameName = NewsFlash.getInstance().getGameName();
        String fullScreenLayout;

        switch (gameName) {
            case "concert_kings":
                fullScreenLayout = "concertkings";
                break;
            default:
                fullScreenLayout = "fullscreenview";
                break;
        }
        this.layoutName = fullScreenLayout;

    }

    @Override
    public void show(final NativeAd nativeAd, final Map<String, String> customizationParams) {
        NewsFlash.log(3, LOG_TAG, "show");
        // Stops without touching the UI when checkForDefaultShowErrors returns true.
        if (checkForDefaultShowErrors() == true) {
            return;
        }

        if (nativeAd == null) {
            // A null ad is reported at once, on the calling thread, as NETWORK_SHOW_FAILED with a
            // reason object.
            JSONObject adShowFailedObject = new JSONObject();

            try {
                adShowFailedObject.put("reason", "showNativeAd Call No Native Ads Found");
            } catch (JSONException exc) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", adShowFailedObject);
            return;
        }

        // All view work runs later on the UI thread, so show returns before the ad is on screen,
        // and any failure inside is reported only through the delegate.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    currentAd = nativeAd;

                    // Ids are resolved from the prefix at show time, for example "fullscreenview"
                    // plus "_closeBtn"; a name the app does not define yields 0.
                    layout = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "layout", activity.getApplicationContext().getPackageName());
                    layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "id", activity.getApplicationContext().getPackageName());
                    closeButton = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                    mainImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                    actionBtn1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
                    background = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_backdrop", "id", activity.getApplicationContext().getPackageName());
                    actionArrow = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionArrow", "id", activity.getApplicationContext().getPackageName());

                    // When preparation fails the runnable simply returns, and no onShowFailed is
                    // sent from here.
                    if (!prepareView()) {
                        return;
                    }

                    // Load Close Button
                    JSONObject extraData = null;
                    // Stays null when the extra data has no close_button entry or cannot be
                    // parsed, and is then passed to setCloseButtonImg unchanged.
                    String resolvedCloseButtonAssetPath = null;

                    try {
                        // If the extra data is not valid JSON, extraData stays null and the
                        // backdrop and action_buttons steps below are skipped. An error after
                        // parsing keeps the parsed object.
                        extraData = new JSONObject(nativeAd.getExtraData());
                        if (extraData.has("close_button")) {

                            JSONObject closeButtonObj = extraData.getJSONObject("close_button");
                            resolvedCloseButtonAssetPath = DisplayManager.getInstance().retriveAssetPath(
                                    closeButtonObj, "asset_checksum",
                                    "asset_url");

                            // Activate close button delay specified by the server, if available
                            if (closeButtonObj != null && closeButtonObj.has("close_delay")) {
                                // The server delay is read as a long and handed to the base class
                                // together with the close button id.
                                delayCloseButtonActivation(closeButton, closeButtonObj.getLong("close_delay"));
                            }
                        }
                    } catch (JSONException ex) { /* not critical */ }

                    // Without a close button or a main image the ad is not shown: the view is
                    // destroyed and no impression is reported.
                    if (!setCloseButtonImg(closeButton, resolvedCloseButtonAssetPath)) {
                        destroyView();
                        return;
                    }

                    // Load main Image Background.
                    if (!setImageBackground(mainImg, nativeAd.getMainImgUri(), true)) {
                        destroyView();
                        return;
                    }

                    // Reached only after both images were set, so an impression is counted only
                    // for an ad that could be displayed.
                    reportImpression();

                    // Set specific backdrop background plus styling
                    if (extraData != null && extraData.has("backdrop")) {
                        // Color and alpha are applied independently of each other; a JSON error
                        // here is logged and the show goes on.
                        try {
                            JSONObject backdrop = extraData.getJSONObject("backdrop");
                            if (backdrop != null) {
                                if (backdrop.has("color")) {
                                    final String backgroundColor = backdrop.getString("color");
                                    setBackgroundColor(background, backgroundColor);
                                }
                                if (backdrop.has("alpha")) {
                                    double alpha = backdrop.getDouble("alpha");
                                    setAlpha(background, (float) alpha);
                                }
                            }
                        } catch (JSONException ex) {
                            NewsFlash.log(2, LOG_TAG, "Exception caught when customizing ad backdrop: " + ex.getMessage());
                        }
                    }

                    // Set Close Button Listener
                    setCloseButtonClick(closeButton, layoutID, isBaseView);

                    // The arrow starts hidden and is shown only if the first action button asks
                    // for one. If the advertiser data has no click_url and the extra data has no
                    // action_buttons, the action button keeps its layout visibility but is made
                    // unclickable.
                    setViewVisibility(actionArrow, View.INVISIBLE);

                    // Set Action Button
                    if (!nativeAd.getAdvertiserData().containsKey("click_url") && (extraData == null || !extraData.has("action_buttons"))) {
                        Button actionView = (Button) activity.findViewById(actionBtn1);
                        actionView.setClickable(false);
                    } else {
                        setViewVisibility(actionBtn1, View.VISIBLE);
                        // A top-level click_url wires the button. The first action button's
                        // click_url is used only when that is missing, through the same call with
                        // the same arguments.
                        if (nativeAd.getAdvertiserData().containsKey("click_url")) {
                            boolean addBackAction = true;
                            setActionNativeAdClick(actionBtn1, layoutID, addBackAction, 0);
                        }

                        if (extraData != null && extraData.has("action_buttons")) {
                            try {

                                JSONArray actionButtons = extraData.getJSONArray("action_buttons");
                                // Only the first entry of action_buttons is read; any further
                                // entries are ignored.
                                if (actionButtons != null && actionButtons.length() > 0 && actionButtons.get(0) != null) {

                                    JSONObject actionButton = actionButtons.getJSONObject(0);
                                    // Action Button Callback
                                    if (actionButton != null && !nativeAd.getAdvertiserData().containsKey("click_url") && actionButton.has("click_url")) {
                                        boolean addBackAction = true;
                                        setActionNativeAdClick(actionBtn1, layoutID, addBackAction, 0);
                                    }

                                    if (actionButton != null && actionButton.has("action_arrow") && actionArrow != 0) {
                                        setViewVisibility(actionArrow, View.VISIBLE);
                                    }

                                    setUpActionArrow(actionArrow, actionButton.getJSONObject("action_arrow"), "asset_url", "asset_checksum");
                                }

                            } catch (JSONException ex) {
                                NewsFlash.log(2, LOG_TAG, "Exception caught when setting up action arrow: " + ex.getMessage());
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any other exception during setup is logged, reported as NETWORK_EXCEPTION
                    // with its message as the reason, and the view is closed.
                    NewsFlash.log(3, LOG_TAG, "Uncaught error: " + e.getMessage());
                    JSONObject adShowFailedObject = new JSONObject();

                    try {
                        adShowFailedObject.put("reason", e.getMessage());
                    } catch (JSONException exc) {
                        NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason");
                    }
                    delegate.onShowFailed("NETWORK_EXCEPTION", adShowFailedObject);

                    closeView(true);
                }

            }

        });

    }


}
