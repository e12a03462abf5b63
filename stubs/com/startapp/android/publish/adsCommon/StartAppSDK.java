/*
 * Stand-in for StartApp's ad SDK, an ad service that is not rebuilt here. It keeps only the call
 * that CandleLightActivity makes, logs it and loads no ad.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	/**
	 * returnAds is ignored, unlike the SDK, which enables return ads.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
		Log.i("StartAppSDK", "init " + appId);
	}
}
