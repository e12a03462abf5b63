/*
 * Shadows MediaRecorder with a microphone whose peak is always 32000, so every SoundMeter reading
 * is 32000 / 2500 = 12.8, over its threshold of 12. Whether CandleLightActivity reacts is judged
 * by whether the smoke animation shows. Looper time is pushed forward with idleFor so the
 * activity's repeated reads can run.
 */
package com.belvaren.candlelight.free.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import com.belvaren.candlelight.free.CandleLightActivity;
import com.belvaren.candlelight.free.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundMeterTest.LoudMicrophone.class)
public class SoundMeterTest {

	/** A microphone that someone blows straight into. */
	@Implements(MediaRecorder.class)
	public static class LoudMicrophone extends ShadowMediaRecorder {
		/**
		 * Static and never reset, so tests compare counts taken before and after rather than
		 * absolute values.
		 */
		static int reads;

		@Implementation
		protected int getMaxAmplitude() {
			reads++;
			return 32000;
		}
	}

	/** The flame is out while the smoke animation is the smoke view's background. */
	private static boolean isOut(CandleLightActivity activity) {
		return activity.findViewById(R.id.smokemageView).getBackground() instanceof AnimationDrawable;
	}

	@Test
	public void blowingPutsFlameOutAndTapDoesNot() {
		// With blow detection on, a tap on the candle must not put the flame out.
		CandleLightActivity activity = MusicTest.launchWith("blow_detection", "true").get();
		View candle = activity.findViewById(R.id.candleImageView);
		candle.performClick();
		assertFalse(isOut(activity));

		// The test expects at least one loud reading within 300 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(isOut(activity));
	}

	@Test
	public void blowingIsIgnoredWhenDetectionIsOff() {
		CandleLightActivity activity = MusicTest.launchWith("blow_detection", "false").get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(isOut(activity));
	}

	@Test
	public void leavingStopsListening() {
		// After destroy, 3 seconds of looper time must bring no further read, so the count stays
		// the same.
		MusicTest.launchWith("blow_detection", "true").pause().stop().destroy();
		int reads = LoudMicrophone.reads;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(reads, LoudMicrophone.reads);
	}
}
