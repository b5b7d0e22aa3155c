package fr.evdaro.quranmp3;

import android.widget.Toast;

/** Display notification that no track info is available */
final class Audio38653$19 implements Runnable {
	
	final Audio38653 activity;

	Audio38653$19(Audio38653 activity) {
		this.activity = activity;
	}//Audio38653$19
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is dismissed first, so the toast is not shown behind it.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}//run
	
}//Audio38653$19
