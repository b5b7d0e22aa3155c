/*
 * Runnable that fills the owner's track info from the item alone, blanking artist, album, year and
 * shoutcast, then replaces dialog 3 with dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38651$18 implements Runnable {
	final Audio38651 owner;
	final AudioItem item;
	Audio38651$18(Audio38651 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
        @Override
        public final void run() {
		this.owner.removeDialog(3);
		this.owner.cancelRefresh();
		// Unlike the listener path, the refresh restarts before the fields are set.
		this.owner.startRefreshTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.getTrackInfoEdits();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
