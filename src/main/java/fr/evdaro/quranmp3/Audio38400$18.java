/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, clearing the
 * artist, album, year and stream fields, as when no track info is available.
 */
package fr.evdaro.quranmp3;

final class Audio38400$18 implements Runnable {
    final Audio38400 this$0;
    final AudioItem tvItem;

    Audio38400$18(Audio38400 audio38400, AudioItem audioItem) {
        this$0 = audio38400;
        tvItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio38400.access$5300(this$0);
        Audio38400.access$5500(this$0);
        this$0.infoTitle = tvItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = tvItem.description;
        Audio38400.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
