package fr.evdaro.quranmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		// A missing key gives STREAM; a stored name that is no constant throws
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
