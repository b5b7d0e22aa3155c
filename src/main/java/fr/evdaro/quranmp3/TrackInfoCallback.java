/*
 * Passes the track lookup result for one AudioItem back to the Audio38654 activity. A ready result
 * is shown with showTrackInfo. onPathSelected always posts TrackInfoErrorTask to the UI thread.
 */
package fr.evdaro.quranmp3;

final class TrackInfoCallback implements ChoiceListener.TrackCallback {

    final Audio38654 activity;

    final AudioItem item;

    TrackInfoCallback(Audio38654 activity, AudioItem item) {

        this.activity = activity;

        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackData trackData) {

        activity.showTrackInfo(item, trackData);
    }

    @Override
    public final void onPathSelected(String selectedPath, int availableSpaceMiB) {

        // -3 falls through to -1, so either code stores the path in lastBadHtml. Any other value
        // stores nothing but still leads to the error task.
        switch(availableSpaceMiB) {

            case -3 :

            case -1 : {

                activity.lastBadHtml = selectedPath;

                break;
            }
        }

        // The lookup failed: close the waiting dialog with its message
        activity.runOnUiThread(new TrackInfoErrorTask(activity));
    }
}
