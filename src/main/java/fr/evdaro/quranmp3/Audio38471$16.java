package fr.evdaro.quranmp3;

final class Audio38471$16 implements StreamMetadataTask.TrackCallback {
	final Audio38471 audio;
	final AudioItem item;

	Audio38471$16(Audio38471 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The callback that receives the track data.
	 */
	@Override
	public final void onTrackData(TrackData data) {
		Audio38471.access$3300(audio, item, data);
	}

	@Override
	public final void onFailure(String s, int errorResId) {
		// The lookup failed: close the waiting dialog with its message
		audio.runOnUiThread(new Audio38471$19(audio));
		// Only error codes -3 and -1 keep the failing text in lastBadHtml. Any other code leaves
		// the previous value as it was.
		switch (errorResId) {
		case -3:
			audio.lastBadHtml = s;
			break;
		case -1:
			audio.lastBadHtml = s;
			break;
		default:
			break;
		}

	}
}
