/*
 * Checks that CandleLightActivity starts Music when the stored play_music flag is "true" and that
 * pausing releases it, using Robolectric's shadow MediaPlayer. The player is read from Music's
 * package-private static field. setUp clears that field so a player left by another test is never
 * seen.
 */
package com.belvaren.candlelight.free.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.belvaren.candlelight.free.CandleLightActivity;
import com.belvaren.candlelight.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/** Lets Robolectric's MediaPlayer open the tune, as a device would. */
	static void registerTune() {
		Application app = RuntimeEnvironment.getApplication();
		// Without media info for this resource URI the shadow player cannot open the source; 2000
		// is the duration in milliseconds and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tune),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** Stores one of the flags that the candle screen reads, then starts that screen. */
	static ActivityController<CandleLightActivity> launchWith(String flag, String value) {
		// commit writes synchronously, so the flag is already stored when the activity reads it
		// during setup.
		RuntimeEnvironment.getApplication().getSharedPreferences("SharePreference", Context.MODE_PRIVATE)
				.edit().putString(flag, value).commit();
		return Robolectric.buildActivity(CandleLightActivity.class).setup();
	}

	@Before
	public void setUp() {
		registerTune();
		Music.player = null;
	}

	@Test
	public void tuneLoopsWhileScreenShowsAndStopsOnPause() {
		ActivityController<CandleLightActivity> screen = launchWith("play_music", "true");
		// Kept in a local variable, since pause clears Music.player.
		MediaPlayer player = Music.player;
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(R.raw.tune, shadowOf(player).getSourceResId());

		screen.pause();
		assertNull(Music.player);
		// END is the state after release, so pause released the player rather than only stopping
		// it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void nothingPlaysWhenMusicIsOff() {
		launchWith("play_music", "false");
		// With the flag "false", Music.play was never reached, so the field stays as setUp left
		// it.
		assertNull(Music.player);
	}
}
