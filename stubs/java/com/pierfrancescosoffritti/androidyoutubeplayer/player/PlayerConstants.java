/*
 * Stand-in for the android-youtube-player library's PlayerConstants: the enums its listener
 * methods carry.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
	public enum PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

	public enum PlaybackQuality { UNKNOWN, DEFAULT }

	public enum PlaybackRate { UNKNOWN, RATE_1 }

	public enum PlayerError { UNKNOWN, VIDEO_NOT_FOUND }
}
