package com.zenvitia.newoff;

/**
 * Track-info callback for one item. It fills the activity's track-info fields, then shows dialog
 * 2.
 */
final class Audio435513$17 implements TrackInfoListener {

	final Audio435513 audio;
	
	final AudioItem item;
	
    Audio435513$17(Audio435513 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // implementation of TrackInfoListener interface

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio435513.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio435513.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio435513.access$5500(audio);
        audio.showDialog(2); 
    }

}
