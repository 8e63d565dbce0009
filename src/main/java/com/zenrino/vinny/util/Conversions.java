/*
 * Converts between dp and screen pixels using the display density; at density 2.0, 8dp becomes
 * 16px and 16px becomes 8dp.
 */
package com.zenrino.vinny.util;

import android.content.Context;

public class Conversions {

	public static float dpToPx(Context cxt, float dp) {
		return dp * cxt.getResources().getDisplayMetrics().density;
	}

	public static float pxToDp(Context cxt, float px) {
		return px / cxt.getResources().getDisplayMetrics().density;
	}
}
