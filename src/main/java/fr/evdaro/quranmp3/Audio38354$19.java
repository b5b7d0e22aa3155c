/*
 * Runnable posted on the UI thread when a track lookup fails: it removes dialog 3 and shows a long
 * toast.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38354$19
  implements Runnable
{
  final Audio38354 activity;
  
  Audio38354$19(Audio38354 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
