package fr.evdaro.quranmp3;

final class Audio38494$18 implements Runnable {

	private final Audio38494 owner;

	Audio38494$18(Audio38494 audio, AudioItem item1) {

		this.owner = audio;
		this.item = item1;

	}

	@Override
	public final void run() {

		// Used when no track info can be fetched: only the item's own title and description are
		// shown.
		owner.removeDialog(3);

		owner.clearTrackInfo();
		owner.hideTrackInfoViews();

		// Prepare info to be displayed

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.refreshTrackInfoViews();

		// Track info now ready to be displayed

		owner.showingTrackInfo = true;

		// Notify the user to read the info

		owner.showDialog(2);

	}

	final AudioItem item;

}
