/*
 * Renders a full-screen native ad and, when the ad's extra data turns on a carousel, lets the user
 * page forward and back through nearby ads of the same placement. show runs first. It looks up
 * every view id by name under the layout prefix, sets up the close button, main image and
 * backdrop, works out the carousel window minIndex..maxIndex and the navigation buttons, then
 * hands off to populateView. populateView fills the per-ad views (sticker, title, description,
 * action buttons through setupButton, countdown timer) or a single legacy button, and rewires the
 * prev/next listeners, which call populateView again with the neighbouring ad. The index fields,
 * the carousel flags and the list of seen ad ids are shared by both methods and by
 * getReportParams, which attaches the seen ids to every report.
 */
package com.dradavex.newsflash.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NativeAdPlacement;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends NewsFlashLayout, whose inherited view-id fields (mainImg, actionBtn1, nextBtn and the
 * rest) are filled in show and read by populateView, so show must run before any drawing or
 * navigation.
 */
public class FullScreenCarousel extends NewsFlashLayout {

    /**
     * Native ads of the current placement, taken from NativeAdManager in show only when the
     * carousel may span more than one ad; the prev and next listeners index into it with
     * currentIndex.
     */
    private List<NativeAd> ads;
    /**
     * Position of the ad on screen within ads; -1 until show finds the ad in the placement list,
     * and updated on every populateView call.
     */
    private int currentIndex = -1;
    /**
     * First reachable index, set in show to the index of the ad show was called with, so paging
     * never goes before that ad.
     */
    private int minIndex = -1;
    /**
     * Last reachable index, inclusive; the window holds maxIndex-minIndex+1 ads, e.g. minIndex 1
     * and maxIndex 3 give three pages.
     */
    private int maxIndex = -1;

    /**
     * True only when the carousel options set show_counter and a page counter background could be
     * set up; it gates the "n/m" text written in populateView.
     */
    private boolean showNavigationDisplay = false;
    /**
     * Set true by an active carousel in show and cleared there whenever the window, navigation
     * button or its image cannot be set up; populateView only wires prev/next while it is true.
     */
    private boolean carousel = false;

    /**
     * Unique ids of every ad shown by this layout, in the order first seen and without duplicates;
     * getReportParams sends them, and populateView uses membership to report each impression once.
     */
    private List<Integer> seenAdsIds = new LinkedList<>();

    /**
     * Resource ids of views specific to this layout, looked up by name in show; 0 means the app's
     * resources have no view of that name.
     */
    private int textPanelBackdrop = 0;
    private int legacyActionBtn = 0;
    private int legacyActionArrow = 0;

    /**
     * Passes everything to NewsFlashLayout and only sets the log tag; view ids are not looked up
     * until show.
     */
    public FullScreenCarousel(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isBaseView){
        super(activity, placementName, delegate, isBaseView);

        setLogTag("FullScreenCarousel");
    }

    /**
     * Adds an "ids" array of all ads seen so far to the base report parameters, e.g. after showing
     * ad 7 and paging to ad 9 the array is [7, 9]. A JSON error is only logged, and the params are
     * returned as far as they were built.
     */
    @Override
    protected JSONObject getReportParams(NativeAd nativeAd, String event)
    {
        JSONObject params = super.getReportParams(nativeAd, event);
        try {
            if (seenAdsIds != null) {
                JSONArray idArray = new JSONArray();
                for (Integer id : seenAdsIds) {
                    idArray.put(id.intValue());
                }
                params.put("ids", idArray);
            }
        } catch (JSONException e) {
            NewsFlash.log(2, LOG_TAG, "getReportParams Error - " + e.toString());
        }
        return params;
    }

