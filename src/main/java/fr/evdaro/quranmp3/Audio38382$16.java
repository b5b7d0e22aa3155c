/*
 * Fetch callback bound to an owner and an AudioItem: results go to access$3300 with the item,
 * while a failed response posts Audio38382$19 and may keep the text.
 */
package fr.evdaro.quranmp3;

final class Audio38382$16 implements ResultFetcher.ResultCallback
{

    final Audio38382 owner;
    final AudioItem item;

    Audio38382$16(Audio38382 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audio38382.access$3300(owner, item, result);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // The lookup failed: close the waiting dialog with its message
        owner.runOnUiThread(new Audio38382$19(owner));
        // Only codes -3 and -1 keep s in lastHtml; other codes drop it.
        if(i == -3 || i == -1)
            owner.lastHtml = s;
    }
}
