/*
 * Drives the playlist manager service through start intents and checks the local broadcasts it
 * sends back. Each step starts an intent, then runs the host until a broadcast whose action ends
 * with the expected suffix arrives. That broadcast is removed from the record and its STATUS extra
 * is returned. The current playlist is static state shared with the service, so tests set or clear
 * it before saving, loading or expanding. Files written with openFileOutput are the ones LOAD
 * reads by name.
 */
package com.zenvitia.newoff;

import static com.zenvitia.newoff.Audio435513_PlaylistManager.getCurrentPlaylist;
import static com.zenvitia.newoff.Audio435513_PlaylistManager.readStatus;
import static com.zenvitia.newoff.Audio435513_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.zenvitia.newoff.Audio435513.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts.
     */
    static final String EXTRA = "com.zenvitia.newoff.PlaylistManager.extra.";
    final Host host = new Host();
    /**
     * Registered at field setup, after the Host constructor has reset the broadcast manager, so
     * only this test's broadcasts are recorded.
     */
    final List<Intent> got = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");

    Intent action(String name) {
        // The explicit component lets Host.deliver resolve the service class.
        return new Intent(PREFIX + "action." + name, null, host.app, Audio435513_PlaylistManager.class);
    }

    Intent expand() {
        // Resource ids of four parallel arrays that expansion appends to the current playlist.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    String run(Intent intent, String broadcast) throws Exception {
        // A null intent only waits for a broadcast caused by earlier work.
        if (intent != null) {
            host.app.startService(intent);
        }
        Intent[] found = new Intent[1];
        // The stream is lazy, so peek stores only the first match. Removing it means a later wait
        // for the same suffix needs a new broadcast. If got holds LOADED and SAVED, waiting for
        // SAVED takes the second entry. orElse(false) keeps the poll going.
        assertTrue(broadcast, host.runUntil(() -> got.stream().filter(i -> i.getAction().endsWith(broadcast))
                .peek(i -> found[0] = i).findFirst().map(got::remove).orElse(false)));
        return found[0].getStringExtra(EXTRA + "STATUS");
    }

    static Playlist playlist(String... files) {
        // The titles, descriptions and track types have two entries each, so callers pass two
        // files.
        return new Playlist.PlaylistBuilder("id7", "Seven").addItems(files, new String[] {"T1", "T2"},
                new String[] {"D1", "D2"}, new String[] {"track", "playlist"}).build();
    }

    void write(String file, String text) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(file, 0)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        setCurrentPlaylist(playlist("a.mp3", "b.m3u"));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "mine"), "PLAYLIST_SAVED");
        // Clearing the playlist before loading proves the result comes from the file.
        setCurrentPlaylist(null);
        run(Audio435513_PlaylistManager.buildLoadIntent(host.app, "mine"), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("id7 Seven", loaded.id + " " + loaded.name);
        assertArrayEquals(new String[] {"a.mp3", "b.m3u", "T1", "T2", "D1", "D2", "track", "playlist"},
                new String[] {loaded.files[0], loaded.files[1], loaded.titles[0], loaded.titles[1],
                    loaded.descriptions[0], loaded.descriptions[1], loaded.trackTypes[0], loaded.trackTypes[1]});

        setCurrentPlaylist(null);
        // Saving with no current playlist ends in an ERROR broadcast.
        assertEquals("ERROR_SAVING", run(action("SAVE").putExtra(EXTRA + "FILENAME", "mine"), "ERROR"));
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        // A missing file and an empty name fail through different broadcasts.
        assertEquals("NOT_FOUND", run(Audio435513_PlaylistManager.buildLoadIntent(host.app, "none"), "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", run(Audio435513_PlaylistManager.buildLoadIntent(host.app, ""), "ERROR"));
        // The timestamp is 60 s old, so a 30 s limit rejects it as STALE and a 90 s limit,
        // overwriting the extra on the same intent, accepts it.
        write("old", "id=x\nname=y\ncount=0\ntimestamp=" + (System.currentTimeMillis() - 60000));
        Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", "old");
        assertEquals("STALE", run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L), "PLAYLIST_NOT_LOADED"));
        run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 90000L), "PLAYLIST_LOADED");
        write("junk", "no playlist here");
        // An unparseable file reports ERROR_LOADING on PLAYLIST_NOT_LOADED, not on ERROR.
        assertEquals("ERROR_LOADING", run(Audio435513_PlaylistManager.buildLoadIntent(host.app, "junk"), "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandAppendsArraysAndSaves() throws Exception {
        setCurrentPlaylist(playlist("a.mp3", "b.m3u"));
        run(expand().putExtra(EXTRA + "FILENAME", "big").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
        String[] shipped = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] files = getCurrentPlaylist().files;
        // Expansion also hands the service's player the same playlist instance.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(2 + shipped.length, files.length);
        // New entries follow the two existing ones, so index 2 holds the first shipped file.
        assertEquals("b.m3u " + shipped[0], files[1] + " " + files[2]);
        // The save requested by SAVE_AFTER_EXPANDING sends its own broadcast after the expansion
        // one.
        run(null, "PLAYLIST_SAVED");
        setCurrentPlaylist(null);
        run(Audio435513_PlaylistManager.buildLoadIntent(host.app, "big"), "PLAYLIST_LOADED");
        assertArrayEquals(files, getCurrentPlaylist().files);

        setCurrentPlaylist(null);
        // Expanding without a current playlist fails.
        assertEquals("ERROR_EXPANDING", run(expand(), "ERROR"));
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpansion() throws Exception {
        assertEquals("CANCELLED_LOADING", cancelAfter(Audio435513_PlaylistManager.buildLoadIntent(host.app, "x")));
        setCurrentPlaylist(playlist("a.mp3", "b.m3u"));
        assertEquals("CANCELLED_EXPANDING", cancelAfter(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        // Every broadcast was consumed by run, so none of the cancelled jobs reported success.
        assertEquals(0, got.size());
    }

    String cancelAfter(Intent job) throws Exception {
        // Creating the instance first exposes its worker looper before any job reaches it.
        Audio435513_PlaylistManager manager = host.service(Audio435513_PlaylistManager.class);
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
        // Pausing the worker keeps the job queued until CANCEL has been delivered too.
        worker.pause();
        host.app.startService(job);
        host.app.startService(action("CANCEL"));
        host.deliver();
        worker.unPause();
        // Once unpaused, the worker reports the cancelled job as an ERROR broadcast carrying its
        // status.
        String status = run(null, "ERROR");
        // Draining the worker and the start queue keeps leftover work from reaching the next call.
        worker.idle();
        host.deliver();
        return status;
    }
}
