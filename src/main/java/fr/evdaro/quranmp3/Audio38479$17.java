/*
 * Callback that fills the outer activity's track fields when track information arrives. It closes
 * dialog 3, takes the title and description from the item, and takes artist, album and year from
 * the result, or blanks them if null. Then it shows dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38479$17 implements InfoCallback {
	final Audio38479 outer;
	final AudioItem item;
	
	Audio38479$17(Audio38479 outer,AudioItem item) {
		this.outer=outer;
		this.item=item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.saveInvestitureInfo();
		outer.trackTitle=item.title;
		// A null result still shows dialog 2, with empty artist, album and year.
		if (trackInfo!=null) {
			outer.trackArtist=trackInfo.artist;
			outer.trackAlbum=trackInfo.album;
			outer.trackYear=trackInfo.year;
		} else {
			outer.trackArtist="";
			outer.trackAlbum="";
			outer.trackYear="";
		}
		outer.trackShoutcast="";
		outer.trackDescription=item.description;
		outer.updateHelpEntryFlags();
		outer.showingTrackInfo=true;
		outer.throwAway();
		outer.showDialog(2);
	}
}
