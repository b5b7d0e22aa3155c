package fr.evdaro.quranmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: it loads no ad and leaves the ad layout
 * empty and hidden.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
		if (layout != null)
		{
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	public static void reset()
	{
	}
}
