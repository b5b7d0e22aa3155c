/*
 * Takes the track info for an audio item, closes dialog 3, fills the activity's info fields from
 * the item's title and description plus the artist, album and year found, clearing those three
 * when none arrive, and shows dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38400$17 implements TrackInfoListener {
	final Audio38400 this$0;

	Audio38400$17(Audio38400 audio38400, AudioItem audioItem) {
		this$0 = audio38400;
		tvItem = audioItem;
	}

	final AudioItem tvItem;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio38400.access$5300(this$0);
		this$0.infoTitle = tvItem.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = tvItem.description;
		Audio38400.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio38400.access$5500(this$0);
		this$0.showDialog(2);
	}
}
