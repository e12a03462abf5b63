/*
 * Runs the whole settings round trip. The candle screen's gear starts PreferenceMainScreen, and
 * the test picks hues and ticks both boxes through the list. It then checks what was stored,
 * resumes the candle screen and reads back the colours it shows. Native graphics mode makes
 * drawables really render into bitmaps whose pixels can be compared.
 */
package com.belvaren.candlelight.free.preference;

import static com.belvaren.candlelight.free.CandleLightActivityTest.centre;
import static com.belvaren.candlelight.free.CandleLightActivityTest.nextFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belvaren.candlelight.free.CandleLightActivity;
import com.belvaren.candlelight.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceMainScreenTest {

	/** The centre pixel of a drawable drawn at its own size, colour filter and all. */
	private static int drawnCentre(Drawable drawable) {
		// The drawable needs an intrinsic size; createBitmap throws for a width or height of 0 or
		// less, which is what a plain ColorDrawable reports.
		Bitmap out = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, out.getWidth(), out.getHeight());
		// Drawing, rather than reading a stored bitmap, applies any colour filter on the drawable,
		// so a tinted image shows its tint.
		drawable.draw(new Canvas(out));
		return centre(out);
	}

	private static void click(PreferenceMainScreen screen, String key) {
		ListView list = screen.getListView();
		// Clicks every row whose key matches; the item click is what PreferenceActivity turns into
		// the preference's click or check-box toggle.
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, i);
	}

	private static void pickHue(PreferenceMainScreen screen, String key, int hue) {
		click(screen, key);
		// The latest dialog is the picker that the click has just shown.
		Dialog picker = ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.color_picker_view)).setProgress(hue);
		picker.findViewById(R.id.new_color_panel).performClick();
		assertFalse(picker.isShowing());
	}

	@Test
	public void gearOpensSettingsWhoseChoicesTheCandleScreenShows() throws Exception {
		// Needed because play_music is turned on before the candle screen resumes.
		MusicTest.registerTune();
		ActivityController<CandleLightActivity> candle = Robolectric.buildActivity(CandleLightActivity.class).setup();
		candle.get().findViewById(R.id.settings).performClick();
		Intent intent = shadowOf(candle.get()).getNextStartedActivity();
		assertEquals(PreferenceMainScreen.class.getName(), intent.getComponent().getClassName());
		// Stopped but not destroyed, so the later restart and resume run on the same activity and
		// read the new settings.
		candle.pause().stop();

		PreferenceMainScreen screen = Robolectric.buildActivity(PreferenceMainScreen.class, intent).setup().get();
		pickHue(screen, "background", 120);
		pickHue(screen, "candle", 240);
		pickHue(screen, "flame", 60);
		// Both boxes start unchecked, so each click stores "true".
		click(screen, "play_music");
		click(screen, "blow_detection");
		SharedPreferences stored = screen.getSharedPreferences("SharePreference", Context.MODE_PRIVATE);
		// Hue 120 gives opaque green, 0xFF00FF00.
		assertEquals(0xFF00FF00, stored.getInt("background", 0));
		assertEquals("true", stored.getString("play_music", null));
		assertEquals("true", stored.getString("blow_detection", null));

		candle.restart().resume();
		assertEquals(0xFF00FF00, ((ColorDrawable) candle.get().findViewById(R.id.mainLayout).getBackground()).getColor());
		// Hue 240 is blue, 0xFF0000FF, and 60 is yellow, 0xFFFFFF00; both are drawn so that any
		// colour filter on the background counts.
		assertEquals(0xFF0000FF, drawnCentre(candle.get().findViewById(R.id.candleImageView).getBackground()));
		ImageView flame = (ImageView) candle.get().findViewById(R.id.flamImageView);
		// Lets the flame timer run once before the flame's background is read.
		nextFrame(flame);
		assertEquals(0xFFFFFF00, drawnCentre(flame.getBackground()));
	}
}
