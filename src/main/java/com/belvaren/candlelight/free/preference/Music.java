/*
 * Keeps at most one looping MediaPlayer in a static field; play releases any earlier player first,
 * and stop releases it and clears the field.
 */
package com.belvaren.candlelight.free.preference;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Background music: one looping player at a time.
 */
public class Music {

	static MediaPlayer player = null;

	/** Loops the raw resource, replacing whatever was playing. */
	public static void play(Context context, int resource) {
		stop(context);
		player = MediaPlayer.create(context, resource);
		player.setLooping(true);
		player.start();
	}

	public static void stop(Context context) {
		if (player != null) {
			player.stop();
			player.release();
			// Cleared so a second stop call does nothing.
			player = null;
		}
	}
}
