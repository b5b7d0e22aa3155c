/*
 * When track info arrives, closes dialog 3 and fills the activity's track-info fields before
 * showing dialog 2. The title and description always come from the item. Artist, album and year
 * come from the result, or are set blank when it is null. The shoutcast field is always blank.
 */
package fr.evdaro.quranmp3;

final class Audio38473$17 implements TrackInfoListener {
    final Audio38473 activity;
    final AudioItem item;

    Audio38473$17(Audio38473 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDisplay();
        activity.showDialog(2);
    }
}
