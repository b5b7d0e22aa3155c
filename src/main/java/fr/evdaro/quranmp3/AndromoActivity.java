package fr.evdaro.quranmp3;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: loads the screen's layout through setContentView(), sets up its
 * toolbar, and tells the screen the toolbar's colour through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent screen is part of this app, so that "up" can lead there.
	 */
	public static class ActivityHelper
	{
		/**
		 * True as soon as one of the screen's parent class names resolves to an activity
		 * registered in this app's package. An empty array gives false.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			for (String className : activity.getParentClassNamesArray())
			{
				try
				{
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not a screen of this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must run before findViewById, or the toolbar lookup below finds nothing.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without a toolbar view keeps the window's own action bar setup.
		if (toolbar != null)
		{
			if (isToolbarEnabled())
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// Up is shown only when the subclass says its parent can be reached.
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
				toolbar.setVisibility(Toolbar.GONE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// This runs after the subclass's onCreate, so the subclass is ready for the callback. The
		// swatch is the theme's primary colour, and -1 means no title colour.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
	}

	/** Loads the screen's layout. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	public String[] getParentClassNamesArray()
	{
		// An empty array by default, so isReachable returns false unless a screen names its
		// parents.
		return new String[0];
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/** Called when ads may be loaded after the screen is shown. */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * The toolbar's colour (swatchColor) and its title's colour are known; -1 where there is none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Ends the screen's onCreateOptionsMenu: the base adds no items of its own.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
