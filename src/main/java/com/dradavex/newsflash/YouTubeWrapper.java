/*
 * Plays a native ad's YouTube video in a full-screen frame over the activity's content, then
 * either falls back to the ad's main image or reports a dismissal. show reads the skip delay from
 * the ad's extra JSON and calls playVideo on the UI thread, which inflates the frame hidden and
 * initializes the player with this object as its init listener. onInitSuccess registers this as
 * player listener; onReady checks the ad, reports the show and loads the video; the UNSTARTED
 * state reveals the frame and arms the close button. The close button, the ENDED state, early
 * errors, closeView and showFailed all end in stopPlayer, and the failed flag decides which
 * dismissal it reports.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradavex.newsflash.layouts.NewsFlashLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeWrapper extends NewsFlashLayout implements YouTubePlayerInitListener, YouTubePlayerListener {

    /**
     * The spinner overlay: both fields are null when no spinner is showing, startLoadingIndicator
     * builds one only when both are null, and endLoadingIndicator clears both together.
     */
    private ProgressBar 		loadingIndicator;
    private LinearLayout 		indicatorLayout;

    private FrameLayout         adLayout;
    private YouTubePlayerView   youTubePlayerView;
    private YouTubePlayer   	youtubePlayer;
    /**
     * Milliseconds before the close button is enabled; it stays -1 until playVideo stores the
     * value parsed in show.
     */
    private long                skipDelayMilli  = -1;
    private int                 fullscreenLayout = -1;
    /**
     * Set only by showFailed, before it calls stopPlayer, and never cleared, so every later
     * stopPlayer on this instance takes the failure branch.
     */
    private boolean             failed          = false;

    //-------------------------------------------------------------------------------------

    public YouTubeWrapper(String placement) {
        // Binds to the activity and to the delegate registered for this placement at construction
        // time.
        super(NewsFlash.getInstance().getActivity(), placement, NewsFlash.getInstance().getDelegateForPlacement(placement), true);
        setLogTag("YouTubeWrapper");
    }

    private void endLoadingIndicator() {
        //do this first to protect ourselves from the get-go
        if (NewsFlash.getInstance().getActivity() == null){
            return;
        }

        NewsFlash.log(Log.DEBUG, LOG_TAG, "endLoadingIndicator");
        //--- hide the loadingIndicator, detach its layout and drop our references to it
        NewsFlash.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check lets this run more than once, from the UNSTARTED state and from
                // stopPlayer, without touching a spinner that is already gone.
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                    if (indicatorLayout.getParent() != null) {
                        ((ViewGroup)indicatorLayout.getParent()).removeView(indicatorLayout);
                    }
                    loadingIndicator = null;
                    indicatorLayout = null;
                }
            }
        });
    }

    //---------------------------------------------------------------------------------
    private void showFailed(String reason, JSONObject data)
    {
        // stopPlayer then neither shows the image nor reports a dismissal for this ad.
        failed = true;
        stopPlayer();
        NewsFlash.getInstance().getDelegateForPlacement(placement).onShowFailed(reason, data);
    }

    private void startLoadingIndicator(){
        //do this first to protect ourselves from the get-go
        if (NewsFlash.getInstance().getActivity() == null){
            return;
        }

        NewsFlash.log(Log.DEBUG, LOG_TAG, "startLoadingIndicator");
        // Once a spinner exists, repeat calls add no second one over the content.
        if (loadingIndicator == null && indicatorLayout == null) {
            NewsFlash.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity ownerActivity = NewsFlash.getInstance().getActivity();
                    indicatorLayout = new LinearLayout(ownerActivity);
                    loadingIndicator = new ProgressBar(ownerActivity);
                    // Looks the id up by name in the app's package; getIdentifier returns 0 when
                    // no such resource exists.
                    int progressBarId = NewsFlash.getInstance().getActivity().getResources().getIdentifier("progressBar", "id", NewsFlash.getInstance().getActivity().getPackageName());
                    loadingIndicator.setId(progressBarId);
                    LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    indicatorLayout.addView(loadingIndicator, progressBarLayoutParams);
                    indicatorLayout.setGravity(Gravity.CENTER);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // addContentView layers the spinner over the existing content, filling it,
                    // with the spinner centered by the gravity set above.
                    ownerActivity.addContentView(indicatorLayout, params);
                }
            });
        }
    }



    //----- we've closed from within the network itself!
    @Override
    public void closeView(boolean reachedPostWatch){
        // The reachedPostWatch flag is ignored; closing always goes through the common teardown.
        stopPlayer();
    }





    @Override
    public void onApiChange() {

    }

    @Override
    public void onCurrentSecond(float second) {

    }

    @Override
    public void onError(PlayerConstants.PlayerError playerError) {
        // An error before UNSTARTED, while the frame is still hidden, ends the video as ENDED does.
        // Later errors are only logged; the layout stays until the user closes it or the video ends.
        NewsFlash.log(1, LOG_TAG, "onError: " + playerError.toString());
        if (adLayout.getVisibility() != View.VISIBLE) {
            stopPlayer();
        }
    }

    @Override
    public void onInitSuccess(YouTubePlayer youTubePlayer) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "onInitSuccess");
        // Registering here routes onReady, onStateChange and onError to this object; the stored
        // player is what onReady loads into and stopPlayer detaches from.
        youTubePlayer.addListener(this);
        this.youtubePlayer = youTubePlayer;
    }

    @Override
    public void onPlaybackQualityChange(PlayerConstants.PlaybackQuality playbackQuality) {

    }

    @Override
    public void onPlaybackRateChange(PlayerConstants.PlaybackRate playbackRate) {

    }

    @Override
    public void onReady() {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "onReady");
        // .. only after we're sure, do we play the ad
        String videoId = null;
        try {
            // Each early return goes through showFailed, which tears the frame down and reports
            // the reason to the placement delegate; no video is loaded.
            if (currentAd == null){
                NewsFlash.log(1, LOG_TAG, "nativead is null");
                JSONObject data = new JSONObject();
                data.put("reason", "nativead is null");
                showFailed("NETWORK_SHOW_FAILED", data);
                return;
            }

            //--- parse out the video url
            videoId = Uri.parse(currentAd.getVideoUrl()).getQueryParameter("v");
            // The id comes only from the v query parameter: a URL whose query is v=abc123 yields
            // abc123, while a URL without v yields null and fails here.
            if (videoId == null){
                NewsFlash.log(1, LOG_TAG, "no video id found");
                JSONObject data = new JSONObject();
                data.put("reason", "missing video id");
                data.put("id", String.valueOf(currentAd.getUniqueId()));
                showFailed("NETWORK_MISSING_DATA", data);
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("id", String.valueOf(currentAd.getUniqueId()));
            } catch (JSONException e) {
                NewsFlash.log(1, LOG_TAG, "Error adding showSucceeded reason in onReady");
            }


            // Success and the impression are reported as soon as the player is ready, before
            // loadVideo, not when playback actually starts.
            NewsFlash.getInstance().getDelegateForPlacement(placement).onShowSucceeded("NETWORK_SHOW", data);
            NewsFlash.getInstance().reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());




        } catch (JSONException e) {
            // Any JSONException from the put calls above lands here, and no video is loaded.
            NewsFlash.log(1, LOG_TAG, "couldn't find video url");
            JSONObject data = new JSONObject();
            try {
                data.put("exception", e.getMessage());
            } catch(JSONException je) {
                NewsFlash.log(1, LOG_TAG, "error caught adding JSON to showFailed call in onInitializationSuccess: " + je.getMessage());
            }
            showFailed("NETWORK_EXCEPTION", data);
            return;
        }

        // Loads the parsed id from second 0.
        youtubePlayer.loadVideo(videoId, 0);

        // ... set up our controls
        Button yt_playBtn = ((Button)adLayout.findViewById(R.id.yt_playBtn));
        yt_playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                youtubePlayer.play();
            }
        });

        final Button yt_closeBtn = ((Button)adLayout.findViewById(R.id.yt_closeBtn));
        yt_closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
            }
        });
        // Stays disabled until onStateChange reaches UNSTARTED and its timer enables it.
        yt_closeBtn.setEnabled(false);
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState playerState) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "onStateChange: " + playerState.toString());
        // ENDED tears down and the method continues, but the UNSTARTED check below cannot match
        // the same state.
        if (playerState == PlayerConstants.PlayerState.ENDED){
            stopPlayer();
        }
        // ... show dialog when loaded
        if (playerState == PlayerConstants.PlayerState.UNSTARTED){

            // The spinner is removed here, just before the frame is shown at the end of this
            // branch.
            endLoadingIndicator();

            final Button closeBtn = ((Button) adLayout.findViewById(R.id.yt_closeBtn));
            closeBtn.setVisibility(View.INVISIBLE);
            closeBtn.setEnabled(false);
            // Delays of 5000 ms or more show a per-second countdown on the button; shorter ones,
            // including 0 when no skip time was given, just wait and then enable it.
            if (skipDelayMilli >= 5000){
                new CountDownTimer(skipDelayMilli, 1000) {
                    public void onTick(long millisUntilFinished) {
                        closeBtn.setVisibility(View.VISIBLE);
                        // Rounds the remaining seconds up: 4200 ms left shows 5, and 800 ms left
                        // shows 1.
                        String number = "" + ((millisUntilFinished / 1000)+1);
                        closeBtn.setText(number);
                    }
                    public void onFinish() {
                        closeBtn.setVisibility(View.VISIBLE);
                        closeBtn.setText("X");
                        closeBtn.setEnabled(true);
                    }
                }.start();
            }else{
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeBtn.setEnabled(true);
                        closeBtn.setVisibility(View.VISIBLE);
                    }
                }, skipDelayMilli);
            }
            // The frame becomes visible only here; until then onError treats any player error as
            // fatal.
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVideoDuration(float duration) {

    }

    @Override
    public void onVideoId(String videoId) {

    }

    @Override
    public void onVideoLoadedFraction(float loadedFraction) {

    }



    //-----------------------------------------------------------------------
    // .. where it all starts
    public void playVideo(long skipDelayMilli){
        // The spinner covers the wait while the player initializes and is removed on UNSTARTED or
        // in stopPlayer.
        this.startLoadingIndicator();

        //----- remove the ad's previous frame layout
        if (this.adLayout != null && this.adLayout.getParent() != null) {
            ((ViewGroup)this.adLayout.getParent()).removeView(this.adLayout);
        }

        // The orientation stays locked until stopPlayer restores the original, which it does only
        // when it finds the frame still attached.
        NewsFlashUtils.lockOrientation(NewsFlash.getInstance().getActivity());

        LayoutInflater layoutInflater = (LayoutInflater) NewsFlash.getInstance().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myLayout = ((ViewGroup) NewsFlash.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content));

        //--- create the fullscreen layout
        fullscreenLayout = activity.getApplicationContext().getResources().getIdentifier("youtube_fillscreen", "layout", activity.getApplicationContext().getPackageName());
        layoutID = activity.getApplicationContext().getResources().getIdentifier("yt_frameLayout", "id", activity.getApplicationContext().getPackageName());

        // Inflating with a root attaches the layout to the content view and returns that root, so
        // the frame and player view are looked up inside it.
        adView = layoutInflater.inflate(R.layout.youtube_fullscreen, myLayout);
        this.adLayout   = (FrameLayout)adView.findViewById(R.id.yt_frameLayout);
        // Kept invisible until UNSTARTED; onError uses this visibility to tell early errors from
        // later ones.
        this.adLayout.setVisibility(View.INVISIBLE);
        this.youTubePlayerView = (YouTubePlayerView) adView.findViewById(R.id.yt_view);

        this.youTubePlayerView.inflateCustomPlayerUI(R.layout.youtube_fullscreen_controls);
        // Control continues through the listener callbacks, first onInitSuccess and then onReady.
        this.youTubePlayerView.initialize(this, true);


        this.skipDelayMilli = skipDelayMilli;
    }

    @Override
    public void show(final NativeAd nativeAd){
        // Stored first because onReady and stopPlayer both read it.
        this.currentAd = nativeAd;


        long skip = 0L;
        try {
            // A top-level video_skip_time wins and the nested youtube object is read only when it
            // is absent, so {"youtube":{"video_skip_time":6000}} gives 6000; unparsable extra data
            // leaves skip at 0.
            JSONObject extra = new JSONObject(nativeAd.getExtraData());
            if (extra.has("video_skip_time")) {
                skip = extra.getLong("video_skip_time");
            } else if (extra.has("youtube")) {
                extra = extra.getJSONObject("youtube");
                if (extra.has("video_skip_time")) {
                    skip = extra.getLong("video_skip_time");
                }
            }
        } catch (JSONException je) {/* no skip delay */}

        final long skipTime = skip;



        // playVideo inflates and removes views, so it is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playVideo(skipTime);
            }
        });
    }


    /**
     * This is reached from the close button, ENDED, closeView and showFailed. Both branches clear
     * the layout, view and player references, but the orientation is restored only when the frame
     * was still attached. After showFailed only the display is dismissed.
     */
    public void stopPlayer(){
        //--- ad layout
        if (adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup)adLayout.getParent()).removeView(adLayout);

            //Restore the original rotation after closing the ad.
            NewsFlash.getInstance().getActivity().setRequestedOrientation(DisplayManager.getOriginalOrientation());


            // Both branches drop the same references; only this branch restores the orientation
            // above.
            adLayout = null;
            //--- release youTubePlayerView
            if (youTubePlayerView != null) {
                youTubePlayerView.release();
                youTubePlayerView = null;
            }

            //---- release youtube
            if (youtubePlayer != null) {
                // Detaching the listener means later player events no longer reach this object.
                youtubePlayer.removeListener(this);
                youtubePlayer = null;
            }
        }
        else{
            this.adLayout = null;

            //--- release youTubePlayerView
            if (this.youTubePlayerView != null) {
                this.youTubePlayerView.release();
                this.youTubePlayerView = null;
            }

            //---- release youtube
            if (this.youtubePlayer != null) {
                this.youtubePlayer.removeListener(this);
                this.youtubePlayer = null;
            }
        }

        // Needed when teardown comes before UNSTARTED, such as a failure in onReady, because
        // otherwise only that state removes the spinner.
        endLoadingIndicator();

        //Check if main image URL is empty
        if (failed) {
            DisplayManager.getInstance().onDismiss(true);
        }
        else if(currentAd.getMainImgUri() != null
                && !currentAd.getMainImgUri().isEmpty()) {
            // With a main image, the video display is dismissed and the same ad is shown again
            // through DisplayManager, and no dismissal reaches the delegate.
            DisplayManager.getInstance().onDismiss(false);
            DisplayManager.getInstance().show(currentAd, false);
        }
        else{
            // Without a main image, the delegate, if one is still registered, gets NETWORK_DISMISS
            // with the ad id before the display is dismissed.
            JSONObject data = new JSONObject();
            try {
                data.put("id", String.valueOf(currentAd.getUniqueId()));
            } catch (JSONException e) {
                NewsFlash.log(1, LOG_TAG, "Error adding dismiss reason in stopPlayer. No native Ads Found");
            }

            if (NewsFlash.getInstance().getDelegateForPlacement(placement) != null) {
                NewsFlash.getInstance().getDelegateForPlacement(placement).onDismissed("NETWORK_DISMISS", data);
            }
            DisplayManager.getInstance().onDismiss(true);
        }
    }
}
