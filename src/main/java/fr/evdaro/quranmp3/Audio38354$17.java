/*
 * Track-info listener that copies the item's title and URL, plus the artist, album and year of a
 * non-null TrackInfo, into the activity. It then removes dialog 3, refreshes the views, sets
 * showingTrackInfo and shows dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38354$17
  implements TrackInfoListener
{
  final Audio38354 activity;
  final AudioItem item;
  
  Audio38354$17(Audio38354 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      // A null TrackInfo blanks these three fields rather than leaving values from an earlier
      // track.
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.startRefreshAnimation();
    this.activity.showDialog(2);
  }
}
