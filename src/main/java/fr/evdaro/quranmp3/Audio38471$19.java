package fr.evdaro.quranmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
final class Audio38471$19 implements Runnable {
	final Audio38471 audio;

	Audio38471$19(Audio38471 audio)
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
