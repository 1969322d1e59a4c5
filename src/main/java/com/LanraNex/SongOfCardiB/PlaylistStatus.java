/*
 * Plain constants with no fields or methods, grouped by the load, expand and save steps their
 * names share.
 */
package com.LanraNex.SongOfCardiB;

/** The state of the last Audio180730_PlaylistManager operation, stored by name. */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
