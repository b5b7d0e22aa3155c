package fr.evdaro.quranmp3;

/**
 * {@link StreamMetadataTask.ResultCallback} that shows the retrieved track info for an {@link AudioItem}.
 */
final class Audio38611$16 implements StreamMetadataTask.ResultCallback {

    final Audio38611 owner;
    final AudioItem item;

    Audio38611$16(Audio38611 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackData td)
    {
        owner.showTrackInfo(item, td);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
    // The lookup failed: close the waiting dialog with its message
    owner.runOnUiThread(new Audio38611$19(owner));
    // Only these two error codes keep the response body; other failures keep nothing.
    if ((errorCode == -3 || errorCode == -1))
        owner.lastBadHtml = response;
    }
}
