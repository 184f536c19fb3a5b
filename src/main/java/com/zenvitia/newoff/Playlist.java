/*
 * Holds a named playlist as four parallel arrays, where index i of files, titles, descriptions and
 * trackTypes describes one item. PlaylistFile reads and writes that data as a Properties file in
 * app-private storage, and PlaylistBuilder collects items by appending arrays before build makes a
 * Playlist. In both nested classes a CANCELLED state is sticky, because setState never overwrites
 * it. Arrays are passed by reference between Playlist, PlaylistFile and the builder, not copied.
 */
package com.zenvitia.newoff;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A playlist: its id, its name and its items, each a file (URL or path), a title, a description
 * and a track type.
 */
public class Playlist {
    final String id;
    final String name;
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    /**
     * Takes over the arrays a PlaylistFile holds.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        this(playlistFile.id, playlistFile.name, playlistFile.files, playlistFile.titles,
                playlistFile.descriptions, playlistFile.trackTypes);
    }

    private Playlist(String id, String name, String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * A playlist's private file: plain text of "key=value" lines.
     */
    static class PlaylistFile {
        enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so isCancelled sees writes from other threads without locking; changes go
         * through setState.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Milliseconds since the epoch: load reads it from the file and save sets it to the
         * current time.
         */
        long timestamp;
        private String id;
        private String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Sets RUNNING, then reads "count", "timestamp", "id", "name" and per-item keys such as
         * "file.0" and "title.0". A missing or non-numeric count or timestamp throws
         * NumberFormatException, an IllegalArgumentException, which ends in FAILED, and a missing
         * id or name also gives FAILED. An I/O failure propagates and leaves the state RUNNING.
         */
        void load(Context context, String fileName) throws IOException {
            setState(PlaylistFileState.RUNNING);
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(fileName)) {
                properties.load(in);
                int count = Integer.parseInt(properties.getProperty("count"));
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                id = properties.getProperty("id");
                name = properties.getProperty("name");
                files = new String[count];
                titles = new String[count];
                descriptions = new String[count];
                trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    // A missing item key leaves a null entry rather than failing.
                    files[i] = properties.getProperty("file." + i);
                    titles[i] = properties.getProperty("title." + i);
                    descriptions[i] = properties.getProperty("description." + i);
                    trackTypes[i] = properties.getProperty("trackType." + i);
                }
                setState(id == null || name == null ? PlaylistFileState.FAILED : PlaylistFileState.FINISHED);
            } catch (IllegalArgumentException ex) {
                setState(PlaylistFileState.FAILED);
            }
        }

        /**
         * Writes the same keys load reads. Properties rejects null values, so id, name and every
         * item must be non-null or setProperty throws NullPointerException, and the other arrays
         * must be at least as long as files. timestamp is updated before the write, even if the
         * write then fails.
         */
        void save(Context context, String fileName) throws IOException {
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("id", id);
            properties.setProperty("name", name);
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("count", Integer.toString(files.length));
            for (int i = 0; i < files.length; i++) {
                properties.setProperty("file." + i, files[i]);
                properties.setProperty("title." + i, titles[i]);
                properties.setProperty("description." + i, descriptions[i]);
                properties.setProperty("trackType." + i, trackTypes[i]);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
        }

        /**
         * Once the state is CANCELLED, every later state change is ignored.
         */
        private synchronized void setState(PlaylistFileState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }

    /**
     * Builds a new playlist from a primed one and the items added to it.
     */
    static class PlaylistBuilder {
        enum PlaylistBuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;
        /**
         * These start empty, so a build without addItems gives an empty playlist, as
         * expandShippedPlaylist does.
         */
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];
        private final String id;
        private final String name;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends each argument to its own array and returns this for chaining; callers must pass
         * arrays of equal length to keep index i describing one item. Example: files ["a"] plus
         * ["b","c"] gives ["a","b","c"].
         */
        PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistBuilderState.RUNNING);
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Returns a Playlist even after cancel; only the state stays CANCELLED.
         */
        Playlist build() {
            setState(PlaylistBuilderState.FINISHED);
            return new Playlist(id, name, files, titles, descriptions, trackTypes);
        }

        /**
         * Unlike setState, this always applies, so a cancel wins over any later addItems or build.
         */
        synchronized void cancel() {
            state = PlaylistBuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistBuilderState.CANCELLED;
        }

        private synchronized void setState(PlaylistBuilderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        /**
         * Always returns a new array: copyOf pads the old one with nulls to the joint length, and
         * arraycopy fills the tail, so a Playlist built earlier keeps its arrays when more items
         * are added.
         */
        private static String[] append(String[] items, String[] more) {
            String[] all = Arrays.copyOf(items, items.length + more.length);
            System.arraycopy(more, 0, all, items.length, more.length);
            return all;
        }
    }
}
