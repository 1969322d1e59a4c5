/*
 * Checks Audio180730_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL actions, the status each
 * leaves and the broadcasts each sends. Intents are started directly, and the screen's launch and
 * stop start them too. Files are written and read with Playlist.PlaylistLoader. broadcasts()
 * clears the recorded list on every call, so each check sees only what came after the previous
 * one. setUp empties the manager's static current playlist, which would otherwise carry over from
 * one test to the next.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist through Audio180730_PlaylistManager, as the app and its screen start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * PM prefixes both actions ("action.") and broadcasts ("broadcast."). EXTRA prefixes every
	 * extra. FILE is the name the screen loads from and saves to.
	 */
	static final String PM = "com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.";
	static final String EXTRA = "com.LanraNex.SongOfCardiB.PlaylistManager.extra.";
	static final String FILE = "Audio180730_playlist.json";

	Host host;

	@Before
	public void setUp()
	{
		Audio180730_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
	}

	@Test
	public void missingFileIsExpandedFromTrackArraysAndSaved() throws Exception
	{
		// With no saved file, the first launch reports NOT_FOUND, expands the track arrays into a
		// playlist and saves it. The file read back holds the three asset tracks.
		host.launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio180730_PlaylistManager.getStatus(host.app));
		Playlist saved = read(FILE);
		assertEquals(3, saved.getTrackCount());
		assertEquals("track2.wav", saved.getTrackUri(1));
		assertEquals("Middle Tone", saved.getTrack(1).title);
		assertEquals("A placeholder tone at 440 Hz", saved.getTrack(1).description);
		assertTrue(saved.getTrack(1).isAsset());
	}

	@Test
	public void loadGivesFreshWithinAgeLimitAndStaleAfter() throws Exception
	{
		Playlist p = playlist("Saved", "One", "Two", "Three");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Shuffling and moving to index 2 before saving give an order, index and modes that the
		// round trip must keep.
		p.shuffle();
		p.setCurrentIndex(2);
		long savedAt = write(p, "p.json");

		start(intent("LOAD", "p.json"));
		assertEquals(PlaylistStatus.FRESH, Audio180730_PlaylistManager.getStatus(host.app));
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), broadcasts());
		Playlist loaded = Audio180730_PlaylistManager.getCurrentPlaylist();
		assertNotSame(p, loaded);
		assertEquals(p.tracks, loaded.tracks);
		assertEquals(p.shuffleOrder, loaded.shuffleOrder);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(loaded.isSamePlaylist(p));

		// Waits until more than 2 ms have passed since savedAt. A MAX_AGE of 1 ms must then find
		// the file too old, which gives STALE and only a NOT_LOADED broadcast.
		while (System.currentTimeMillis() <= savedAt + 2)
			Thread.sleep(1);
		start(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, Audio180730_PlaylistManager.getStatus(host.app));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
	}

	@Test
	public void saveCancelAndExpandWithoutPlaylist() throws Exception
	{
		// At this point EXPAND broadcasts only ERROR with ERROR_EXPANDING.
		start(intent("EXPAND", FILE));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());

		Audio180730_PlaylistManager.setCurrentPlaylist(playlist("Mine", "A", "B"));
		start(intent("SAVE", "s.json"));
		assertEquals(PlaylistStatus.SAVED, Audio180730_PlaylistManager.getStatus(host.app));
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), broadcasts());
		assertEquals(Arrays.asList("A", "B"), titles(read("s.json")));

		// CANCEL arrives while a LOAD and an EXPAND wait in the manager's queue.
		Audio180730_PlaylistManager manager = host.service(Audio180730_PlaylistManager.class);
		// Calling onStartCommand and onHandleIntent by hand fixes the order, so the cancel is seen
		// before either job runs. Both jobs end in their CANCELLED status, and the current
		// playlist stays A, B.
		manager.onStartCommand(intent("CANCEL", null), 0, 100);
		manager.onHandleIntent(intent("LOAD", "s.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio180730_PlaylistManager.getStatus(host.app));
		manager.onHandleIntent(intent("EXPAND", FILE));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio180730_PlaylistManager.getStatus(host.app));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(Arrays.asList("A", "B"), titles(Audio180730_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void screenShowsExpandedThenLoadedListRefreshesAndSavesOnLeaving() throws Exception
	{
		ActivityController<Audio180730> first = host.launch();
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), rows(first.get()));

		// The file is deleted before the screen stops, so the FILE read afterwards can only be the
		// save made on leaving.
		host.app.deleteFile(FILE);
		first.pause().stop();
		host.run();
		assertEquals(PlaylistStatus.SAVED, Audio180730_PlaylistManager.getStatus(host.app));
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), titles(read(FILE)));
		first.destroy();

		// On the next launch this file is loaded in place of an expansion, and its two titles
		// become the rows.
		write(playlist("Audio180730/playlist_654846_652189_180730", "Saved One", "Saved Two"), FILE);
		Audio180730 screen = host.launch().get();
		assertEquals(Arrays.asList("Saved One", "Saved Two"), rows(screen));

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// Clears the broadcasts so far, so only the refresh's broadcasts are checked.
		broadcasts();
		screen.onOptionsItemSelected(refresh);
		// The menu item carries an action view while the refresh runs, and it is removed once the
		// expansion ends. The rows then go back to the three titles from the track arrays.
		assertNotNull(refresh.getActionView());
		host.run();
		assertNull(refresh.getActionView());
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED null"));
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), rows(screen));
	}

	private Intent intent(String action, String fileName)
	{
		// Every intent carries the file name and the four string-array resource ids the manager
		// expands from. A null fileName goes in as a null extra.
		Intent intent = new Intent(PM + "action." + action, null, host.app, Audio180730_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio180730_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio180730_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio180730_track_descriptions);
		return intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio180730_track_types);
	}

	private void start(Intent intent)
	{
		host.app.startService(intent);
		host.run();
	}

	/** The manager's broadcasts since the last call, as "ACTION STATUS". */
	private List<String> broadcasts()
	{
		List<String> list = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (i.getAction().startsWith(PM + "broadcast."))
				list.add(i.getAction().substring(PM.length() + 10) + " " + i.getStringExtra(EXTRA + "STATUS"));
		shadowOf(host.app).clearBroadcastIntents();
		return list;
	}

	private static Playlist playlist(String id, String... titles)
	{
		// One made-up stream URL per title, with the titles doubling as descriptions and null
		// track types.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
		String[] files = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
			files[i] = "https://example.com/" + i + ".mp3";
		expander.setTracks(files, titles, titles, null);
		return expander.build();
	}

	private long write(Playlist p, String fileName) throws Exception
	{
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(p);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(fileName, 0)))
		{
			loader.write(out);
		}
		// savedAtMillis is the stamp that the age check compares against.
		return loader.savedAtMillis;
	}

	private Playlist read(String fileName) throws Exception
	{
		// Loads the file, then builds a Playlist from the loader with the app as context.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, fileName);
		return new Playlist(loader, host.app);
	}

	private static List<String> titles(Playlist p)
	{
		List<String> list = new ArrayList<>();
		for (AudioItem item : p.tracks)
			list.add(item.title);
		return list;
	}

	private static List<String> rows(Audio180730 screen)
	{
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			list.add(((TextView) rows.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		return list;
	}
}
