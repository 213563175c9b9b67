package com.tallarix.wardamusic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes. A colour that cannot be found is -1.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id the context's theme gives the attribute, or 0 when it gives none.
	 */
	static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme getThemeStyle(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(resId, true);
		return theme;
	}

	static int getPrimaryColor(Resources.Theme style) {
		return getColor(style, R.attr.colorPrimary, -1);
	}

	static int getAccentColor(Resources.Theme style, int fallback) {
		return getColor(style, R.attr.colorAccent, fallback);
	}

	static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, -1);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}

}
