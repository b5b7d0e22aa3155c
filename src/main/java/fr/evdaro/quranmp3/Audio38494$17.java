package fr.evdaro.quranmp3;

final class Audio38494$17 implements InfoCallback {

	private final Audio38494 owner;

	Audio38494$17(Audio38494 audio, AudioItem item1) {

		this.owner = audio;
		this.item = item1;

	}

	@Override
	public final void onTrackInfo(TrackInfo track) {

		// Dialog 3 is dismissed before any change, then dialog 2 is shown once the fields hold the
		// new track.
		owner.removeDialog(3);

		owner.clearTrackInfo();

		// Prepare info to be displayed

		owner.trackTitle = item.title;
		// Without track info the artist, album and year are blanked so nothing from an earlier
		// track is left.
		if (track != null) {

			owner.trackArtist = track.artist;
			owner.trackAlbum = track.album;
			owner.trackYear = track.year;

		} else {

			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";

		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.refreshTrackInfoViews();

		// Track info now ready to be displayed

		owner.showingTrackInfo = true;
		owner.hideTrackInfoViews();

		// Notify the user to read the info

		owner.showDialog(2);

	}

	final AudioItem item;

}
