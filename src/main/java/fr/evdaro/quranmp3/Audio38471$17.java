/*
 * Receives a track-info lookup result. It closes dialog 3, fills the activity's track-info fields
 * from the item and the info, marks track info as showing, and opens dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38471$17 implements TrackInfoListener {
	final Audio38471 audio;
	final AudioItem item;

	Audio38471$17(Audio38471 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);

		Audio38471.access$5300(audio);

		audio.trackInfoTitle = item.title;

		// With a null info, artist, album and year are set to empty strings, so values from an
		// earlier track never remain.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio38471.access$5100(audio);

		audio.showingTrackInfo = true;
		Audio38471.access$5500(audio);

		audio.showDialog(2);
	}
}
