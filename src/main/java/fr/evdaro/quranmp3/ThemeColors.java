package fr.evdaro.quranmp3;

import android.content.Context;

/**
 * The app's default label: what the screen shares when no track is current.
 */
public final class ThemeColors
{
	private ThemeColors()
	{
	}

	/** The resource id of the app's title. */
	public static int getDefaultColor(Context context)
	{
		// labelRes is 0 when the label is plain text rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The text of that resource, or the app's label when it is none. */
	public static String getColorName(Context context, int resId)
	{
		// 0 falls back to loadLabel, which also handles plain-text labels.
		if (resId > 0)
			return context.getString(resId);
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
