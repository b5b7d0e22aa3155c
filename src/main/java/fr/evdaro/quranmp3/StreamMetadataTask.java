package fr.evdaro.quranmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page (/7.html) of a live stream's server and hands its line to the
 * callback as a TrackData; on a failure it calls onPathSelected with the stream's URL and -1
 * (server not reached) or -3 (no readable status line).
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackData> {

    private final ChoiceListener.TrackCallback callback;

    private String url;

    private int failure;

    StreamMetadataTask(ChoiceListener.TrackCallback callback) {

        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... urls) {

        // Only the first URL is used.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Stream servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 10 s each for connecting and for waiting on data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A reachable server with a non-200 answer counts as -3, not -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = -3;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                    page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                // In finally, so a failed read still closes the connection.
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = -1;
            return null;
        }
        // Keeps the text between <body> and </body>, case-insensitive across lines; a page with no
        // body tags passes unchanged.
        String line = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "");
        try {
            return TrackData.parse(line);
        } catch (IllegalArgumentException e) {
            failure = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {

        // url and failure were set in doInBackground; failure matters only when data is null.
        if (data != null)
            callback.onTrackInfoReady(data);
        else
            callback.onPathSelected(url, failure);
    }
}
