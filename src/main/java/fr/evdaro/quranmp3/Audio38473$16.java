package fr.evdaro.quranmp3;

/**
 * Callback for a track-metadata lookup that passes results to the activity.
 */
final class Audio38473$16 implements StreamMetadataTask.ResultCallback {
    final Audio38473 activity;
    final AudioItem item;

    Audio38473$16(Audio38473 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackData data) {
        activity.onTrackInfoLoaded(item, data);
    }

    @Override
    public final void onError(String s, int i) {
        // The lookup failed: close the waiting dialog with its message
        activity.runOnUiThread(new Audio38473$19(activity));
        // Only error codes -3 and -1 keep the returned text; other errors keep nothing.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
