/*
 * Callback for a track lookup on one AudioItem: each status change posts a dialog-closing message
 * to the UI thread, and loaded data is handed back to the activity with the item.
 */
package fr.evdaro.quranmp3;

final class Audio38655$16 implements TrackLoader.TrackCallback
{
	final Audio38655 audio;
	final AudioItem item;

	Audio38655$16(Audio38655 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStatusChanged(String url, int status)
	{
		// The lookup failed: close the waiting dialog with its message
		audio.runOnUiThread(new Audio38655$19(audio));
		// Only these two status codes store the url in audio.lastUrl.
		if (status == -3 || status == -1)
			audio.lastUrl = url;
	}

	@Override
	public final void onTrackDataLoaded(TrackData trackData)
	{
		Audio38655.access$3300(audio, item, trackData);
	}
}
