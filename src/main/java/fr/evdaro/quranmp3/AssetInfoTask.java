/*
 * Reads the artist, album and year of one bundled track off the main thread and hands the result
 * to the listener on the main thread. The task takes the descriptor given to execute() and closes
 * it, and it passes null instead of a TrackInfo when reading fails.
 */
package fr.evdaro.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled track from its asset file descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {

        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first argument is read. Offset and length are passed because an asset's
        // descriptor can cover more than the track alone.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Listeners must accept a null info, since any read failure ends here.
            return null;
        } finally {
            try {
                // The retriever's resources are freed on success and failure alike.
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
