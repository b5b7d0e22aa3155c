/*
 * Handles the result of a track info lookup for one audio item: it closes dialog 3, copies the
 * item and lookup fields into the owner's track info fields, restarts the refresh and then opens
 * dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38651$17 implements TrackInfoListener {
	final Audio38651 owner;
	final AudioItem item;
	Audio38651$17(Audio38651 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.cancelRefresh();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so none are left over from an earlier item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.getTrackInfoEdits();
		this.owner.showingTrackInfo = true;
		this.owner.startRefreshTrackInfo();
		this.owner.showDialog(2);
	}
}
