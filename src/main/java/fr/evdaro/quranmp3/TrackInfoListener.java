package fr.evdaro.quranmp3;

/**
 * Told the artist, album and year read from a track, or null when it has none.
 */
interface TrackInfoListener {

    /**
     * Called from onPostExecute, so on the main thread; info may be null.
     */
    void onTrackInfoReceived(TrackInfo info);
}
