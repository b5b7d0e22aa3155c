/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38651$19 implements Runnable {
	final Audio38651 owner;
	Audio38651$19(Audio38651 owner) {
		this.owner = owner;
	}
        @Override
        public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
