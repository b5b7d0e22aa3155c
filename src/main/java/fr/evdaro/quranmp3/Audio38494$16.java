package fr.evdaro.quranmp3;

final class Audio38494$16 implements ChoiceListener.TrackCallback {

	private final Audio38494 owner;
	final AudioItem item;

	Audio38494$16(Audio38494 audio, AudioItem item) {

		this.owner = audio;
		this.item = item;

	}

	@Override
	public final void onTrackData(TrackData track) {

		owner.showTrackInfo(item, track);

	}

	@Override
	public final void onError(String html, int errorCode) {

		// The lookup failed: close the waiting dialog with its message
		owner.runOnUiThread(new Audio38494$19(owner));
		// Only error codes -3 and -1 keep the HTML; every other code keeps nothing.
		if (errorCode == -3 || errorCode == -1) {

			owner.lastBadHtml = html;

		}

	}

}
