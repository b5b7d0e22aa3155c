/*
 * Fills the activity's track-info fields from a TrackInfo result, after removing dialog 3, and
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from trackInfo, or become empty strings when it is null.
 */
package fr.evdaro.quranmp3;

final class Audio38655$17 implements InfoCallback
{
    final Audio38655 audio;
    final AudioItem item;

    Audio38655$17(Audio38655 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio38655.access$5300(audio);
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio38655.access$5100(audio);
        // The flag is set before showDialog so that dialog 2 is built with the fields already
        // filled.
        audio.showingTrackInfo = true;
        Audio38655.access$5500(audio);
        audio.showDialog(2);
    }
}
