package com.mivorio.dev594165.app804808;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the theme attributes the screens colour their controls from. */
public final class ThemeUtils {

	/** 87 % white and 87 % black, the Material text colours on dark and light backgrounds. */
	private static final int LIGHT_ICON = 0xDFFFFFFF;
	private static final int DARK_ICON = 0xDE000000;

	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The colorPrimary seen under the given theme overlay, i.e. the toolbar's colour. */
	public static int getThemeColor(Context context, int themeRes) {
		return getColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/** An icon colour readable on the given background. */
	public static int getIconColor(int background) {
		return ColorUtils.calculateLuminance(background | 0xFF000000) < 0.5 ? LIGHT_ICON : DARK_ICON;
	}

	/** The icon colour halfway to the background, for indicators that are off. */
	public static int getDimmedColor(int themeColor, int iconColor) {
		return ColorUtils.blendARGB(iconColor, themeColor, 0.5f);
	}

	/** A colour attribute of the context's theme; transparent when the theme does not set it. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return Color.TRANSPARENT;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return context.getResources().getColor(value.resourceId);
	}
}
