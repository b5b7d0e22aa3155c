package fr.evdaro.quranmp3;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year of a track, as its tags give them.
 */
final class TrackInfo {

    String artist;

    String album;

    String year;

    /**
     * Reads the tags of the retriever's data source; null when it has none of the three.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {

        // Any one tag is enough, so the other fields may still be null.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track without any of the three tags reports null rather than an empty info.
        if (info.artist == null && info.album == null && info.year == null)
            return null;
        return info;
    }
}
