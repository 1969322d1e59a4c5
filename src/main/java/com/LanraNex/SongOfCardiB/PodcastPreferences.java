/*
 * Reads the chosen player type from the app's default shared preferences and falls back to STREAM
 * when nothing is stored.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a string that names no PlayerType constant,
        // so only enum names may be written under this key.
        return PlayerType.valueOf(name);
    }
}
