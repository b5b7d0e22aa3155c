package fr.evdaro.quranmp3;

/**
 * Receives stream metadata results for the given item on behalf of the Audio38400 instance.
 */
final class Audio38400$16 implements StreamMetadataTask.ResultCallback {
	final Audio38400 this$0;
	final AudioItem tvItem;

	Audio38400$16(Audio38400 audio38400, AudioItem audioItem) {
		this$0 = audio38400;
		tvItem = audioItem;
	}

	@Override
	public final void onTrackData(TrackData trackdata) {
		Audio38400.access$3300(this$0, tvItem, trackdata);
	}

	@Override
	public final void onMessage(String s, int i) {
		// The lookup failed: close the waiting dialog with its message
		this$0.runOnUiThread(new Audio38400$19(this$0));
		// Only messages with codes -3 or -1 are kept. Any other code keeps nothing.
		if (i == -3 || i == -1) {
			this$0.lastMetadataHtml = s;
		}
	}
}
