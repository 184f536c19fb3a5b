package com.zenvitia.newoff;

import android.widget.Toast;

final class Audio435513$19 implements Runnable {

	final Audio435513 audio;
	
    Audio435513$19(Audio435513 audio) {
        this.audio = audio;
    }
    
    // implementation of Runnable interface

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Removes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

}
