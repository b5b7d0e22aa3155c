/*
 * Runnable that shows the info dialog for an item with no track details: title and URL come from
 * the item, the other info fields are blanked, and dialog 3 gives way to dialog 2.
 */
package fr.evdaro.quranmp3;

final class Audio38301$18
  implements Runnable
{
  final Audio38301 activity;
  final AudioItem item;
  
  Audio38301$18(Audio38301 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    this.activity.startRefreshAnimation();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
