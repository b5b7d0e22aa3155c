/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description. It
 * clears the artist, album, year and shoutcast fields, so nothing from an earlier track shows.
 */
package fr.evdaro.quranmp3;

final class Audio38479$18 implements Runnable {
	final Audio38479 outer;
	final AudioItem item;
	
	Audio38479$18(Audio38479 outer,AudioItem item) {
		this.outer=outer;
		this.item=item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
	    outer.saveInvestitureInfo();
	    outer.throwAway();
		outer.trackTitle=item.title;
		outer.trackArtist="";
		outer.trackAlbum="";
		outer.trackYear="";
		outer.trackShoutcast="";
		outer.trackDescription=item.description;
		outer.updateHelpEntryFlags();
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
}
