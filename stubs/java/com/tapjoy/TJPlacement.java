/*
 * Stand-in for a Tapjoy SDK placement (com.tapjoy.TJPlacement). requestContent gives
 * onRequestSuccess and onContentReady while the SDK is connected, onRequestFailure otherwise;
 * showContent plays a video: onContentShow, video start and complete, onContentDismiss. All
 * callbacks are posted on the main looper.
 */
package com.tapjoy;

import android.util.Log;

/**
 * A request sets the ready flag only while Tapjoy.isConnected() is true, and each showContent
 * clears it, so a second show needs a new request; no network or real ad is involved.
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean ready = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        videoListener = listener;
    }

    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent " + name);
        Tapjoy.main.post(new Runnable() {
            public void run() {
                if (!Tapjoy.isConnected()) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(-1, "not connected"));
                    return;
                }
                ready = true;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentReady() {
        return ready;
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public void showContent() {
        if (!ready) {
            return;
        }
        ready = false;
        Log.i(Tapjoy.TAG, "showContent " + name);
        Tapjoy.main.post(new Runnable() {
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                    videoListener.onVideoComplete(TJPlacement.this);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
