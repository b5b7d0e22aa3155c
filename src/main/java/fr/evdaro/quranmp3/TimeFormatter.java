package fr.evdaro.quranmp3;

import java.util.Locale;

/**
 * Playback times as the player shows them.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as "m:ss", e.g. 83000 gives "1:23". */
	public static String format(int milliseconds)
	{
		// Negative times show as 0:00, and seconds are cut, not rounded: 1999 gives "0:01".
		int seconds = Math.max(milliseconds, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
