/*
 * Drives CandleLightActivity through Robolectric with native graphics, so bitmaps have real pixels
 * that can be compared with the placeholder art's colours. Each test starts from a fully set-up
 * activity that already had an accelerometer at creation. nextFrame and centre are static because
 * the settings test reuses them. Flame frames reach the view through the main looper, so every
 * check on the flame first waits for a new drawable rather than reading the current one.
 */
package com.belvaren.candlelight.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CandleLightActivityTest {

	/** The colours of the placeholder art in assets/. */
	static final int WAX = 0xFFF5E6C8, UPRIGHT = 0xFFFF8C00, LEANING = 0xFF4090FF;

	private SensorManager sensors;
	private ActivityController<CandleLightActivity> screen;
	private CandleLightActivity activity;
	private ImageView flame;

	@Before
	public void launch() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before setup so the activity has an accelerometer to listen to, which the tilt and
		// stop tests depend on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// setup runs create, start, postCreate, resume and visible, so the screen is fully running
		// before any test body starts.
		screen = Robolectric.buildActivity(CandleLightActivity.class).setup();
		activity = screen.get();
		flame = (ImageView) activity.findViewById(R.id.flamImageView);
	}

	/** Waits for the flame timer's next frame, run on the main looper, and returns the flame's image. */
	public static Bitmap nextFrame(ImageView flame) throws InterruptedException {
		Drawable before = flame.getDrawable();
		// Polls up to 250 times at 20 ms, about five seconds, idling the main looper each time so
		// posted frames run. It stops as soon as the drawable object changes; on timeout it
		// returns the current image, and the cast fails if that is not a BitmapDrawable.
		for (int i = 0; i < 250 && flame.getDrawable() == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((BitmapDrawable) flame.getDrawable()).getBitmap();
	}

	public static int centre(Bitmap bitmap) {
		// Integer division: a bitmap 300 pixels high is sampled at row 150.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void startShowsBlackBackgroundCandleAndFlameFrames() throws Exception {
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor());
		ImageView candle = (ImageView) activity.findViewById(R.id.candleImageView);
		assertEquals(WAX, centre(((BitmapDrawable) candle.getDrawable()).getBitmap()));
		// Waits for a timer frame, since the flame may not have its first frame yet.
		assertEquals(UPRIGHT, centre(nextFrame(flame)));
	}

	@Test
	public void tapPutsFlameOutWithSmokeOnceAndSecondTapLightsIt() throws Exception {
		ImageView candle = (ImageView) activity.findViewById(R.id.candleImageView);
		ImageView smoke = (ImageView) activity.findViewById(R.id.smokemageView);
		candle.performClick();
		// Straight after the tap the flame shows an image that is fully transparent at its centre.
		assertEquals(0, Color.alpha(centre(((BitmapDrawable) flame.getDrawable()).getBitmap())));
		AnimationDrawable puff = (AnimationDrawable) smoke.getBackground();
		assertTrue(puff.isRunning());
		assertTrue(puff.isOneShot());

		candle.performClick();
		// Relit, the smoke view no longer holds the animation, and frames resume with the upright
		// art.
		assertFalse(smoke.getBackground() instanceof AnimationDrawable);
		assertEquals(UPRIGHT, centre(nextFrame(flame)));
	}

	@Test
	public void tiltLeansFlameMirroredAndLowersIt() throws Exception {
		// Runs main-looper work that is already posted before the tilt event arrives.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 3, 0, 9 }).setTimestamp(1).build());
		Bitmap frame = nextFrame(flame);
		assertEquals(300, frame.getHeight());
		// The leaning frame fills its left half; mirrored, the right.
		assertEquals(LEANING, frame.getPixel(frame.getWidth() * 3 / 4, 150));
		assertEquals(0, Color.alpha(frame.getPixel(frame.getWidth() / 4, 150)));
	}

	@Test
	public void stopEndsTiltSensingAndLeavingEndsTheFlameTimer() throws Exception {
		// Stopping must unregister the activity as a sensor listener, and restart with resume must
		// register it again.
		screen.pause().stop();
		assertFalse(shadowOf(sensors).hasListener(activity));
		screen.restart().resume();
		assertTrue(shadowOf(sensors).hasListener(activity));

		screen.pause().stop().destroy();
		// The first sleep and idle let a frame that was already scheduled before destroy land;
		// after that, 300 ms with the same drawable shows the timer has ended.
		Thread.sleep(250);
		shadowOf(Looper.getMainLooper()).idle();
		Drawable last = flame.getDrawable();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(last, flame.getDrawable());
	}

	@Test
	public void promoMenuAndBackGoToTheAdService() {
		activity.findViewById(R.id.promo).performClick();
		// A RoboMenu gives onCreateOptionsMenu something to inflate into without a window, so
		// findItem can find the items.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.top_apps));
		activity.onOptionsItemSelected(menu.findItem(R.id.support));
		activity.onBackPressed();
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartAppAd"))
			calls.add(item.msg);
		// The list also checks the order: the promo tap and both menu items log showAd once each,
		// then back logs onBackPressed.
		assertEquals(List.of("showAd", "showAd", "showAd", "onBackPressed"), calls);
		assertTrue(activity.isFinishing());
	}
}
