/*
 * Stand-in for the android-youtube-player library's YouTubePlayer interface (called members only).
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
	void loadVideo(String videoId, float startSeconds);

	void play();

	boolean addListener(YouTubePlayerListener listener);

	boolean removeListener(YouTubePlayerListener listener);
}
