package fr.evdaro.quranmp3;

final class Audio38355$16
    implements ChoiceListener.TrackCallback
{

    final Audio38355 activity;
    final AudioItem item;

    Audio38355$16(Audio38355 Audio38355, AudioItem audioitem)
    {
        activity = Audio38355;
        item = audioitem;
    }

    @Override
    public final void onTrackData(TrackData trackdata)
    {
        Audio38355.showTrackData(activity, item, trackdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The lookup failed: close the waiting dialog with its message
        activity.runOnUiThread(new Audio38355$19(activity));
        // Only error codes -3 and -1 keep the message in badHtml; any other error keeps nothing.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            activity.badHtml = s;
            return;
        }
    }
}
