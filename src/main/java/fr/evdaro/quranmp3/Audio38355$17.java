/*
 * Handles a finished track-info lookup: closes dialog 3, cancels the pending request, fills the
 * activity's track-info fields from the item and the result, then shows dialog 2. A null result
 * leaves artist, album and year empty.
 */
package fr.evdaro.quranmp3;

final class Audio38355$17
    implements InfoCallback
{

    final Audio38355 activity;
    final AudioItem item;

    Audio38355$17(Audio38355 Audio38355, AudioItem audioitem)
    {
        activity = Audio38355;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio38355.cancelTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio38355.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // The fields must be set before this call so the dialog is prepared from the new values.
        Audio38355.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