    /**
     * Makes the view grow to 112.5% and back every 2.5 seconds, starting 2 seconds after the call.
     * One run is 450 ms out and 450 ms back (one REVERSE repeat), so the end listener waits 2500 -
     * 900 = 1600 ms before starting again, keeping a steady 2500 ms cycle. Every Handler created
     * is passed to addAnimation under the view id. Nothing happens if the id has no view in the
     * activity.
     */
    protected void pulseAnimation(final int viewId) {
        final View v = activity.findViewById(viewId);
        if (v != null) {
            final ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1.125f), PropertyValuesHolder.ofFloat("scaleY", 1.125f));
            anim1.setDuration(450);
            anim1.setRepeatCount(1);
            anim1.setRepeatMode(ValueAnimator.REVERSE);
            anim1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Handler timerHandler = new Handler();
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.clearAnimation();
                            // The recheck stops the loop once the view is taken out of the
                            // activity or hidden, for example when an expired timer hides the
                            // action buttons.
                            if (activity.findViewById(viewId) != null && v.getVisibility() == View.VISIBLE) {
                                anim1.start();
                            }
                        }
                    }, 2500 - anim1.getDuration() * 2);
                    addAnimation(viewId, timerHandler);
                }
            });
            // The first pulse waits 2000 ms after setup; later pulses follow the 2500 ms cycle of
            // the end listener.
            Handler timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.clearAnimation();
                    anim1.start();
                }
            }, 2000);
            addAnimation(viewId, timerHandler);
        }
    }

    /**
     * The name is the prefix for every resource lookup in show, e.g. "fullscreencarousel_native"
     * for the layout and "fullscreencarousel_nextBtn" for the next button.
     */
    @Override
    public void setLayoutName() {
        layoutName = "fullscreencarousel";
    }

    /**
     * Fills one action button from its JSON and returns false when the caller should hide it: a
     * null button, a background that fails along with its default, no label that could be set, or
     * no click_url. btn is the container that may pulse, txt the label, icon the icon view, and
     * img the background view that receives the click handler; buttonNum is the button's position
     * in action_buttons. A JSON error anywhere also returns false after logging.
     */
    protected boolean setupButton(final JSONObject button, int buttonNum, int btn, int txt, int icon, int img)
    {
        try {
            if (button == null) {
                return false;
            }
            // An img id of 0 skips the background entirely; otherwise the asset object is
            // required, and getJSONObject throws into the catch below when it is missing.
            if (img > 0) {
                NewsFlash.log(4, LOG_TAG, "setupButton: Setting up button background");
                JSONObject imgJson = button.getJSONObject("asset");
                String imgAssetPath = DisplayManager.getInstance().retriveAssetPath(imgJson, "asset_checksum", "asset_url");
                // The downloaded asset is tried first, then the built-in "action" image; the
                // button is rejected only when both fail, and the tint below applies to whichever
                // image was set.
                if (imgAssetPath == null || setImageBackground(img, imgAssetPath, false) == false) {
                    NewsFlash.log(1, LOG_TAG, "setup button default background img");
                    if (setDefaultImageBackground(img, "action", true) == false) {
                        NewsFlash.log(1, LOG_TAG, "setup default background img was FALSE");
                        return false;
                    }
                }
                if (imgJson.has("asset_color")) {
                    setColorFilter(img, imgJson.getString("asset_color"));
                }
            }
            // Button labels are limited to two lines.
            setMaxTextLines(txt, 2);

            // Records whether any label was applied; a product button gets the first try, and the
            // regular text is used only if that did not set a label.
            boolean setText = false;
            if (button.has("button_type") && button.getString("button_type").equals("product")) {
                NewsFlash.log(4, LOG_TAG, "setupButton: Setting up product button");
                if (button.has("product_info")) {
                    JSONObject prod = button.getJSONObject("product_info");
                    if (prod.has("product_id")) {
                        // For product buttons the label becomes the localized price the delegate
                        // returns for product_id, keeping the styling attributes of the configured
                        // text object.
                        String priceText = delegate.getLocalizedPrice(prod.getString("product_id"));
                        JSONObject textJson = new JSONObject();
                        if (button.has("text")) {
                            // Copied through a string round trip, so writing the price does not
                            // change the ad's own text object.
                            textJson = new JSONObject(button.getJSONObject("text").toString());
                        }

                        // A null price leaves the configured text in place, so the button still
                        // shows its normal label.
                        if (priceText != null) {
                            textJson.put("text", priceText);
                        }
                        setText = setFieldTextWithAttributes(txt, textJson);
                    }
                }
            }

            JSONObject textJson = null;
            if (button.has("text")) {
                textJson = button.getJSONObject("text");
            }

            // Runs for regular buttons and for product buttons whose price label was not set; a
            // text object without a text key leaves setText false and the button is rejected.
            if (setText == false && textJson != null && textJson.has("text")) {
                NewsFlash.log(4, LOG_TAG, "setupButton: Setting up regular button text: " + button.getString("text"));
                setText = setFieldTextWithAttributes(txt, textJson);
            }
            NewsFlash.log(4, LOG_TAG, "setupButton: Text was set? " + setText);
            if (setText == false) {
                return false;
            }


            // setText is true here because of the return above; the icon view is made visible
            // before the asset is tried, then switched to the default or hidden on failure.
            if(setText){
                NewsFlash.log(4, LOG_TAG, "setupButton: Setting up button icon");
                setViewVisibility(icon, View.VISIBLE);
                JSONObject iconJson =  null;
                if (button.has("icon")) {
                    iconJson = button.getJSONObject("icon");
                }
                String iconAssetPath = DisplayManager.getInstance().retriveAssetPath(iconJson, "icon_checksum", "icon_url");
                if (iconAssetPath == null || setImageBackground(icon, iconAssetPath, false) == false) {
                    if (button.has("icon")) {
                        // specified icon could not be loaded, fall back to the default icon
                        setDefaultIcon(icon, "diamond", true);
                    } else {
                        // no icon specified, hide the icon view
                        setViewVisibility(icon, View.GONE);
                    }
                } else {
                    // The tint applies only to a custom icon that loaded, not to the default
                    // diamond.
                    if (iconJson != null && iconJson.has("icon_color")) {
                        setColorFilter(icon, iconJson.getString("icon_color"));
                    }
                }
            }


            // This check comes after the views are filled, so a button without click_url is styled
            // but still reported as failed and hidden by the caller.
            if (button.has("click_url") == false) {
                NewsFlash.log(2, LOG_TAG, "setupButton: No Click URL defined for button index: " + buttonNum);
                return false;
            }
            // The click is registered on the background image view, together with the button's
            // index in action_buttons.
            setActionNativeAdClick(img, layoutID, true, buttonNum);

            // Only the value "pulse" starts an animation, on the whole button container; other
            // values are ignored, and a JSON error here is logged without rejecting the button.
            if (button.has("animate")) {
                try {
                    String animationType = button.getString("animate");
                    if (animationType != null && animationType.equals("pulse")) {
                        pulseAnimation(btn);
                    }
                } catch (JSONException e) {
                    NewsFlash.log(2, LOG_TAG, "Exception caught when setting up button animation: " + button.toString() + " with error: " + e.getMessage());
                }
            }

            if (textJson != null && textJson.has("text_color")) {
                setTextColor(txt, textJson.getString("text_color"));
            }
            // A custom font needs both font_url and font_checksum; with only one of them the label
            // keeps its current font.
            if (textJson != null && textJson.has("font_url") && textJson.has("font_checksum")) {
                setTextFont(txt, textJson, "font_url", "font_checksum");
            }
        } catch (JSONException e) {
            NewsFlash.log(2, LOG_TAG, "Exception caught when setting up button: " + button.toString() + " with error: " + e.getMessage());
            return false;
        }

        return true;
    }


    /**
     * Rejects early if the base checks fail, reports NETWORK_SHOW_FAILED for a null ad, records
     * the ad as seen, then does all view work on the UI thread. The ad is added to seenAdsIds
     * here, before populateView runs, so populateView skips its impression report for this ad and
     * the reportImpression call below covers it instead.
     */
    @Override
    public void show(final NativeAd ad, final Map<String, String> extra){

        NewsFlash.log(3, LOG_TAG, "show");

        // checkForDefaultShowErrors returns true when show must stop, and show then returns
        // without calling the delegate itself.
        if (checkForDefaultShowErrors()) return;

        if(ad == null) {
            JSONObject data = new JSONObject();
            try {
                data.put("reason", "showNativeAd Call No Native Ads Found");
            } catch (JSONException e) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }
            // The message goes to the delegate in the "reason" field; if that field cannot be
            // added, the failure is only logged and the callback still fires.
            delegate.onShowFailed("NETWORK_SHOW_FAILED", data);
            return;
        }
        // Set before the UI work so the timer runnable in populateView can compare ad ids against
        // it.
        currentAd = ad;
        if (seenAdsIds.contains(ad.getUniqueId()) == false) {
            seenAdsIds.add(ad.getUniqueId());
        }
        // All view lookups and changes below run on the UI thread; show itself returns before they
        // finish.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                try {

                    // Each id is looked up as layoutName plus a suffix; getIdentifier returns 0
                    // for a name the app's resources don't contain, and that 0 is what later
                    // helpers receive.
                    layout = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "layout", activity.getApplicationContext().getPackageName());
                    layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "id", activity.getApplicationContext().getPackageName());
                    background = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_backdrop", "id", activity.getApplicationContext().getPackageName());
                    closeButton = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                    mainImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                    textPanel = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_textPanel", "id", activity.getApplicationContext().getPackageName());
                    descriptionText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_description", "id", activity.getApplicationContext().getPackageName());
                    timerText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_timer", "id", activity.getApplicationContext().getPackageName());
                    titleBar = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_titleBar", "id", activity.getApplicationContext().getPackageName());
                    titleImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_titleImg", "id", activity.getApplicationContext().getPackageName());
                    titleText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_title", "id", activity.getApplicationContext().getPackageName());

                    actionBtn1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1", "id", activity.getApplicationContext().getPackageName());
                    actionBtnIcon1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1Icon", "id", activity.getApplicationContext().getPackageName());
                    actionBtnImg1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1Img", "id", activity.getApplicationContext().getPackageName());
                    actionBtnText1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1Text", "id", activity.getApplicationContext().getPackageName());
                    actionBtn2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2", "id", activity.getApplicationContext().getPackageName());
                    actionBtnIcon2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2Icon", "id", activity.getApplicationContext().getPackageName());
                    actionBtnImg2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2Img", "id", activity.getApplicationContext().getPackageName());
                    actionBtnText2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2Text", "id", activity.getApplicationContext().getPackageName());
                    actionBtn3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3", "id", activity.getApplicationContext().getPackageName());
                    actionBtnIcon3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3Icon", "id", activity.getApplicationContext().getPackageName());
                    actionBtnImg3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3Img", "id", activity.getApplicationContext().getPackageName());
                    actionBtnText3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3Text", "id", activity.getApplicationContext().getPackageName());

                    pageCounter = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_pageCounter", "id", activity.getApplicationContext().getPackageName());
                    pageCounterBg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_pageCounterBackground", "id", activity.getApplicationContext().getPackageName());
                    pageCounterText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_pageCounterText", "id", activity.getApplicationContext().getPackageName());
                    nextBtn = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_nextBtn", "id", activity.getApplicationContext().getPackageName());
                    prevBtn = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_prevBtn", "id", activity.getApplicationContext().getPackageName());
                    saleSticker = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_saleSticker", "id", activity.getApplicationContext().getPackageName());
                    saleStickerImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_saleStickerImg", "id", activity.getApplicationContext().getPackageName());
                    saleStickerText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_saleStickerText", "id", activity.getApplicationContext().getPackageName());
                    textPanelBackdrop = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_textPanelBackdrop", "id", activity.getApplicationContext().getPackageName());
                    legacyActionArrow = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_legacyActionArrow", "id", activity.getApplicationContext().getPackageName());
                    legacyActionBtn = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_legacyActionBtn", "id", activity.getApplicationContext().getPackageName());
                    // prepareView runs only after all ids are known; when it returns false, show
                    // stops with no further work.
                    if (!prepareView()) {
                        return;
                    }

                    // Parsed outside the inner try, so malformed extra data reaches the outer
                    // catch and fails the show with NETWORK_EXCEPTION instead of only being
                    // logged.
                    JSONObject extraData = new JSONObject(ad.getExtraData());
                    JSONObject closeBtn;
                    String closeBtnAssetPath = null;
                    try {
                        extraData = new JSONObject(ad.getExtraData());
                        // close_button is optional; without an asset, closeBtnAssetPath stays null
                        // and that null is what setCloseButtonImg receives. close_delay is passed
                        // on as a long.
                        if (extraData.has("close_button")) {
                            closeBtn = extraData.getJSONObject("close_button");
                            if (closeBtn != null) {
                                if (closeBtn.has("asset")) {
                                    closeBtnAssetPath = DisplayManager.getInstance().retriveAssetPath(closeBtn.getJSONObject("asset"), "asset_checksum", "asset_url");
                                }
                                if ( closeBtn != null && closeBtn.has("close_delay")) {
                                    delayCloseButtonActivation(closeButton, closeBtn.getLong("close_delay"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        NewsFlash.log(2, LOG_TAG, "Exception caught when parsing extra data: " + e.getMessage());
                    }

                    // If the close button image cannot be set, the whole view is destroyed and
                    // show ends.
                    if (setCloseButtonImg(closeButton, closeBtnAssetPath) == false) {
                        destroyView();
                        return;
                    }

                    setCloseButtonClick(closeButton, layoutID, isBaseView);

                    // The main image is set here and again in populateView; a failure at either
                    // point destroys the view, and this one happens before any impression is
                    // reported.
                    if (setImageBackground(mainImg, ad.getMainImgUri(), true) == false) {
                        destroyView();
                        return;
                    }

                    // Reported only after the close button and main image were set, for the ad
                    // passed to show.
                    reportImpression();

                    // Backdrop colour and alpha are each optional; a bad value is logged and that
                    // field is left as the layout defines it.
                    if (extraData.has("backdrop")) {
                        try {
                            JSONObject backdrop = extraData.getJSONObject("backdrop");
                            if (backdrop != null) {
                                if (backdrop.has("color")) {
                                    String color = backdrop.getString("color");
                                    setBackgroundColor(background, color);
                                }
                                if (backdrop.has("alpha")) {
                                    double alpha = backdrop.getDouble("alpha");
                                    setAlpha(background, (float) alpha);
                                }
                            }
                        } catch (JSONException e) {
                            NewsFlash.log(2, LOG_TAG, "Exception caught when customizing ad backdrop: " + e.getMessage());
                        }
                    }

                    // Number of pages requested: 1 means no paging, and -1 means every ad from
                    // this one to the end of the placement list.
                    int maxNumAds = 1;
                    if (extraData.has("carousel")) {
                        NewsFlash.log(4, LOG_TAG, "Ad defines carousel, parsing options");
                        try {
                            JSONObject carouselJson = extraData.getJSONObject("carousel");
                            // carousel turns on only for an explicit active true; max_num_ads and
                            // show_counter are read only inside an active carousel.
                            if (carouselJson != null && carouselJson.has("active") && carouselJson.getBoolean("active") == true) {
                                carousel = true;

                                maxNumAds = 1;
                                if (carouselJson.has("max_num_ads")) {
                                    maxNumAds = carouselJson.getInt("max_num_ads");
                                }

                                if (carouselJson.has("show_counter")) {
                                    showNavigationDisplay = carouselJson.getBoolean("show_counter");
                                }
                            }
                        } catch (JSONException e) {
                            NewsFlash.log(2, LOG_TAG, "Exception caught when parsing carousel options: " + e.getMessage());
                        }
                        // The counter is shown here on a provisional basis; it is hidden again
                        // below if paging or the counter image turns out unusable.
                        if (showNavigationDisplay && extraData.has("navigation_display")) {
                            setViewVisibility(pageCounter, View.VISIBLE);
                        } else {
                            setViewVisibility(pageCounter, View.GONE);
                        }
                    }

                    // minIndex is the current ad's index and maxIndex is capped at the end of the
                    // list. With 5 ads, current index 1 and max_num_ads 3, the remaining count is
                    // 5-1-1 = 3 and 3 is not above 3, so maxIndex = 1+3-1 = 3 (pages 1 to 3). With
                    // max_num_ads 10, or -1 which becomes 5, maxIndex is 4.
                    if (carousel && (maxNumAds > 1 || maxNumAds == -1)) {
                        NewsFlash.log(4, LOG_TAG, "Calculating Carousel indices");
                        NativeAdPlacement adPlacement = NativeAdManager.getInstance().getNativeAdPlacement(ad.getPlacementName());
                        if (adPlacement != null && adPlacement.getNativeAds() != null) {
                            ads = adPlacement.getNativeAds();
                            currentIndex = ads.indexOf(ad);
                            if (maxNumAds == -1) {
                                maxNumAds = ads.size();
                            }
                            minIndex = currentIndex;
                            NewsFlash.log(4, LOG_TAG, "test 1: " + (ads.size()-1-minIndex) + " num ads: " + maxNumAds);
                            if (maxNumAds > ads.size()-1-minIndex) {
                                maxIndex = ads.size()-1;
                            } else {
                                maxIndex = minIndex+maxNumAds-1;
                            }
                        }
                        // An ad missing from the placement list gives indexOf -1, which turns the
                        // carousel off.
                        if (currentIndex < 0) {
                            carousel = false;
                        }
                    }

                    // Paging needs an active carousel, a window of more than one ad, a resolved ad
                    // count (it stays -1 when the placement list could not be read) and a
                    // navigation_button entry; if any of these is missing, paging is off.
                    if (carousel == false || maxIndex == minIndex || maxNumAds==-1 || extraData.has("navigation_button") == false) {
                        carousel = false;
                    } else {
                        NewsFlash.log(4, LOG_TAG, "Putting on navigation buttons");

                        try {
                            JSONObject navButton = extraData.getJSONObject("navigation_button");

                            String navAssetPath = null;
                            if (navButton.has("asset")) {
                                navAssetPath = DisplayManager.getInstance().retriveAssetPath(navButton.getJSONObject("asset"), "asset_checksum", "asset_url");
                            }

                            // Without a navigation asset path paging is off. With one, a failed
                            // load falls back to the built-in "next" image for both buttons, and
                            // only a failed fallback turns paging off.
                            if (navAssetPath == null) {
                                carousel = false;
                            } else {
                                if (setButtonImg(nextBtn, navAssetPath, false) == false || setButtonImg(prevBtn, navAssetPath, false) == false) {
                                    if (setDefaultButtonImg(nextBtn, "next", true) == false || setDefaultButtonImg(prevBtn, "next", true) == false) {
                                        carousel = false;
                                    }
                                }

                                // Both buttons get the same tint because they share one image.
                                JSONObject assetJson = navButton.getJSONObject("asset");
                                if (assetJson.has("asset_color")) {
                                    setColorFilter(nextBtn, assetJson.getString("asset_color"));
                                    setColorFilter(prevBtn, assetJson.getString("asset_color"));
                                }

                                // The page counter needs navigation_display with an asset. The
                                // custom background is tried first, then the built-in
                                // "page_counter" image; if both fail, only the counter is dropped
                                // and paging stays on.
                                if (showNavigationDisplay) {
                                    if (extraData.has("navigation_display")) {
                                        JSONObject navDisplayJson = extraData.getJSONObject("navigation_display");
                                        if (navDisplayJson.has("asset")) {
                                            JSONObject navDisplayImgJson = navDisplayJson.getJSONObject("asset");
                                            JSONObject navDisplayTextJson = null;
                                            if (navDisplayJson.has("text")) {
                                                navDisplayTextJson = navDisplayJson.getJSONObject("text");
                                            }

                                            String navDisplayAssetPath = null;
                                            navDisplayAssetPath = DisplayManager.getInstance().retriveAssetPath(navDisplayImgJson, "asset_checksum", "asset_url");
                                            if (navDisplayAssetPath != null && setImageBackground(pageCounterBg, navDisplayAssetPath, false)) {

                                                if (navDisplayImgJson.has("asset_color")) {
                                                    setColorFilter(pageCounterBg, navDisplayImgJson.getString("asset_color"));
                                                }

                                                if(navDisplayTextJson != null) {
                                                    setMaxTextLines(pageCounterText, 1);
                                                    // A blank placeholder lets the text attributes be
                                                    // applied now; populateView later writes the real
                                                    // "n/m" text.
                                                    if (navDisplayTextJson.has("text") == false) {
                                                        navDisplayTextJson.put("text", " ");
                                                    }
                                                    setFieldTextWithAttributes(pageCounterText, navDisplayTextJson);
                                                }
                                            } else {
                                                if (setDefaultImageBackground(pageCounterBg, "page_counter", false)) {
                                                    if (navDisplayImgJson.has("asset_color")) {
                                                        setColorFilter(pageCounterBg, navDisplayImgJson.getString("asset_color"));
                                                    }

                                                    if (navDisplayTextJson != null) {
                                                        setMaxTextLines(pageCounterText, 1);
                                                        if (navDisplayTextJson.has("text") == false) {
                                                            navDisplayTextJson.put("text", " ");
                                                        }
                                                        setFieldTextWithAttributes(pageCounterText, navDisplayTextJson);
                                                    }
                                                } else {
                                                    showNavigationDisplay = false;
                                                }
                                            }
                                        } else {
                                            showNavigationDisplay = false;
                                        }
                                    } else {
                                        showNavigationDisplay = false;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            NewsFlash.log(2, LOG_TAG, "Exception caught when putting on navigation buttons: " + e.getMessage());
                            carousel = false;
                        }
                    }

                    // With paging off, both navigation buttons and the counter are hidden, and the
                    // counter flag is cleared so it matches what is on screen.
                    if (carousel == false || maxIndex == minIndex) {
                        NewsFlash.log(3, LOG_TAG, "Carousel is off");
                        setViewVisibility(nextBtn, View.GONE);
                        setViewVisibility(prevBtn, View.GONE);
                        setViewVisibility(pageCounter, View.GONE);
                        showNavigationDisplay = false;
                    } else {
                        NewsFlash.log(3, LOG_TAG, "Carousel is on with pageCounter? " + showNavigationDisplay);
                    }

                    // currentIndex matters only for paging, which populateView uses only while
                    // carousel is true.
                    populateView(ad, currentIndex);
                } catch(Exception ex) {
                    NewsFlash.log(3, LOG_TAG, "Uncaught error: " + ex.getMessage());

                    JSONObject data = new JSONObject();
                    try {
                        data.put("reason", ex.getMessage());
                    } catch (JSONException e) {
                        NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason");
                    }
                    delegate.onShowFailed("NETWORK_EXCEPTION", data);
                    closeView(true);
                    return;
                }
            }
        });

    }

    /**
     * Draws one ad into the views prepared by show and rewires navigation; show calls it once, and
     * the prev and next listeners call it again with the neighbouring ad and index. Each call
     * decides the visibility of every element again, so views left over from the previous ad are
     * hidden when the new ad lacks them. Any exception reports NETWORK_EXCEPTION to the delegate
     * and closes the view.
     */
    private void populateView(final NativeAd ad, final int index) {
        try {
            currentAd = ad;
            currentIndex = index;

            // Ads reached by paging are reported here on their first view only; going back to an
            // ad, or to the ad from show, sends no second impression.
            if (seenAdsIds.contains(ad.getUniqueId()) == false) {
                seenAdsIds.add(ad.getUniqueId());
                NewsFlash.getInstance().reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());
            }

            // Passes null to addAnimation for the three action buttons and the legacy arrow before
            // the new ad's buttons are set up, and that setup may start new pulses.
            addAnimation(actionBtn1, null);
            addAnimation(actionBtn2, null);
            addAnimation(actionBtn3, null);
            addAnimation(legacyActionArrow, null);

            // A main image that fails to load destroys the whole view, also when paging to another
            // ad.
            if (setImageBackground(mainImg, ad.getMainImgUri(), true) == false) {
                destroyView();
                return;
            }

            JSONObject extraData = new JSONObject(ad.getExtraData());
            // Only an explicit layout other than "fullscreenview" gets the rich layout; an ad with
            // no layout key falls into the legacy branch below.
            if (extraData.has("layout") && extraData.getString("layout").equals("fullscreenview") == false) {

                NewsFlash.log(3, LOG_TAG, "Populating fullscreencarousel");

                setViewVisibility(legacyActionBtn, View.GONE);
                setViewVisibility(legacyActionArrow, View.GONE);

                // Each optional element follows the same pattern: the flag starts as "key
                // present", the view is shown, any failed part clears the flag, and a cleared flag
                // hides the view. For the sticker, either a failed text or a failed image clears
                // it.
                boolean stickerSet = extraData.has("sale_sticker");
                if (stickerSet) {
                    setViewVisibility(saleSticker, View.VISIBLE);
                    try {
                        JSONObject stickerJson = extraData.getJSONObject("sale_sticker");
                        if(stickerJson.has("text")) {
                            JSONObject textJson = stickerJson.getJSONObject("text");
                            setMaxTextLines(saleStickerText, 2);
                            stickerSet = setFieldTextWithAttributes(saleStickerText, textJson);
                        }

                        if(stickerJson.has("asset")) {
                            JSONObject imgJson = stickerJson.getJSONObject("asset");
                            String imgAssetPath = DisplayManager.getInstance().retriveAssetPath(imgJson, "asset_checksum", "asset_url");
                            // Unlike the title, the sticker has no built-in fallback image.
                            if (imgAssetPath == null || setImageBackground(saleStickerImg, imgAssetPath, false) == false) {
                                stickerSet = false;
                            }

                            if (imgJson.has("asset_color")) {
                                setColorFilter(saleStickerImg, imgJson.getString("asset_color"));
                            }
                        }

                        if (stickerJson.has("rotation")) {
                            float rotationValue = (float) stickerJson.getDouble("rotation");
                            // The rotation is applied to the sticker container, so image and text
                            // turn together.
                            rotateView(saleSticker, rotationValue);
                        }

                    } catch (JSONException e) {
                        NewsFlash.log(2, LOG_TAG, "Exception caught when setting up sale sticker: " + e.getMessage());
                        stickerSet = false;
                    }
                }
                if (stickerSet == false) {
                    setViewVisibility(saleSticker, View.GONE);
                }

                boolean titleSet = extraData.has("title");
                if (titleSet) {
                    setViewVisibility(titleBar, View.VISIBLE);
                    try {
                        JSONObject titleJson = extraData.getJSONObject("title");
                        if(titleJson.has("text")) {
                            JSONObject textJson = titleJson.getJSONObject("text");
                            setMaxTextLines(titleText, 2);
                            titleSet = setFieldTextWithAttributes(titleText, textJson);
                        }

                        if(titleJson.has("asset")) {
                            JSONObject imgJson = titleJson.getJSONObject("asset");
                            String imgAssetPath = DisplayManager.getInstance().retriveAssetPath(imgJson, "asset_checksum", "asset_url");
                            // The title image falls back to the built-in "title_bar" image; the
                            // title is hidden only when both fail.
                            if ((imgAssetPath == null || setImageBackground(titleImg, imgAssetPath, false) == false) &&
                                (setDefaultImageBackground(titleImg, "title_bar", false) == false)) {
                                titleSet = false;
                            }

                            if (imgJson.has("asset_color")) {
                                setColorFilter(titleImg, imgJson.getString("asset_color"));
                            }
                        }
                    } catch (JSONException e) {
                        NewsFlash.log(2, LOG_TAG, "Exception caught when setting up title: " + e.getMessage());
                        titleSet = false;
                    }
                }
                if (titleSet == false) {
                    setViewVisibility(titleBar, View.GONE);
                }

                // The description allows up to 20 lines. Without a backdrop object the panel gets
                // black at 0.75 alpha, and any field missing inside a given backdrop gets that
                // same default.
                boolean panelSet = extraData.has("description");
                if (panelSet) {
                    setViewVisibility(textPanel, View.VISIBLE);
                    try {
                        JSONObject descriptionJson = extraData.getJSONObject("description");
                        if (descriptionJson.has("text")) {
                            JSONObject textJson = descriptionJson.getJSONObject("text");
                            setMaxTextLines(descriptionText, 20);
                            panelSet = setFieldTextWithAttributes(descriptionText, textJson);
                        }

                        if (descriptionJson.has("backdrop")) {
                            JSONObject backdrop = descriptionJson.getJSONObject("backdrop");
                            if (backdrop != null) {
                                if (backdrop.has("color")) {
                                    String color = backdrop.getString("color");
                                    setBackgroundColor(textPanelBackdrop, color);
                                } else {
                                    setBackgroundColor(textPanelBackdrop, "#000000");
                                }
                                if (backdrop.has("alpha")) {
                                    double alpha = backdrop.getDouble("alpha");
                                    setAlpha(textPanelBackdrop, (float) alpha);
                                } else {
                                    setAlpha(textPanelBackdrop, 0.75f);
                                }
                            }
                        } else {
                            setBackgroundColor(textPanelBackdrop, "#000000");
                            setAlpha(textPanelBackdrop, 0.75f);
                        }

                    } catch (JSONException e) {
                        NewsFlash.log(2, LOG_TAG, "Exception caught when setting up description: " + e.getMessage());
                        panelSet = false;
                    }
                }
                if (panelSet == false) {
                    setViewVisibility(textPanel, View.GONE);
                }

                // Buttons are placed by count: one goes into the middle slot 2, two go into slots
                // 1 and 3, three or more fill slots 1 to 3 and any beyond the third are ignored.
                // The index passed to setupButton is the position in action_buttons, not the slot,
                // and a slot whose setup fails is hidden on its own.
                boolean buttonsSet = extraData.has("action_buttons");
                if (buttonsSet) {
                    try {
                        JSONArray actionButtons = extraData.getJSONArray("action_buttons");
                        NewsFlash.log(4, LOG_TAG, "Found " + actionButtons.length() + " action buttons");
                        // An empty array counts as no buttons, so all three slots are hidden
                        // below.
                        if (actionButtons.length() == 0) {
                            buttonsSet = false;
                        } else if(actionButtons.length() == 1) {
                            setViewVisibility(actionBtn1, View.GONE);
                            setViewVisibility(actionBtn2, View.VISIBLE);
                            setViewVisibility(actionBtn3, View.GONE);

                            if (setupButton(actionButtons.getJSONObject(0), 0, actionBtn2, actionBtnText2, actionBtnIcon2, actionBtnImg2) == false) {
                                setViewVisibility(actionBtn2, View.GONE);
                            }
                        } else if(actionButtons.length() == 2) {
                            setViewVisibility(actionBtn1, View.VISIBLE);
                            setViewVisibility(actionBtn2, View.GONE);
                            setViewVisibility(actionBtn3, View.VISIBLE);

                            if (setupButton(actionButtons.getJSONObject(0), 0, actionBtn1, actionBtnText1, actionBtnIcon1, actionBtnImg1) == false) {
                                setViewVisibility(actionBtn1, View.GONE);
                            }
                            if (setupButton(actionButtons.getJSONObject(1), 1, actionBtn3, actionBtnText3, actionBtnIcon3, actionBtnImg3) == false) {
                                setViewVisibility(actionBtn3, View.GONE);
                            }
                        } else {
                            setViewVisibility(actionBtn1, View.VISIBLE);
                            setViewVisibility(actionBtn2, View.VISIBLE);
                            setViewVisibility(actionBtn3, View.VISIBLE);

                            if (setupButton(actionButtons.getJSONObject(0), 0, actionBtn1, actionBtnText1, actionBtnIcon1, actionBtnImg1) == false) {
                                setViewVisibility(actionBtn1, View.GONE);
                            }
                            if (setupButton(actionButtons.getJSONObject(1), 1, actionBtn2, actionBtnText2, actionBtnIcon2, actionBtnImg2) == false) {
                                setViewVisibility(actionBtn2, View.GONE);
                            }
                            if (setupButton(actionButtons.getJSONObject(2), 2, actionBtn3, actionBtnText3, actionBtnIcon3, actionBtnImg3) == false) {
                                setViewVisibility(actionBtn3, View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        NewsFlash.log(2, LOG_TAG, "Exception caught when setting up action buttons: " + e.getMessage());
                        buttonsSet = false;
                    }
                }
                if (buttonsSet == false) {
                    NewsFlash.log(4, LOG_TAG, "No action buttons");
                    setViewVisibility(actionBtn1, View.GONE);
                    setViewVisibility(actionBtn2, View.GONE);
                    setViewVisibility(actionBtn3, View.GONE);
                }

                // The timer needs both a timer entry and a time offset from NewsFlash; without the
                // offset it is hidden and a warning is logged below.
                boolean timerSet = extraData.has("timer") && NewsFlash.getInstance().getOffsetTime() != null;
                if (timerSet) {
                    setViewVisibility(timerText, View.VISIBLE);
                    try {
                        JSONObject timerJson = extraData.getJSONObject("timer");

                        if (timerJson.has("end_time_ms")) {
                            long endTime = timerJson.getLong("end_time_ms");
                            // Remaining time is end + offset - now, e.g. end_time_ms 100000,
                            // offset 2000 and now 90000 leave 12000 ms. A negative value means the
                            // ad has already expired, so the buttons are hidden before the first
                            // tick.
                            long ms = endTime + NewsFlash.getInstance().getOffsetTime() - System.currentTimeMillis();

                            if (ms < 0) {
                                setViewVisibility(actionBtn1, View.GONE);
                                setViewVisibility(actionBtn2, View.GONE);
                                setViewVisibility(actionBtn3, View.GONE);
                            }

                            setMaxTextLines(timerText, 2);
                            if (timerJson.has("text")) {
                                JSONObject attribJson = timerJson.getJSONObject("text");
                                // The text key is overwritten with a blank so the attributes are
                                // applied now; each tick then writes the formatted time. This
                                // changes only the object parsed in this call.
                                attribJson.put("text", " ");
                                setFieldTextWithAttributes(timerText, attribJson);
                            }


                            // The runnable first runs right away, then every 500 ms while time
                            // remains.
                            final Handler timerHandler = new Handler();
                            timerHandler.postDelayed(new Runnable() {
                                // adId is captured when the runnable is created; after paging to
                                // another ad the ids differ, so the old ad's timer stops
                                // rescheduling itself.
                                int adId = currentAd.getUniqueId();
                                @Override
                                public void run() {
                                    try {
                                        if (currentAd.getUniqueId() == adId) {
                                            // The loop also ends once the timer view is no longer
                                            // in the activity.
                                            if (activity.findViewById(timerText) != null) {

                                                JSONObject timerJson = extraData.getJSONObject("timer");
                                                long endTime = timerJson.getLong("end_time_ms");
                                                long ms = endTime + NewsFlash.getInstance().getOffsetTime() - System.currentTimeMillis();

                                                // The text is built as prefix, time, suffix joined
                                                // by single spaces; a prefix or suffix is added only
                                                // when it is non-empty.
                                                String timeString = LayoutUtils.getInstance().formatTime(ms);
                                                if (timerJson.has("prefix")) {
                                                    String prefix = timerJson.getString("prefix");
                                                    if (prefix != null && prefix.isEmpty() == false) {
                                                        timeString = prefix + " " + timeString;
                                                    }
                                                }
                                                if (timerJson.has("suffix")) {
                                                    String suffix = timerJson.getString("suffix");
                                                    if (suffix != null && suffix.isEmpty() == false) {
                                                        timeString = timeString + " " + suffix;
                                                    }
                                                }

                                                setFieldText(timerText, timeString);

                                                // At zero or below the loop ends: the buttons are
                                                // hidden and end_text, if given, replaces the
                                                // countdown.
                                                if (ms > 0) {
                                                    timerHandler.postDelayed(this, 500);
                                                } else {
                                                    NewsFlash.log(4, LOG_TAG, "Ad Expired");
                                                    setViewVisibility(actionBtn1, View.GONE);
                                                    setViewVisibility(actionBtn2, View.GONE);
                                                    setViewVisibility(actionBtn3, View.GONE);

                                                    if (timerJson.has("end_text")) {
                                                        setFieldText(timerText, timerJson.getString("end_text"));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A JSON error during a tick hides the timer, and because
                                        // nothing is posted again, the loop ends.
                                        NewsFlash.log(2, LOG_TAG, "Exception caught in timer update: " + e.getMessage());
                                        setViewVisibility(timerText, View.GONE);
                                    }
                                }
                            }, 0);
                        } else {
                            // A timer without end_time_ms is hidden.
                            timerSet = false;
                        }
                    } catch (JSONException e) {
                        NewsFlash.log(2, LOG_TAG, "Exception caught when setting up timer: " + e.getMessage());
                        timerSet = false;
                    }
                }
                if (timerSet == false) {
                    setViewVisibility(timerText, View.GONE);
                    if (extraData.has("timer") && NewsFlash.getInstance().getOffsetTime() == null) {
                        NewsFlash.log(2, LOG_TAG, "Timer defined, but Newsflash doesn't have an offset");
                    }
                }

            } else {
                // Legacy layout: every rich element is hidden, and at most one action button plus
                // an optional arrow are shown.
                NewsFlash.log(3, LOG_TAG, "Populating fullscreenview");

                setViewVisibility(actionBtn1, View.GONE);
                setViewVisibility(actionBtn2, View.GONE);
                setViewVisibility(actionBtn3, View.GONE);
                setViewVisibility(saleSticker, View.GONE);
                setViewVisibility(titleBar, View.GONE);
                setViewVisibility(timerText, View.GONE);
                setViewVisibility(textPanel, View.GONE);
                setViewVisibility(legacyActionArrow, View.GONE);

                // The legacy button appears when the advertiser data has click_url or the extra
                // data has action_buttons. Both sources register the same click with index 0, and
                // the action_buttons path does so only when the advertiser data has no click_url.
                if(ad.getAdvertiserData().containsKey("click_url") || extraData.has("action_buttons")) {
                    setViewVisibility(legacyActionBtn, View.VISIBLE);
                    if (ad.getAdvertiserData().containsKey("click_url")) {
                        setActionNativeAdClick(legacyActionBtn, layoutID, true, 0);
                    }

                    if (extraData.has("action_buttons")) {
                        try {
                            JSONArray actionButtons = extraData.getJSONArray("action_buttons");
                            if (actionButtons != null && actionButtons.length() > 0 && actionButtons.get(0) != null) {
                                JSONObject actionButton = actionButtons.getJSONObject(0);
                                if (actionButton != null && ad.getAdvertiserData().containsKey("click_url") == false && actionButton.has("click_url")) {
                                    setActionNativeAdClick(legacyActionBtn, layoutID, true, 0);
                                }

                                // The arrow is shown only if the first action button defines
                                // action_arrow and the layout has an arrow view, meaning its id is
                                // not 0.
                                if (actionButton != null && actionButton.has("action_arrow") && legacyActionArrow != 0) {
                                    setViewVisibility(legacyActionArrow, View.VISIBLE);
                                }

                                setUpActionArrow(legacyActionArrow, actionButton.getJSONObject("action_arrow"), "asset_url", "asset_checksum");
                            }
                        } catch (JSONException e) {
                            NewsFlash.log(2, LOG_TAG, "Exception caught when setting up action arrow: " + e.getMessage());
                        }
                    }
                } else {
                    // With no click source, the legacy button and arrow are hidden and the button
                    // is made non-clickable.
                    Button legacyBtn = (Button) activity.findViewById(legacyActionBtn);
                    setViewVisibility(legacyActionBtn, View.GONE);
                    setViewVisibility(legacyActionArrow, View.GONE);
                    legacyBtn.setClickable(false);
                }
            }

            // Navigation is rewired on every call. Old listeners are removed, prev is hidden on
            // the first page and next on the last, and each listener reads currentIndex when
            // tapped, so it moves one step from the ad shown at that moment.
            if (carousel) {
                View prevView = activity.findViewById(prevBtn);
                if (prevView.hasOnClickListeners()) {
                    prevView.setOnClickListener(null);
                }
                if (currentIndex == minIndex) {
                    setViewVisibility(prevBtn, View.GONE);
                } else {
                    setViewVisibility(prevBtn, View.VISIBLE);
                    prevView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ads is the placement list taken in show; prev is hidden at minIndex,
                            // so this moves back only while currentIndex is above minIndex.
                            populateView(ads.get(currentIndex-1), currentIndex-1);
                        }
                    });
                }

                View nextView = activity.findViewById(nextBtn);
                if (nextView.hasOnClickListeners()) {
                    nextView.setOnClickListener(null);
                }
                if (currentIndex == maxIndex) {
                    setViewVisibility(nextBtn, View.GONE);
                } else {
                    setViewVisibility(nextBtn, View.VISIBLE);
                    nextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            populateView(ads.get(currentIndex+1), currentIndex+1);
                        }
                    });
                }

                // The counter is 1-based within the window, e.g. minIndex 1, maxIndex 3 and
                // currentIndex 2 give "2/3".
                NewsFlash.log(2, LOG_TAG, "nav display?: " + showNavigationDisplay + " and new text: " + ((currentIndex-minIndex+1) + "/" + (maxIndex-minIndex+1)));
                if (showNavigationDisplay) {
                    setFieldText(pageCounterText, (currentIndex-minIndex+1) + "/" + (maxIndex-minIndex+1));
                }
            }
        } catch (Exception ex) {
            // Any failure while drawing or paging ends the ad the same way as a failure in show:
            // NETWORK_EXCEPTION with the message as reason, then closeView.
            NewsFlash.log(2, LOG_TAG, "Exception caught trying to update carousel: " + ex.getMessage());
            JSONObject data = new JSONObject();
            try {
                data.put("reason", ex.getMessage());
            } catch (JSONException e) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason");
            }
            delegate.onShowFailed("NETWORK_EXCEPTION", data);
            closeView(true);
            return;
        }
    }
}
