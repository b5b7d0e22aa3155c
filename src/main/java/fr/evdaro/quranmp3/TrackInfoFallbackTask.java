/*
 * Shows dialog 2 for an item without lookup data. It closes dialog 3, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, then calls fixTrackInfo and
 * sets showingTrackInfo before showing.
 */
package fr.evdaro.quranmp3;

final class TrackInfoFallbackTask implements Runnable {

    final Audio38654 activity;

    final AudioItem item;

    TrackInfoFallbackTask(Audio38654 activity, AudioItem item) {

        this.activity = activity;

        this.item = item;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);

        activity.prepareForBottomDialog();

        activity.prepareTrackInfoButtons();

        activity.trackInfoTitle = item.title;

        activity.trackInfoArtist = "";

        activity.trackInfoAlbum = "";

        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.fixTrackInfo();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
