/*
 * Drives AudioCacheService through start intents that Host delivers, against a local HttpServer,
 * and checks the AudioCache broadcasts, the cache folder and the per-uri entries it leaves. The
 * request path picks the reply: /page sends HTML, /missing a 404, /slow half a body and then a
 * CANCEL to FileDownloader before the rest, anything else a WAV-typed body. Each start ends with
 * Host.run(), so every started service and background task has finished before events() drains the
 * broadcasts. Each assertion therefore sees the broadcasts of one step only.
 */
package com.LanraNex.SongOfCardiB;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache through AudioCacheService's intents and broadcasts, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefixes for actions (P), extras (X) and AudioCache broadcasts (B); the full names built
	 * from them must match the app's strings.
	 */
	static final String P = "com.LanraNex.SongOfCardiB.", X = P + "extra.", B = P + "AudioCache.broadcast.";
	/**
	 * Body the server sends; the download check compares the cached file to it byte for byte.
	 */
	static final byte[] WAV = "RIFF....WAVEfmt audio bytes".getBytes();

	Host host;
	AudioCacheService cache;
	HttpServer server;
	/**
	 * volatile because the server's handler thread writes it and the test thread reads it.
	 */
	volatile String accept;
	/**
	 * Set only in the cancel case; the /slow handler sends its CANCEL through this instance.
	 */
	FileDownloader downloader;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		cache = host.service(AudioCacheService.class);
		// Port 0 lets the system choose a free port, and url() reads back the one in use.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			boolean html = path.startsWith("/page"), slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/x-wav");
			if (path.startsWith("/missing"))
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				// For /slow the declared length is two bodies, so the client is still reading
				// after the first half when the CANCEL is sent.
				exchange.sendResponseHeaders(200, slow ? 2 * WAV.length : WAV.length);
				OutputStream out = exchange.getResponseBody();
				out.write(WAV);
				out.flush();
				if (slow)
				{
					// CANCEL arrives while the body is half sent.
					downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
							.putExtra(X + "FROM_URI", url(path)), 0, 99);
					// The second half follows the cancel; the download must still end as CANCELLED
					// with no file.
					out.write(WAV);
				}
			}
			// Closing ends the exchange on every path, including the 404 that declared no body
			// with length -1.
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts AudioCacheService with action and one extra, as the app's intents do, and runs what follows. */
	void start(String action, String extra, String value)
	{
		// The intent names the service class explicitly, and host.run() delivers it, since
		// Robolectric only records started services.
		host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(X + extra, value));
		host.run();
	}

	/** AudioCache broadcasts sent since the last call; a STATUS_CHANGE shows as "=" + status. */
	List<String> events()
	{
		List<String> events = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
		{
			String action = intent.getAction();
			// Broadcasts outside the AudioCache prefix, such as other parts of the app's, are left
			// out of the list.
			if (action.startsWith(B))
			{
				action = action.substring(B.length());
				events.add(action.equals("STATUS_CHANGE") ? "=" + intent.getStringExtra(X + "STATUS") : action);
			}
		}
		shadowOf(host.app).clearBroadcastIntents();
		return events;
	}

	String[] cacheFiles()
	{
		// Names the files in the service's own cache folder; files elsewhere are not counted.
		return new File(cache.cacheDir()).list();
	}

	@Test
	public void downloadCachesAudioAndRejectsHtmlMissingAndOffline() throws Exception
	{
		String song = url("/song.wav");
		start("DOWNLOAD", "FROM_URI", song);
		// Expected order: the queued status, the download start as status and as event, then the
		// finished status and event.
		assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), events());
		// The download request must ask for audio content only.
		assertEquals("audio/*", accept);
		assertTrue(cache.isCached(song));
		assertTrue(cache.getPath(song).startsWith(host.app.getCacheDir().getPath()));
		assertArrayEquals(WAV, Files.readAllBytes(new File(cache.getPath(song)).toPath()));

		start("DOWNLOAD", "FROM_URI", song);
		// A second DOWNLOAD of a cached uri fetches nothing: the status returns to READY and
		// ALREADY_IN_CACHE is sent.
		assertEquals(asList("=READY", "ALREADY_IN_CACHE"), events());

		for (String bad : new String[] { url("/page.wav"), url("/missing.wav") })
		{
			start("DOWNLOAD", "FROM_URI", bad);
			// An HTML reply and a 404 both end in the ERROR status and event.
			assertEquals(bad, asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=ERROR", "ERROR"), events());
			assertFalse(cache.isCached(bad));
			// A failed download leaves no file behind; only the first song's file remains.
			assertArrayEquals(new String[] { new File(cache.getPath(song)).getName() }, cacheFiles());
		}

		// Offline (NetworkUtils reads the ConnectivityManager): nothing is queued.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start("DOWNLOAD", "FROM_URI", url("/other.wav"));
		assertEquals(asList(), events());
		// isTracked false means the uri got no entry at all, not even a status.
		assertFalse(cache.isTracked(url("/other.wav")));
	}

	@Test
	public void cancelStopsDownloadLeavingNoFile()
	{
		// Creating the downloader first puts it in Host's map, so the /slow handler and Host's
		// deliveries reach the same instance.
		downloader = host.service(FileDownloader.class);
		String slow = url("/slow.wav");
		start("DOWNLOAD", "FROM_URI", slow);
		// A cancel ends with the CANCELLED status only, with no separate event broadcast.
		assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=CANCELLED"), events());
		assertFalse(cache.isCached(slow));
		// The half-written file is removed as well.
		assertArrayEquals(new String[0], cacheFiles());
	}

	@Test
	public void deleteRemovesCachedFileOrOnlyResetsEntryWhenGone()
	{
		String song = url("/song.wav");
		start("DOWNLOAD", "FROM_URI", song);
		File file = new File(cache.getPath(song));
		assertTrue(file.exists());
		events();
		start("DELETE", "FROM_URI", song);
		// Deleting a cached file resets the status to READY and announces DELETED.
		assertEquals(asList("=READY", "DELETED"), events());
		assertFalse(file.exists());
		assertFalse(cache.isCached(song));

		start("DOWNLOAD", "FROM_URI", song);
		// The file is removed outside the cache, so the next DELETE finds nothing on disk.
		assertTrue(file.delete());
		events();
		start("DELETE", "FROM_URI", song);
		// With the file already gone, only the status reset is broadcast, and the entry stays
		// tracked as READY instead of being dropped.
		assertEquals(asList("=READY"), events());
		assertFalse(cache.isCached(song));
		assertEquals(CacheItem.Status.READY, cache.getStatus(song));
	}

	@Test
	public void saveThenLoadInNewServiceAndLoadWaitsForPendingSave()
	{
		String uri = "http://127.0.0.1/kept.wav";
		// Every field a save must keep gets a set value, so the reload below can check each one.
		cache.setPath(uri, "/kept/path.wav");
		cache.setCached(uri, true);
		cache.setState(uri, CacheItem.State.PAUSED);
		cache.setPosition(uri, 1234);
		cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
		// Drains the status broadcasts those setters sent.
		events();

		// A load asked while a save runs starts only once SAVED has come back.
		cache.nextFileName = "kept.dat";
		// saveCache only starts AudioCacheSaver; no writing happens until host.run() delivers that
		// start.
		cache.saveCache("kept.dat");
		List<Intent> started = shadowOf(host.app).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
		host.run();
		// SAVED comes before LOADED: the load waiting in nextFileName began only after the save
		// reported back.
		assertEquals(asList("SAVED", "LOADED"), events());
		assertEquals("kept.dat", cache.cacheFileName);
		// The waiting load is used up: nextFileName is empty again and cacheFileName names the
		// loaded file.
		assertEquals("", cache.nextFileName);

		cache.onDestroy();
		// Destroying the service and dropping it from Host's map makes the next lookup build a new
		// instance with an empty map.
		host.services.remove(AudioCacheService.class);
		AudioCacheService fresh = host.service(AudioCacheService.class);
		assertFalse(fresh.isTracked(uri));
		start("LOAD_CACHE", "FILENAME", "kept.dat");
		assertEquals(asList("LOADED"), events());
		CacheItem item = fresh.getItem(uri);
		assertEquals("/kept/path.wav", item.path);
		assertTrue(item.cached);
		assertEquals(CacheItem.State.PAUSED, item.state);
		assertEquals(1234, item.position);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);

		// A LOAD_CACHE of the file that a save is still writing also waits for SAVED.
		fresh.saveCache("kept.dat");
		// Sent straight to onStartCommand while the save service is only recorded as started, so
		// the load meets an unfinished save.
		fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(X + "FILENAME", "kept.dat"), 0, 0);
		// The one started service is the save; the load has started nothing of its own.
		assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
		host.run();
		assertEquals(asList("SAVED", "LOADED"), events());

		start("LOAD_CACHE", "FILENAME", "missing.dat");
		// A file that does not exist broadcasts ERROR.
		assertEquals(asList("ERROR"), events());
		// The failed load leaves the entries already loaded in place.
		assertTrue(fresh.isCached(uri));
	}

	@Test
	public void audioScreenLoadsItsCacheFileAndMarksPlayingTrack() throws Exception
	{
		String uri = "http://127.0.0.1/earlier.wav";
		AudioCacheMap saved = new AudioCacheMap();
		saved.setStatus(uri, CacheItem.Status.DOWNLOADED);
		// Writes the file the launcher screen loads at start, in AudioCacheMap's own format.
		try (OutputStream out = host.app.openFileOutput("Audio180730_cache.dat", Context.MODE_PRIVATE))
		{
			saved.write(out);
		}

		// launch() takes the screen through its lifecycle and runs everything that starts.
		ActivityController<Audio180730> screen = host.launch();
		assertEquals("Audio180730_cache.dat", cache.cacheFileName);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));

		// After a stop and start of the screen and a full run, playback is on and the cache marks
		// the current track's uri PLAYING.
		screen.stop().start();
		host.run();
		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals(CacheItem.State.PLAYING, cache.getState(audio.getCurrentItem().uri));
	}
}
