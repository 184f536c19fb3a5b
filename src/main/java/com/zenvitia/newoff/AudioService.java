/*
 * Keeps the last loaded or expanded playlist in a static field, which each of the two methods
 * simply replaces.
 */
package com.zenvitia.newoff;

/**
 * The playback side's record of the playlist it plays from. No playback exists in this code.
 */
final class AudioService {

    static Playlist playlist;

    static void playlistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
