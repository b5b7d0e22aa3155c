package fr.evdaro.quranmp3;

/**
 * The status of a live stream's server: its status page line "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
final class TrackData {

    /**
     * Shared by every caller of empty(), so its fields must never be written.
     */
    private static final TrackData EMPTY = new TrackData();

    int currentListeners;

    int online;

    int peakListeners;

    int maxListeners;

    /**
     * The unique listener count, the fifth field of the line.
     */
    int totalListeners;

    int bitrate;

    private String title = "";

    /** The one instance that stands for "no status". */
    static TrackData empty() {

        return EMPTY;
    }

    String getTitle() {

        return title;
    }

    /**
     * Parses the status line; the song title may hold commas. Throws IllegalArgumentException
     * (NumberFormatException) for a line that is short or not numbers where numbers belong.
     */
    static TrackData parse(String line) {

        // The limit of 7 keeps further commas in the title: "1,1,2,3,4,128,A, B" gives the title
        // "A, B".
        String[] fields = line.trim().split(",", 7);
        // A title field that is present but empty still passes and gives "".
        if (fields.length < 7)
            throw new IllegalArgumentException("short status line: " + line);
        TrackData data = new TrackData();
        data.currentListeners = Integer.parseInt(fields[0].trim());
        data.online = Integer.parseInt(fields[1].trim());
        data.peakListeners = Integer.parseInt(fields[2].trim());
        data.maxListeners = Integer.parseInt(fields[3].trim());
        data.totalListeners = Integer.parseInt(fields[4].trim());
        data.bitrate = Integer.parseInt(fields[5].trim());
        data.title = fields[6].trim();
        return data;
    }
}
