/*
 * Plain holder filled by a track info fetch and handed to TrackInfoListener; any field left unset
 * is null.
 */
package com.LanraNex.SongOfCardiB;

/**
 * Artist, album and year of a track.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
