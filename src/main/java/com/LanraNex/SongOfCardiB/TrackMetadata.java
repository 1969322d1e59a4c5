/*
 * Holds one status page reading in public fields, plus a single shared instance that stands for no
 * data.
 */
package com.LanraNex.SongOfCardiB;

/**
 * The figures of a SHOUTCAST status page (/7.html). empty() is one shared instance, which callers
 * compare by identity to tell "no metadata".
 */
public class TrackMetadata
{
	/**
	 * The fields are public, so writing to empty() changes it for every caller that holds it.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String streamTitle = "";

	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	public String getStreamTitle()
	{
		// streamTitle is public and may be set to null, and this getter turns that into an empty
		// string.
		return streamTitle != null ? streamTitle : "";
	}
}
