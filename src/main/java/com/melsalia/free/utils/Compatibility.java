/*
 * Device checks: whether the running API level reaches a given one, and whether the screen's size
 * class is large or bigger.
 */
package com.melsalia.free.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class Compatibility {
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static boolean isTabletScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Size classes rise from small to xlarge, so xlarge screens count too.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
