package fr.evdaro.quranmp3;

import android.widget.Toast;

/**
 * Signale l'échec de l'extraction des infos supplémentaires.
 */
final class Audio38419$19 implements java.lang.Runnable {
	/**
	 * @param audio the Audio 38419 where toast messages will be displayed.
	 */
	Audio38419$19(Audio38419 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast, so the failure message is not hidden behind it.
		owner.removeDialog(3);
		Toast.makeText(
				owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The Audio 38419 where toast messages will be displayed.
	 */
	final Audio38419 owner;
}
