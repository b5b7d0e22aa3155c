/*
 * Reads a URL track's artist, album and year on a background thread and hands the TrackInfo to the
 * listener on the main thread. The listener gets null when the track has none of the three tags or
 * when reading fails.
 */
package fr.evdaro.quranmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a track at a URL.
 */
final class UrlMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {

        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, and the details test registers its shadow metadata under
            // this same URL and empty map, so the lookup keys match.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of setDataSource or of reading the tags reports null, the same
            // as a track without tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        listener.onTrackInfoReceived(info);
    }
}
