/*
 * Declares the operations on per-track cache records. Every method takes the track's source uri as
 * its key and reads or updates one part of that track's CacheItem: path, cached flag, progress,
 * status, state or play position. cacheDir and createPath give where files go. A single Listener
 * is told the file and new status when a status changes.
 */
package com.LanraNex.SongOfCardiB;

/**
 * The audio cache, keyed by uri: AudioCacheMap holds it and AudioCacheService delegates to it.
 */
public interface ProgressTask {
    interface Listener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    String cacheDir();
    String getFileName(String fromUri);
    CacheItem getItem(String fromUri);
    boolean isTracked(String fromUri);
    void setProgress(String from, int percentage);
    boolean isCached(String fromUri);
    void setCached(String fromUri, boolean value);
    CacheItem.Status getStatus(String fromUri);
    void setStatus(String fromUri, CacheItem.Status status);
    void setProgressAndStatus(String from, int percentage, CacheItem.Status status);
    String createPath(String fromUri);
    void setPath(String fromUri, String path);
    String getPath(String fromUri);
    CacheItem.State getState(String fromUri);
    void setState(String fromUri, CacheItem.State state);
    void setPosition(String fromUri, int position);
    void setListener(Listener listener);
}
