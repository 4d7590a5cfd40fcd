/*
 * Stand-in for the android-youtube-player library's YouTubePlayerView (the real one plays through a
 * WebView, which the host cannot run). A plain player: initialize hands over the player and its
 * listeners hear onReady; loadVideo starts the video (UNSTARTED, then PLAYING) and it ends (ENDED)
 * VIDEO_LENGTH_MS later on the main looper. Nothing plays after release().
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer {
	public static final long VIDEO_LENGTH_MS = 3000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<YouTubePlayerListener> listeners = new ArrayList<>();
	private boolean released;
	private boolean ended;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public View inflateCustomPlayerUI(int layoutId) {
		removeAllViews();
		return LayoutInflater.from(getContext()).inflate(layoutId, this);
	}

	/**
	 * handleNetworkEvents is ignored here; the library uses it to watch network connectivity.
	 */
	public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) return;
				initListener.onInitSuccess(YouTubePlayerView.this);
				for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
					listener.onReady();
				}
			}
		});
	}

	public void release() {
		released = true;
		listeners.clear();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void loadVideo(String videoId, float startSeconds) {
		ended = false;
		for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
			listener.onVideoId(videoId);
		}
		state(PlayerConstants.PlayerState.UNSTARTED, 0);
		state(PlayerConstants.PlayerState.PLAYING, 0);
		// Every video ends after the fixed VIDEO_LENGTH_MS, whatever its real length.
		state(PlayerConstants.PlayerState.ENDED, VIDEO_LENGTH_MS);
	}

	@Override
	public void play() {
		if (!ended) state(PlayerConstants.PlayerState.PLAYING, 0);
	}

	@Override
	public boolean addListener(YouTubePlayerListener listener) {
		return !listeners.contains(listener) && listeners.add(listener);
	}

	@Override
	public boolean removeListener(YouTubePlayerListener listener) {
		return listeners.remove(listener);
	}

	private void state(final PlayerConstants.PlayerState state, long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (released) return;
				if (state == PlayerConstants.PlayerState.ENDED) ended = true;
				for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
					listener.onStateChange(state);
				}
			}
		}, delay);
	}
}
