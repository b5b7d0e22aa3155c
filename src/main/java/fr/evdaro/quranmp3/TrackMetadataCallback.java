package fr.evdaro.quranmp3;

/**
 * Passes stream metadata for one audio item back to the activity.
 */
final class TrackMetadataCallback
implements StreamMetadataTask.TrackCallback
{
	final Audio38652 audio;
	final AudioItem item;

	/**
	 * Constructor.
	 * @param audio reference to the activity
	 * @param item the audio item above which the callbacks are defined
	 */
	TrackMetadataCallback(Audio38652 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData feedback)
	{
		audio.showTrackInfo(item, feedback);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -1 and -3 record the URL as bad; other codes record nothing.
		if ((errorCode == -1)||(errorCode == -3))
		{
			audio.lastBadUrl = url;
		}
		// The lookup failed: close the waiting dialog with its message
		audio.runOnUiThread(new TrackInfoErrorRunnable(audio));
	}
}
