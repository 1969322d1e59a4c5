/*
 * An enum with a single player type, STREAM.
 */
package com.LanraNex.SongOfCardiB;

public enum PlayerType {
    STREAM
}
