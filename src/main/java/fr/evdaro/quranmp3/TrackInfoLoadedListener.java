/*
 * Shows the track info it receives for an item: it clears the fields, takes the title and
 * description from the item and the artist, album and year from the info, binds them, then shows
 * dialog 2.
 */
package fr.evdaro.quranmp3;

final class TrackInfoLoadedListener
implements TrackInfoListener
{
	final Audio38652 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio38652 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.resetTrackInfoFields();
		audio.trackInfoTitle = item.title;
		// A null info is accepted, and the three info-based fields fall back to empty strings.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoToViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
