/*
 * Receives fetched track info for one audio item and fills the activity's track-info fields,
 * taking title and description from the item itself, then shows dialog 2 after removing dialog 3.
 */
package fr.evdaro.quranmp3;

/** Show the given track info */
final class Audio38653$17 implements TrackInfoListener {
	
	final Audio38653 activity;
	final AudioItem item;

	Audio38653$17(Audio38653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio38653$17
	
	/* (non-Javadoc)
	 * @see fr.evdaro.quranmp3.TrackInfoListener#onTrackInfo(fr.evdaro.quranmp3.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null track_info still leads to dialog 2, with artist, album and year set to empty
		// strings.
		if (track_info != null) {
			activity.trackInfoArtist = track_info.artist;
			activity.trackInfoAlbum = track_info.album;
			activity.trackInfoYear = track_info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}//if
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}//onTrackInfo
	
}//Audio38653$17
