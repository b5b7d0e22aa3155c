/*
 * Closes dialog 3, fills the owner's track-info fields from the item alone, leaving artist, album,
 * year and the shoutcast field blank, and opens dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38611$18 implements Runnable {

    final Audio38611 owner;
    final AudioItem item;

    Audio38611$18(Audio38611 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio38611.clearTrackInfo(owner);
        // The state is reset before the fields are set here.
        Audio38611.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
                owner.trackInfoAlbum =
                        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio38611.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
