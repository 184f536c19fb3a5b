/*
 * Callback that receives one TrackInfo per call to onTrackInfo.
 */
package com.zenvitia.newoff;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
