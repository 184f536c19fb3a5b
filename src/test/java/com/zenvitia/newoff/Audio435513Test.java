/*
 * Runs the launcher activity and PlaylistFetcher against a local HttpServer that serves a fixed
 * M3U, a PLS, an HTML page and a plain-text body, and 404 for any other path. Each test builds its
 * activity through start, which waits for the list to fill and returns it; shown reads the rows
 * back as displayed. Tests that need the shipped playlist clear the static current playlist first,
 * and stop shuts the server and destroys the activity after every test.
 */
package com.zenvitia.newoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio435513Test {
    final Host host = new Host();
    /**
     * JUnit builds a new instance per test, so every test gets its own server on a free port
     * picked by binding port 0.
     */
    final HttpServer server = serve();
    final String url = "http://127.0.0.1:" + server.getAddress().getPort();
    ActivityController<Audio435513> controller;
    Audio435513 activity;

    static HttpServer serve() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Paths other than the four known ones get a null reply, which becomes a 404 with
                // body missing.
                String[] reply = path.equals("/list.m3u") ? new String[] {"audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:5,One\nhttp://a/1.mp3\n\nhttp://a/2.mp3\n"}
                    : path.equals("/list.pls") ? new String[] {"audio/x-scpls",
                        "[playlist]\nFile1=http://a/1.mp3\nTitle1=First\nFile2=http://a/2.mp3\nNumberOfEntries=2\n"}
                    : path.equals("/page") ? new String[] {"text/html", "<html>moved</html>"}
                    : path.equals("/empty") ? new String[] {"text/plain", "nothing here"} : null;
                exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : reply[0]);
                byte[] body = (reply == null ? "missing" : reply[1]).getBytes();
                exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception ex) {
            // A server that cannot start fails the test while the instance is being built.
            throw new AssertionError(ex);
        }
    }

    @After
    public void stop() {
        server.stop(0);
        if (controller != null) {
            controller.destroy();
        }
    }

    ListView start() throws Exception {
        // Destroys the earlier activity so a second start in one test leaves only one alive.
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(Audio435513.class).setup();
        activity = controller.get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(host.runUntil(() -> list.getCount() > 0));
        return list;
    }

    static List<Object> shown(ListView list) throws Exception {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i));
        }
        return titles;
    }

    @Test
    public void firstStartListsShippedPlaylistAndNextStartLoadsIt() throws Exception {
        // Clears static current-playlist state left by other tests, so the activity falls back to
        // the shipped playlist.
        Audio435513_PlaylistManager.setCurrentPlaylist(null);
        List<Object> shipped = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(shipped, shown(start()));
        // The first start must reach SAVED; the second start, with static state cleared again, is
        // expected to list the same titles with status FRESH.
        assertTrue(host.runUntil(() -> Audio435513_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
        Audio435513_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(shipped, shown(start()));
        assertEquals(PlaylistStatus.FRESH, Audio435513_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tappingARemotePlaylistListsItsEntries() throws Exception {
        String[] files = {url + "/missing", url + "/page", url + "/list.m3u"};
        // Saves three playlist-type entries under the name playlist, so start lists them at
        // positions 0 missing, 1 page and 2 list.m3u.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("p", "P").addItems(files, new String[] {"M", "H", "L"},
                new String[] {"", "", ""}, new String[] {"playlist", "playlist", "playlist"}).build())
                .save(host.app, "playlist");
        ListView list = start();
        // Position 1 replies text/html, which PlaylistFetcher reports as -3 with the page,
        // recorded in lastFailedPage.
        shadowOf(list).performItemClick(1);
        assertTrue(host.runUntil(() -> activity.lastFailedPage != null));
        assertEquals("<html>moved</html>", activity.lastFailedPage);
        shadowOf(list).performItemClick(0);
        // A 404 gives no state change to wait for, so the sleep lets the fetch thread finish and
        // deliver runs its posted callback; lastFailedPage staying the same shows a non-HTML error
        // leaves it alone.
        Thread.sleep(300);
        host.deliver();
        assertEquals("<html>moved</html>", activity.lastFailedPage);
        shadowOf(list).performItemClick(2);
        assertTrue(host.runUntil(() -> list.getCount() == 2));
        // Only the first URL follows an #EXTINF line, so the second row is titled with its own
        // URL.
        assertEquals(Arrays.asList("One", "http://a/2.mp3"), shown(list));
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        Audio435513_PlaylistManager.setCurrentPlaylist(null);
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);
        DataSource first = DataSource.toDataSource(files[0], null);
        // Metadata is keyed by data source: file 0 gets artist and year, file 1 throws, file 2 has
        // no tags.
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1], null), new RuntimeException());
        ListView list = start();

        longPress(list, 0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The ProgressDialog is showing right after the long press, before the tags arrive.
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        // Only tags that were found get a line; album has none here.
        assertEquals("Morning\nArtist: Ann\nYear: 1999\n" + descriptions[0], trackInfo());
        assertNull(shadowOf(activity).getDialogById(3));

        longPress(list, 2);
        assertEquals("Radio\n" + descriptions[2], trackInfo());

        longPress(list, 1);
        String unable = host.app.getString(R.string.unable_to_get_track_info);
        assertTrue(host.runUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    void longPress(ListView list, int position) {
        // Calls the listener directly with a null view, so only position and id reach it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    String trackInfo() throws Exception {
        String[] message = new String[1];
        assertTrue(host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skips the progress dialog and waits for a showing AlertDialog; the array lets the
            // lambda hand out its message.
            if (dialog instanceof ProgressDialog || !(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                return false;
            }
            message[0] = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
            return true;
        }));
        return message[0];
    }

    String fetch(String path) throws Exception {
        String[] result = new String[1];
        // The one-slot array is filled by whichever callback runs: loaded playlists become
        // title=file pairs each followed by a space, errors become status:message.
        new PlaylistFetcher(url + path, new PlaylistFetcher.PlaylistListener() {
            @Override
            public void onPlaylistLoaded(LoadedPlaylist playlist) {
                StringBuilder text = new StringBuilder();
                for (AudioItem item : playlist.items) {
                    text.append(item.title).append('=').append(item.file).append(' ');
                }
                result[0] = text.toString();
            }

            @Override
            public void onError(String error, int statusCode) {
                result[0] = statusCode + ":" + error;
            }
        }).start();
        assertTrue(host.runUntil(() -> result[0] != null));
        return result[0];
    }

    @Test
    public void fetcherParsesPlaylistsAndReportsErrors() throws Exception {
        // The second M3U entry has no #EXTINF, so its title is its URL.
        assertEquals("One=http://a/1.mp3 http://a/2.mp3=http://a/2.mp3 ", fetch("/list.m3u"));
        // NumberOfEntries is ignored and File2 has no Title2, so it falls back the same way.
        assertEquals("First=http://a/1.mp3 http://a/2.mp3=http://a/2.mp3 ", fetch("/list.pls"));
        assertEquals("-3:<html>moved</html>", fetch("/page"));
        // Plain text with no :// line parses to no entries, hence -1 with the body.
        assertEquals("-1:nothing here", fetch("/empty"));
        assertTrue(fetch("/missing").startsWith("404:"));
        server.stop(0);
        // With the server stopped the connection fails as an IOException, reported as -2.
        assertTrue(fetch("/list.m3u").startsWith("-2:"));
    }
}
