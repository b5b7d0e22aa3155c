/*
 * Closes dialog 3, then opens the track info dialog for one AudioItem using only its title and
 * description; artist, album, year and shoutcast are cleared so nothing from an earlier track
 * shows.
 */
package fr.evdaro.quranmp3;

final class Audio38615$18 implements Runnable {
    final Audio38615 outer;
    final AudioItem audioItem;

    Audio38615$18(Audio38615 audio, AudioItem item)
    {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audio38615.access$5300(this.outer);
        Audio38615.access$5500(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio38615.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
