/*
 * Holds a track list with a current index and steps through it in track order or in a drawn
 * shuffle order, under the chosen repeat mode. moveToNext and moveToPrevious work in play
 * positions: getPlayPosition maps the current index to a position, redrawing shuffleOrder when it
 * does not fit, and getIndexAt maps the new position back. PlaylistExpander builds playlists from
 * parallel string arrays and can be cancelled from another thread; PlaylistLoader saves a playlist
 * as JSON and reads it back for the Playlist(PlaylistLoader, Context) constructor. All shuffles
 * draw from one shared static Random.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with its current index and play order. SEQUENTIAL follows tracks; SHUFFLE
 * follows shuffleOrder, a permutation of the track indexes.
 */
public class Playlist
{
	public enum UpdateMode { AUTOMATIC, MANUAL }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The random source shuffle() draws from, created by checkInitialized(). */
	private static Random random;

	public String id;
	public String name;
	public String title;
	public String description;
	public String className;
	/** The asset folder of the files, empty when they lie at the top of assets. */
	public String folder = "";
	public String source;
	public String version;
	public String category;
	public String options;
	public ArrayList<AudioItem> tracks = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder;
	/**
	 * Neither saved by PlaylistLoader nor copied by the loader constructor, so it starts Stopped
	 * after a reload.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	/**
	 * May point past the end after tracks change; getCurrentIndex then answers 0. Only
	 * setCurrentIndex, the move methods and the loader write it.
	 */
	private int currentIndex;

	private Playlist()
	{
	}

