package fr.evdaro.quranmp3;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource an attribute points to, 0 when the theme has none. */
	public static int getResourceIdAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// References are not followed, so data holds the id the attribute points to.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour an attribute gives, or 0 when the theme has none. */
	public static int getColorAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// References are followed to the final value.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// A colour resource, which may be a state list, gives its default colour; an inline colour
		// is in data.
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId,
			context.getTheme()).getDefaultColor() : value.data;
	}

	public static int getTextColor(Context context)
	{
		return getColorAttr(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or primaryColor at half its opacity. */
	public static int getSecondaryTextColor(Context context, int primaryColor)
	{
		int color = getColorAttr(context, android.R.attr.textColorSecondary);
		if (color == 0)
			color = (primaryColor & 0x00ffffff) | ((Color.alpha(primaryColor) / 2) << 24);
		return color;
	}
}
