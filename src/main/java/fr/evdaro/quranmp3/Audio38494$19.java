/*
 * Runnable run on the UI thread after a track lookup fails: it removes dialog 3 and shows a long
 * toast with the failure message.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38494$19 implements Runnable {

	private final Audio38494 owner;

	Audio38494$19(Audio38494 audio) {

		this.owner = audio;

	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
