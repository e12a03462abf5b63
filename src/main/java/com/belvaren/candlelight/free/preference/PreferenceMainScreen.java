/*
 * Builds the settings list from R.xml.settings and wires its own listeners. The three colour
 * entries open a hue-picker dialog, and the two check boxes are loaded from and written back to
 * the shared preferences as strings. A colour is saved only when the new-colour panel is pressed,
 * as a fully saturated, full-brightness colour for the slider's hue. Every write uses commit, so
 * it is on disk before the call returns.
 */
package com.belvaren.candlelight.free.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.SeekBar;

import com.belvaren.candlelight.free.R;

/**
 * Settings: the colours of the background, candle and flame, stored as ints (0 means none chosen),
 * and the flags "play_music" and "blow_detection", stored as the strings "true" or "false". All go
 * to the "SharePreference" preferences that CandleLightActivity reads.
 */
public class PreferenceMainScreen extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findPreference, which finds nothing until the XML has been inflated.
		addPreferencesFromResource(R.xml.settings);
		preference = getSharedPreferences("SharePreference", Context.MODE_PRIVATE);

		// Each key must exist in R.xml.settings; otherwise findPreference gives null and the call
		// throws.
		for (String key : new String[] { "background", "candle", "flame" })
			findPreference(key).setOnPreferenceClickListener(this);

		// The check boxes don't persist: a CheckBoxPreference would store a boolean.
		for (String key : new String[] { "play_music", "blow_detection" }) {
			CheckBoxPreference box = (CheckBoxPreference) findPreference(key);
			// A missing value, or anything but exactly "true", shows the box unchecked.
			box.setChecked(preference.getString(key, "false").equals("true"));
			box.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference box, Object checked) {
		// For a check box the new value is a Boolean, so toString stores "true" or "false";
		// returning true lets the box take the new state.
		preference.edit().putString(box.getKey(), checked.toString()).commit();
		return true;
	}

	/** Opens the colour picker; pressing the new colour stores it. */
	@Override
	public boolean onPreferenceClick(final Preference colorPreference) {
		View view = getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
		final SeekBar hue = view.findViewById(R.id.color_picker_view);
		final View newColorPanel = view.findViewById(R.id.new_color_panel);
		// With no colour stored, the old panel gets 0, which is transparent.
		view.findViewById(R.id.old_color_panel).setBackgroundColor(
				preference.getInt(colorPreference.getKey(), Color.TRANSPARENT));

		final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_color_picker)
				.setMessage(R.string.press_color_to_apply).setView(view).show();

		hue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the preview changes while dragging; nothing is stored until the panel is
				// pressed.
				newColorPanel.setBackgroundColor(hueColor(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		newColorPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores the slider's current hue even if it was never moved; an untouched slider
				// at progress 0 gives red, 0xFFFF0000.
				preference.edit().putInt(colorPreference.getKey(),
						hueColor(hue.getProgress())).commit();
				dialog.dismiss();
			}
		});
		return true;
	}

	private static int hueColor(int hue) {
		// HSVToColor takes the hue in degrees and gives an opaque colour; 120 gives 0xFF00FF00 and
		// 240 gives 0xFF0000FF, as the tests check.
		return Color.HSVToColor(new float[] { hue, 1, 1 });
	}
}
