/*
 * Runnable that closes dialog 3 and shows a long toast saying the track information could not be
 * fetched.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38479$19 implements Runnable {
	final Audio38479 outer;
	Audio38479$19(Audio38479 outer) {
		this.outer=outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
	    Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
