/*
 * Background service that writes the AudioCacheMap from the AUDIO_CACHE extra to the app-private
 * file named in FILENAME. It then broadcasts SAVED or ERROR with the file name echoed back.
 */
package com.LanraNex.SongOfCardiB;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME; broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
        // If the extra is missing, the map is null. The resulting exception in write is caught and
        // reported as ERROR.
        final AudioCacheMap cache = intent.getParcelableExtra("com.LanraNex.SongOfCardiB.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = openFileOutput(file, MODE_PRIVATE)) {
            cache.write(out);
        } catch (Exception e) {
            result = "ERROR";
        }
        // The result string becomes the last part of the action, giving either the SAVED broadcast
        // or the ERROR broadcast.
        sendBroadcast(new Intent("com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.LanraNex.SongOfCardiB.extra.FILENAME", file));
    }
}
