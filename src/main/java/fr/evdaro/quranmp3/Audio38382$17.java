package fr.evdaro.quranmp3;

/**
 * Fills the owner's track-info fields from a TrackInfo, using the item's title and description,
 * then swaps dialog 3 for dialog 2.
 */
final class Audio38382$17 implements TrackInfoListener
{

    final Audio38382 owner;
    final AudioItem item;

    Audio38382$17(Audio38382 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio38382.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank rather than keeping earlier values.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio38382.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio38382.access$5500(owner);
        // Shown last, after every field and showingTrackInfo are set.
        owner.showDialog(2);
    }
}
