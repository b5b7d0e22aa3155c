/*
 * Fills the activity's track-info fields from the item alone, with title and description set and
 * artist, album, year and shoutcast left empty, then swaps dialog 3 for dialog 2.
 */
package fr.evdaro.quranmp3;

final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio38652 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio38652 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoFields();
		// Preparation runs before the fields are assigned, while TrackInfoLoadedListener prepares
		// only after binding.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoToViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
