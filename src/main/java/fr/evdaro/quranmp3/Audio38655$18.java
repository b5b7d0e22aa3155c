/*
 * Shows dialog 2 after removing dialog 3, using only the item's title and description and clearing
 * artist, album, year and shoutcast. These are the same values Audio38655$17 sets when its
 * TrackInfo is null.
 */
package fr.evdaro.quranmp3;

final class Audio38655$18
  implements Runnable
{
  final Audio38655 audio;
  final AudioItem item;

  Audio38655$18(Audio38655 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio38655.access$5300(this.audio);
    Audio38655.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio38655.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
