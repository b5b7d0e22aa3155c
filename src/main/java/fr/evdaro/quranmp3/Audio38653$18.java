/*
 * Runnable that shows dialog 2 for one audio item with only its title and description, every other
 * track-info field set empty, after removing dialog 3.
 */
package fr.evdaro.quranmp3;

/** Reset and show empty track info */
final class Audio38653$18 implements Runnable {
	
	final Audio38653 activity;
	final AudioItem item;

	Audio38653$18(Audio38653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio38653$18
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// The dialog is prepared here, before the fields are set; only applyTrackInfo runs after
		// them.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}//run
	
}//Audio38653$18
