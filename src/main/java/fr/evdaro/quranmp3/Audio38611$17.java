/*
 * Handles track info for one AudioItem: closes dialog 3, clears the owner's track-info fields and
 * refills them from the item and from info, blank when info is null, then marks the info as
 * showing and opens dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38611$17 implements TrackInfoListener {

    final Audio38611 owner;
    final AudioItem item;

    Audio38611$17(Audio38611 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio38611.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio38611.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        // Unlike the Runnable in $18, the state reset here comes after the fields are filled.
        Audio38611.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}
