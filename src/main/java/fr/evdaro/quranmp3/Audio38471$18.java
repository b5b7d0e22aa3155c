/*
 * Shows track info when no lookup data exist. It closes dialog 3, uses the item's title and
 * description, blanks the artist, album, year and shoutcast fields, then opens dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38471$18 implements Runnable {
	final Audio38471 audio;
	final AudioItem item;

	Audio38471$18(Audio38471 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Audio38471.access$5300(audio);

		Audio38471.access$5500(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio38471.access$5100(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
