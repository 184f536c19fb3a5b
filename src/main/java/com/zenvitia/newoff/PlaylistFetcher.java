/*
 * Fetches one playlist URL on a worker thread and reports either a LoadedPlaylist or an error code
 * back on the main thread. start runs fetch, which checks the status, buffers the body, rejects
 * HTML, then calls parse. parse applies PLS or M3U rules and builds each AudioItem through entry.
 * parse is static and makes no network request.
 */
package com.zenvitia.newoff;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a remote M3U or PLS playlist over HTTP off the main thread and calls back on the main
 * thread. Error codes: the HTTP status; -1 with the reply when it holds no entries; -2 with the
 * message when the connection fails; -3 with the page when the reply is HTML.
 */
final class PlaylistFetcher {

    interface PlaylistListener {
        void onPlaylistLoaded(LoadedPlaylist loadedPlaylist);

        void onError(String error, int statusCode);
    }

    private final String url;
    private final PlaylistListener listener;
    /**
     * Bound to the main looper, so the listener always runs on the main thread although fetch does
     * not.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    PlaylistFetcher(String url, PlaylistListener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(this::fetch).start();
    }

    private void fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Any status below 400 goes on to the body; 4xx and 5xx report the status line
            // message, not the body.
            if (status >= 400) {
                postError(connection.getResponseMessage(), status);
                return;
            }
            String page = read(connection.getInputStream());
            String type = connection.getContentType();
            // The body is read before this check so an HTML reply can reach the listener as the
            // error text; contains also matches types with a charset suffix.
            if (type != null && type.contains("html")) {
                postError(page, -3);
                return;
            }
            LoadedPlaylist playlist = parse(page);
            if (playlist.items.isEmpty()) {
                postError(page, -1);
            } else {
                handler.post(() -> listener.onPlaylistLoaded(playlist));
            }
        } catch (IOException ex) {
            postError(ex.getMessage(), -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postError(String error, int statusCode) {
        handler.post(() -> listener.onError(error, statusCode));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the whole body is buffered in memory and decoded
            // as UTF-8 whatever charset the server names.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static LoadedPlaylist parse(String text) {
        List<AudioItem> items = new ArrayList<>();
        String[] lines = text.split("\r?\n");
        if (text.trim().toLowerCase().startsWith("[playlist]")) {
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                if (key.matches("file\\d+")) {
                    files.put(Integer.valueOf(key.substring(4)), value);
                } else if (key.matches("title\\d+")) {
                    titles.put(Integer.valueOf(key.substring(5)), value);
                }
            }
            // TreeMap iterates by numeric index, so File10 follows File2; titles with no matching
            // file are dropped.
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                items.add(entry(file.getValue(), titles.get(file.getKey())));
            }
        } else {
            String title = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // For #EXTINF:5,One the title is One; it applies only to the next URL line and
                    // is cleared after it.
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.contains("://") && !line.startsWith("#")) {
                    items.add(entry(line, title));
                    title = null;
                }
            }
        }
        return new LoadedPlaylist(items);
    }

    private static AudioItem entry(String file, String title) {
        // A null or empty title falls back to the file URL.
        return new AudioItem(file, title == null || title.isEmpty() ? file : title, "", "track");
    }
}
