package com.zenvitia.newoff;

/**
 * Shows the track-info dialog for an item using only its title and description. Artist, album,
 * year and shoutcast are left empty.
 */
final class Audio435513$18 implements Runnable {

	final Audio435513 audio;
	
	final AudioItem item;
	
    Audio435513$18(Audio435513 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // implementation of Runnable interface

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio435513.access$5300(audio);
        Audio435513.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio435513.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
