/*
 * Static helpers that read values from Resources.Theme objects. The theme is either the context's
 * own or one built from a single style with obtainTheme, which getTextColor and getDimmedTextColor
 * then read.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes, for the controls drawn in the toolbar's colours.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the context's theme points at, 0 when it is not set.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed so resourceId is the final resource. An
		// attribute the theme does not set gives 0.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * A new theme made of the given style alone.
	 */
	public static Resources.Theme obtainTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// newTheme starts empty, so the theme holds only this style's attributes.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour: the colour of controls that are on.
	 */
	public static int getTextColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return values.getColor(0, 0xdfffffff);
		} finally {
			// Each TypedArray is recycled in finally, after the value has been read from it.
			values.recycle();
		}
	}

	/**
	 * The colour dimmed by the theme's disabledAlpha: the colour of controls that are off.
	 */
	public static int getDimmedTextColor(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha;
		try {
			alpha = values.getFloat(0, 0.5f);
		} finally {
			values.recycle();
		}
		// Only the alpha byte is scaled. Example: 0xff102030 with disabledAlpha 0.5 gives
		// round(255 * 0.5) = 128, so the result is 0x80102030. The >>> shift keeps the byte in 0
		// to 255 even when the int is negative.
		return Math.round((color >>> 24) * alpha) << 24 | (color & 0xffffff);
	}

	/**
	 * The colour a colour attribute of the context's theme is set to, 0 when it is not set.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.getTheme().obtainStyledAttributes(new int[] { attr });
		try {
			// 0 is also a real colour (fully transparent), so a caller cannot tell it from an
			// unset attribute.
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}
}
