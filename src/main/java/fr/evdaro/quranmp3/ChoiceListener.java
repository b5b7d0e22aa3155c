package fr.evdaro.quranmp3;

/**
 * Listeners of the track details lookups.
 */
interface ChoiceListener {

    /**
     * Told the status of a live stream's server, or, on a failure, the stream's URL with a
     * negative code: -1 when the server could not be reached, -3 when its status page could not
     * be read.
     */
    interface TrackCallback {

        /**
         * Gets either the server's status or, on failure, the URL with its negative code.
         */
        void onTrackInfoReady(TrackData trackData);

        void onPathSelected(String selectedPath, int availableSpaceMiB);
    }
}
