/*
 * Shows the track info dialog for one AudioItem once its info arrives. It closes dialog 3, takes
 * the title and description from the item and the artist, album and year from the info, clears the
 * shoutcast field, sets showingTrackInfo and opens dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38615$17 implements TrackInfoListener {
    final Audio38615 outer;
    final AudioItem audioItem;

    Audio38615$17(Audio38615 audio, AudioItem item)
    {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Audio38615.access$5300(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with empty artist, album and year, so nothing from
        // an earlier track remains.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio38615.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio38615.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
