/*
 * Background service that loads a saved AudioCacheMap from an app-private file and reports the
 * outcome by broadcast. The file name arrives in the FILENAME extra, AudioCacheMap.read decodes
 * the file, and the resulting map rides on the LOADED broadcast.
 */
package com.LanraNex.SongOfCardiB;

import android.app.IntentService;
import android.content.Intent;

import java.io.InputStream;

/**
 * Reads the map the saver wrote to the app-private file FILENAME; broadcasts LOADED with
 * AUDIO_CACHE, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Like every IntentService, this handles one intent at a time on a worker thread.
        final String file = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
        final Intent broadcast = new Intent();
        // The try-with-resources closes the stream on every path. Any exception, including a
        // missing file or an unknown enum name inside read, turns the action into ERROR.
        try (InputStream in = openFileInput(file)) {
            broadcast.setAction("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.LOADED")
                    .putExtra("com.LanraNex.SongOfCardiB.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (Exception e) {
            broadcast.setAction("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.ERROR");
        }
        // Both outcomes echo the file name, so a receiver can tell which load finished.
        sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.LanraNex.SongOfCardiB.extra.FILENAME", file));
    }
}
