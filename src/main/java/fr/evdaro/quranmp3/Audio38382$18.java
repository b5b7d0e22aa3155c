package fr.evdaro.quranmp3;

/**
 * Same track-info display as Audio38382$17 but with no TrackInfo: only the item's title and
 * description are filled, every other field is blanked, then dialog 2 opens.
 */
final class Audio38382$18 implements Runnable
{

    final Audio38382 owner;
    final AudioItem item;

    Audio38382$18(Audio38382 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio38382.access$5300(owner);
        Audio38382.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio38382.access$5100(owner);
        // Set before showDialog so the flag is already true when dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