	/** Builds the playlist that loader read. */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// Needs a loader whose load() reached READ, since only then is its playlist set; the
		// tracks and shuffleOrder lists are taken over, not copied.
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		title = p.title;
		description = p.description;
		className = p.className;
		folder = p.folder;
		source = p.source;
		version = p.version;
		category = p.category;
		options = p.options;
		tracks = p.tracks;
		shuffleOrder = p.shuffleOrder;
		updateMode = p.updateMode;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		currentIndex = p.currentIndex;
	}

	public static synchronized void checkInitialized()
	{
		if (random == null)
			random = new Random();
	}

	public static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int getTrackCount()
	{
		// A null tracks list counts as empty, so index checks reject every index instead of
		// throwing.
		return tracks != null ? tracks.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < getTrackCount();
	}

	public AudioItem getTrack(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getTrackUri(int index)
	{
		AudioItem item = getTrack(index);
		return item != null ? item.uri : null;
	}

	/** -1 when there are no tracks, else the current index (0 until set). */
	public int getCurrentIndex()
	{
		if (isValidIndex(currentIndex))
			return currentIndex;
		// E.g. 3 tracks and currentIndex 5 gives 0; no tracks gives -1.
		return getTrackCount() > 0 ? 0 : -1;
	}

	/** Ignored for an invalid index. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentTrack()
	{
		return getTrack(getCurrentIndex());
	}

	public boolean isCurrentTrack(int index)
	{
		return isValidIndex(index) && index == getCurrentIndex();
	}

	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && ValueUtils.areEqual(id, other.id);
	}

	/** Draws a new shuffleOrder, a permutation of the track indexes. */
	public void shuffle()
	{
		checkInitialized();
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0, count = getTrackCount(); i < count; i++)
			order.add(i);
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. MANUAL wraps around. After a track has ended,
	 * ONE_TRACK stays on it, ALL_TRACKS wraps and OFF returns false at the end of the list with
	 * the current index unchanged. False for an empty list.
	 */
	public boolean moveToNext(AdvanceReason reason)
	{
		int count = getTrackCount();
		if (count == 0)
			return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int position = getPlayPosition();
		// With 3 tracks in SEQUENTIAL order and index 2: TRACK_ENDED under OFF returns false;
		// under ALL_TRACKS, or for MANUAL, (2 + 1) % 3 moves to index 0.
		if (position + 1 >= count && reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS)
			return false;
		// In SHUFFLE the position steps through shuffleOrder: order [2, 0, 1] with current index 0
		// is position 1, so the next index is 1.
		currentIndex = getIndexAt((position + 1) % count);
		return true;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public boolean moveToPrevious()
	{
		int count = getTrackCount();
		if (count == 0)
			return false;
		// Adding count before the modulo keeps the result non-negative: position 0 of 3 gives (0 +
		// 3 - 1) % 3 = 2, the last position.
		currentIndex = getIndexAt((getPlayPosition() + count - 1) % count);
		return true;
	}

	/** The current index's position in play order; shuffles first when shuffleOrder does not fit. */
	private int getPlayPosition()
	{
		// Outside SHUFFLE play order is track order, so the position equals the index.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return getCurrentIndex();
		// A missing order, or one sized for another track count, is redrawn, as happens on the
		// first SHUFFLE step after tracks change.
		if (shuffleOrder == null || shuffleOrder.size() != getTrackCount())
			shuffle();
		// An index absent from the order, where indexOf returns -1, counts as position 0.
		return Math.max(shuffleOrder.indexOf(getCurrentIndex()), 0);
	}

	private int getIndexAt(int position)
	{
		// Valid in SHUFFLE only once getPlayPosition has made shuffleOrder match the track count,
		// which the move methods do before calling this.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i)
	{
		// Files set the count; titles, descriptions and types may be shorter or null and give
		// empty strings for missing entries, via entry.
		return new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.parse(entry(types, i)));
	}

	private static String entry(String[] values, int i)
	{
		return values != null && i < values.length ? values[i] : "";
	}

	/** Builds playlists from the track arrays (files, titles, descriptions, track types). */
	public static class PlaylistExpander
	{
		public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

		public String id;
		public String title;
		public String name;
		public String className;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String source;
		public String version;
		public String category;
		public String options;
		/**
		 * Volatile so a cancel from another thread is seen by the expand loop between entries.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		private ArrayList<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(Context context)
		{
		}

		/** The name starts as the id, so a rebuilt playlist keeps both. */
		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.name = id;
			this.title = title;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Replaces, not appends to, the tracks; null files gives an empty list.
			tracks = new ArrayList<>();
			for (int i = 0; files != null && i < files.length; i++)
				tracks.add(newItem(files, titles, descriptions, types, i));
		}

		/** A playlist with this expander's names, modes and tracks; its id is the name when none is set. */
		public Playlist build()
		{
			Playlist p = new Playlist();
			p.id = id != null ? id : name;
			p.name = name;
			p.title = title;
			p.className = className;
			p.updateMode = updateMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.source = source;
			p.version = version;
			p.category = category;
			p.options = options;
			// The list is copied so later setTracks or expand calls leave built playlists alone;
			// the AudioItem objects are shared.
			p.tracks = new ArrayList<>(tracks);
			// A SHUFFLE playlist starts with its own drawn order; otherwise shuffleOrder stays
			// null until needed.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}

		/** Fills the tracks entry by entry, stopping when cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Checking and setting state under the lock means a cancel() that lands first is never
			// overwritten by RUNNING.
			synchronized (this)
			{
				if (state == ExpanderState.CANCELLED)
					return this;
				state = ExpanderState.RUNNING;
			}
			// Items collect in a local list, so a cancelled run leaves the earlier tracks as they
			// were.
			ArrayList<AudioItem> items = new ArrayList<>();
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (isCancelled())
					return this;
				items.add(newItem(files, titles, descriptions, types, i));
			}
			synchronized (this)
			{
				// Publishes only if no cancel came during the loop; the lock pairs with cancel()
				// so the two can't interleave.
				if (state == ExpanderState.RUNNING)
				{
					tracks = items;
					state = ExpanderState.EXPANDED;
				}
			}
			return this;
		}

		/** The built playlist once expanded, else null. */
		public Playlist getPlaylist()
		{
			// Builds a new Playlist on every call, with a newly drawn order each time in SHUFFLE.
			return state == ExpanderState.EXPANDED ? build() : null;
		}

		public synchronized void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}

	/** Reads a playlist from, or writes one to, a JSON file. */
	public static class PlaylistLoader
	{
		public enum LoaderState { READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

		/**
		 * Volatile so a CANCELLED state set from another thread is seen by load() between reads.
		 */
		public volatile LoaderState state;
		/** When the file was written (System.currentTimeMillis()). */
		public long savedAtMillis;
		private Playlist playlist;

		/** A loader to read with load(). */
		public PlaylistLoader()
		{
		}

		/** A loader to write playlist with write(). */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the app-private file. FileNotFoundException when it is missing, IOException when
		 * it can't be read; state FAILED when its content is bad, READ when it was read.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = LoaderState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				// Cancellation is checked before each 8 KB read; the finally closes the stream
				// either way.
				while (!isCancelled() && (n = in.read(buffer)) != -1)
					bytes.write(buffer, 0, n);
			}
			finally
			{
				in.close();
			}
			// A cancelled read returns with state left CANCELLED and no playlist.
			if (isCancelled())
				return;
			try
			{
				JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist p = new Playlist();
				p.id = string(o, "id");
				p.name = string(o, "name");
				p.title = string(o, "title");
				p.description = string(o, "description");
				p.className = string(o, "className");
				p.folder = string(o, "folder");
				p.source = string(o, "source");
				p.version = string(o, "version");
				p.category = string(o, "category");
				p.options = string(o, "options");
				// A missing or null mode becomes null, not the default; an unknown name makes
				// valueOf throw IllegalArgumentException, which the catch turns into FAILED.
				String mode = string(o, "updateMode");
				p.updateMode = mode != null ? UpdateMode.valueOf(mode) : null;
				mode = string(o, "shuffleMode");
				p.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : null;
				mode = string(o, "repeatMode");
				p.repeatMode = mode != null ? RepeatMode.valueOf(mode) : null;
				// tracks, currentIndex and savedAtMillis are required: getJSONArray, getInt and
				// getLong throw JSONException when absent, so the state becomes FAILED.
				JSONArray a = o.getJSONArray("tracks");
				for (int i = 0; i < a.length(); i++)
				{
					JSONObject t = a.getJSONObject(i);
					String type = string(t, "type");
					AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
							type != null ? AudioItem.Type.valueOf(type) : null);
					item.artist = string(t, "artist");
					item.album = string(t, "album");
					item.year = string(t, "year");
					p.tracks.add(item);
				}
				// A null shuffleOrder, as write() stores when there is none, keeps the field null
				// so it is drawn when needed.
				if (!o.isNull("shuffleOrder"))
				{
					a = o.getJSONArray("shuffleOrder");
					p.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < a.length(); i++)
						p.shuffleOrder.add(a.getInt(i));
				}
				// Stored raw; -1, written for an empty list, is accepted because getCurrentIndex
				// checks the range anyway.
				p.currentIndex = o.getInt("currentIndex");
				savedAtMillis = o.getLong("savedAtMillis");
				// The last cancel check and the publishing of playlist and READ happen together
				// under the lock.
				synchronized (this)
				{
					if (isCancelled())
						return;
					playlist = p;
					state = LoaderState.READ;
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
			}
		}

		/** Writes the playlist as JSON (UTF-8), with savedAtMillis set to now. */
		public void write(DataOutputStream d) throws IOException
		{
			Playlist p = playlist;
			savedAtMillis = System.currentTimeMillis();
			try
			{
				JSONObject o = new JSONObject();
				o.put("id", value(p.id));
				o.put("name", value(p.name));
				o.put("title", value(p.title));
				o.put("description", value(p.description));
				o.put("className", value(p.className));
				o.put("folder", value(p.folder));
				o.put("source", value(p.source));
				o.put("version", value(p.version));
				o.put("category", value(p.category));
				o.put("options", value(p.options));
				o.put("updateMode", value(p.updateMode));
				o.put("shuffleMode", value(p.shuffleMode));
				o.put("repeatMode", value(p.repeatMode));
				// Written through getCurrentIndex, so an out-of-range index is saved as 0, or as
				// -1 with no tracks.
				o.put("currentIndex", p.getCurrentIndex());
				o.put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : JSONObject.NULL);
				JSONArray a = new JSONArray();
				for (int i = 0, count = p.getTrackCount(); i < count; i++)
				{
					AudioItem item = p.tracks.get(i);
					JSONObject t = new JSONObject();
					t.put("uri", value(item.uri));
					t.put("title", value(item.title));
					t.put("description", value(item.description));
					t.put("artist", value(item.artist));
					t.put("album", value(item.album));
					t.put("year", value(item.year));
					t.put("type", value(item.type));
					a.put(t);
				}
				o.put("tracks", a);
				o.put("savedAtMillis", savedAtMillis);
				// Writes only the JSON bytes, with no length prefix and no close; the caller owns
				// the stream.
				d.write(o.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		/** A string member, null when absent or JSON null. */
		private static String string(JSONObject o, String key) throws JSONException
		{
			return o.isNull(key) ? null : o.getString(key);
		}

		private static Object value(Object v)
		{
			// Null becomes JSONObject.NULL so the key is kept and string() reads it back as null;
			// enums are stored by name() so valueOf restores them.
			return v == null ? JSONObject.NULL : v instanceof Enum ? ((Enum<?>) v).name() : v;
		}
	}
}
