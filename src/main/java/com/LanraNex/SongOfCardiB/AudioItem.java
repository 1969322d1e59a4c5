/*
 * One playable track, carrying its uri, display text and Type. Its behaviour depends on the uri:
 * hasLink and isCacheable test a normalized form, and isSameTrack compares tracks by normalized
 * uri alone. equals and hashCode, by contrast, use every field. The Parcelable form writes the
 * fields in a fixed order, with the type as its enum name.
 */
package com.LanraNex.SongOfCardiB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/** One track of a playlist. It travels in intents and saved instance state as a Parcelable. */
public class AudioItem implements Parcelable
{
	/** From the track_types array: "asset" (file in assets), "file" (file at a web address), "stream" (live stream). */
	public enum Type
	{
		ASSET, FILE, STREAM;

		public boolean isStream()
		{
			return this == STREAM;
		}

		/** Case-insensitive; an unknown or missing type gives ASSET. */
		public static Type parse(String trackType)
		{
			// Example: "  Stream " becomes "stream", which gives STREAM, while null or "mp3" gives
			// ASSET.
			String s = trackType != null ? trackType.trim().toLowerCase(Locale.US) : "";
			if ("file".equals(s))
				return FILE;
			if ("stream".equals(s))
				return STREAM;
			return ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", Type.ASSET);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** True when the uri is a web address (http or https). */
	public boolean hasLink()
	{
		String u = normalizeUri(uri);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** A file at a web address: neither an asset nor a stream. */
	public boolean isCacheable()
	{
		// Only this case is eligible for the audio cache; assets and streams are not.
		return type == Type.FILE && hasLink();
	}

	/**
	 * Trims, lower-cases the scheme and host and drops a trailing slash, e.g.
	 * " HTTP://Example.COM/a/B.mp3/ " gives "http://example.com/a/B.mp3". Null gives "".
	 */
	public static String normalizeUri(String uri)
	{
		if (uri == null)
			return "";
		String u = uri.trim();
		int scheme = u.indexOf("://");
		// This needs at least one character before "://", so an input like "://x" is left
		// unlowered.
		if (scheme > 0)
		{
			int end = scheme + 3;
			// The host ends at the first '/', '?' or '#', so only the scheme and host are
			// lower-cased and the path keeps its case.
			while (end < u.length() && "/?#".indexOf(u.charAt(end)) < 0)
				end++;
			u = u.substring(0, end).toLowerCase(Locale.US) + u.substring(end);
		}
		// Trailing slashes are removed one at a time, but a lone "/" and an ending "://" are kept.
		while (u.length() > 1 && u.endsWith("/") && !u.endsWith("://"))
			u = u.substring(0, u.length() - 1);
		return u;
	}

	/** Same track: both present and their normalized uris equal. */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Only the uris are compared, so two items with different titles but equal normalized uris
		// count as the same track.
		return a != null && b != null && normalizeUri(a.uri).equals(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ValueUtils.areEqual(uri, other.uri) && ValueUtils.areEqual(title, other.title)
				&& ValueUtils.areEqual(description, other.description) && ValueUtils.areEqual(artist, other.artist)
				&& ValueUtils.areEqual(album, other.album) && ValueUtils.areEqual(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		// This hashes the same seven fields that equals compares, which keeps the two methods
		// consistent.
		return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		public AudioItem createFromParcel(Parcel in)
		{
			// This reads in the order writeToParcel wrote: uri, title, description, then artist,
			// album, year and type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// A null name restores a null type; any other name must match a Type constant.
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
