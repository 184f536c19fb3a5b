/*
 * Wraps the entries a fetch returns, which showLoadedPlaylist shows as they are.
 */
package com.zenvitia.newoff;

import java.util.List;

/**
 * The entries of a fetched remote playlist.
 */
final class LoadedPlaylist {
    final List<AudioItem> items;

    LoadedPlaylist(List<AudioItem> items) {
        this.items = items;
    }
}
