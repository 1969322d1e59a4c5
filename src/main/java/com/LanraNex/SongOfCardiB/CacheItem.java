/*
 * Plain mutable record with public fields; a new item is STOPPED, has an empty path, status NONE
 * and zero progress and position.
 */
package com.LanraNex.SongOfCardiB;

/**
 * What the audio cache keeps for one uri: its file, download progress and status, and the
 * playback state and position the audio screen records for it.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public enum State { QUEUED, DOWNLOADING, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean cached;
    public State state = State.STOPPED;
    public String path = "";
    public int progress;
    public Status status = Status.NONE;
    public int position;

    /** A fresh item, as for a uri the cache does not track. */
    public static CacheItem empty() {
        // A new instance each call, so callers may change it freely.
        return new CacheItem();
    }
}
