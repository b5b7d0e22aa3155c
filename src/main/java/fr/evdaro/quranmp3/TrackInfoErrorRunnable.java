/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched;
 * TrackMetadataCallback posts it to the UI thread.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio38652 audio;

	TrackInfoErrorRunnable(Audio38652 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
