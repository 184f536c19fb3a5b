package com.zenvitia.newoff;

/**
 * Playlist callback bound to one item. A loaded playlist is passed back to the activity together
 * with that item.
 */
final class Audio435513$16 implements PlaylistFetcher.PlaylistListener {

	final Audio435513 audio;
	
	final AudioItem item;
	
    Audio435513$16(Audio435513 audio, AudioItem item) {
        this.audio = audio;
    	this.item = item;
    }
    
    // implementation of PlaylistListener interface

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist loadedPlaylist) {
        Audio435513.access$3300(audio, item, loadedPlaylist);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Only codes -3 and -1 store the error text as the last failed page. Other codes are
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastFailedPage = error;
                break;
        }
    }

}
