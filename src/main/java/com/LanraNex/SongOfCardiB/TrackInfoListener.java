/*
 * Callback that receives one TrackInfo once a fetch has produced it.
 */
package com.LanraNex.SongOfCardiB;

public interface TrackInfoListener
{
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
