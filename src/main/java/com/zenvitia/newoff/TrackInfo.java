/*
 * Immutable holder of three tag strings, which TrackInfoListener.onTrackInfo receives as one
 * value.
 */
package com.zenvitia.newoff;

/**
 * A track's tags; each is null where the track has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
