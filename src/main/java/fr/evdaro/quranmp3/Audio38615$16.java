/*
 * Callback for a stream metadata lookup on one AudioItem: track data is passed on to Audio38615
 * together with that item, and a message closes the waiting dialog on the UI thread.
 */
package fr.evdaro.quranmp3;

final class Audio38615$16 implements StreamMetadataTask.ResultCallback {
    final Audio38615 outer;
    final AudioItem audioItem;

    Audio38615$16(Audio38615 audio, AudioItem item)
    {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackData(TrackData trackData)
    {
        Audio38615.access$3300(this.outer, this.audioItem, trackData);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // The lookup failed: close the waiting dialog with its message
        this.outer.runOnUiThread(new Audio38615$19(this.outer));
        // The message is kept in lastTrackHtml only for codes -3 and -1; any other code returns
        // once the closing runnable has been handed to runOnUiThread.
        if ((code != -3) && (code != -1))
            return;
        this.outer.lastTrackHtml = message;
    }
}
