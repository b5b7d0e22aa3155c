/*
 * Receives a lookup result for one item, closes dialog 3 and shows dialog 2. The title and
 * description come from the item. Artist, album and year come from the result, or are blank when
 * it is null, and shoutcast is always blank. Unlike TrackInfoFallbackTask, the buttons are
 * prepared after fixTrackInfo.
 */
package fr.evdaro.quranmp3;

final class TrackInfoResultHandler implements TrackInfoListener {

    final Audio38654 activity;

    final AudioItem item;

    TrackInfoResultHandler(Audio38654 activity, AudioItem item) {

        this.activity = activity;

        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo info) {

        // Remove dialog
        activity.removeDialog(3);

        activity.prepareForBottomDialog();

        activity.trackInfoTitle = item.title;

        if(info != null) {

            activity.trackInfoArtist = info.artist;

            activity.trackInfoAlbum = info.album;

            activity.trackInfoYear = info.year;

        } else {

            activity.trackInfoArtist = "";

            activity.trackInfoAlbum = "";

            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.fixTrackInfo();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoButtons();

        activity.showDialog(2);
    }
}
