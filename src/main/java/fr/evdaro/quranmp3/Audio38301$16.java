/*
 * Callback for one item's stream metadata lookup: a result goes to the activity's showTrackInfo,
 * and a failure is reported on the UI thread.
 */
package fr.evdaro.quranmp3;

final class Audio38301$16
  implements StreamMetadataTask.ResultCallback
{
  final Audio38301 activity;
  final AudioItem item;
  
  Audio38301$16(Audio38301 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackData trackData)
  {
    this.activity.showTrackInfo(this.item, trackData);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // The lookup failed: close the waiting dialog with its message
    this.activity.runOnUiThread(new Audio38301$19(this.activity));
    // Only codes -3 and -1 keep the returned HTML in lastHtml; any other code leaves the field as
    // it was.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.activity.lastHtml = html;
  }
}
