/*
 * An immutable entry passed from playlists and fetched pages to the list screen; its track type
 * decides how a tap or long press treats it.
 */
package com.zenvitia.newoff;

/**
 * One entry the screen lists: a track or a playlist, by its file (URL or path).
 */
final class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
