package com.mivorio.dev594165.app804808;

import android.content.Context;

/** The app's colour and name as the screens use them in shared text. */
public final class ColorHelper {

	private ColorHelper() {
	}

	/** The app theme's colorPrimary. */
	public static int getThemeColor(Context context) {
		return ThemeUtils.getColor(context, R.attr.colorPrimary);
	}

	/** The app's label; share text is plain, so the theme colour the screens pass does not show in it. */
	public static String getAppName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
