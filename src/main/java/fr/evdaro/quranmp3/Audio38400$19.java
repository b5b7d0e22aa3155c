/*
 * On the UI thread, closes dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38400$19 implements Runnable {
	final Audio38400 this$0;

	Audio38400$19(Audio38400 audio38400) {
		this$0 = audio38400;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast
				.makeText(this$0,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
