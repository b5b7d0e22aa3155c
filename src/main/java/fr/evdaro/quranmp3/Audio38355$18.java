/*
 * Shows dialog 2 for an item with no lookup data: only the item's title and description are
 * filled, and every other track-info field is set to an empty string.
 */
package fr.evdaro.quranmp3;

final class Audio38355$18
    implements Runnable
{

    final Audio38355 activity;
    final AudioItem item;

    Audio38355$18(Audio38355 Audio38355, AudioItem audioitem)
    {
        activity = Audio38355;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio38355.cancelTrackInfoRequest(activity);
        // The dialog is prepared here before the fields are set, unlike the lookup callback in
        // Audio38355$17.
        Audio38355.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio38355.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
