/*
 * Stand-in for StartApp's ad SDK, an ad service that is not rebuilt here. It keeps only the calls
 * that CandleLightActivity makes, logs each one and shows no ad.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

	public static void showAd(Context context) {
		Log.i("StartAppAd", "showAd");
	}

	public static void onBackPressed(Context context) {
		Log.i("StartAppAd", "onBackPressed");
	}
}
