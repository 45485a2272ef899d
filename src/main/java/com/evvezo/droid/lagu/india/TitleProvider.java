/*
 * Two static lookups on the application's manifest label: its resource id, and a title that
 * prefers a given string resource over that label.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;

/**
 * The app's name, for texts that have nothing more specific to name.
 */
public final class TitleProvider {

	private TitleProvider() {
	}

	/**
	 * The string resource of the app's label, 0 when the label is not a resource.
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string resId when it is one, else the app's label.
	 */
	public static String getTitle(Context context, int resId) {
		// Any resId of 0 or below, such as getAppNameResId's 0, falls back to loading the label.
		// That works whether the label is a resource or plain text.
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
