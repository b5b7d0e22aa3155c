/*
 * Shows the item's own title and description, with every other track-info field blank, after
 * closing dialog 3, and then opens dialog 2. Unlike the listener callback, it resets the display
 * before setting the fields rather than after.
 */
package fr.evdaro.quranmp3;

final class Audio38473$18 implements Runnable {
    final Audio38473 activity;
    final AudioItem item;

    Audio38473$18(Audio38473 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.resetTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
