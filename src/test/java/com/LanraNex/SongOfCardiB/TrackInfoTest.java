/*
 * Exercises the audio screen's row context menu: track info for assets and for streams, sharing,
 * and setting a track as ringtone, notification or alarm sound. A local HttpServer serves a
 * stream's status page. A ContentProvider registered under MediaStore's authority records every
 * insert in media, so a default ringtone uri can be traced back to the copied file. pick
 * long-presses a row and clicks the named choice, and tests then read the latest dialog, started
 * activity or broadcast. tearDown stops any server a test left running.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track info, sharing and ringtones through the audio screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Comma-separated fields of a status page. readsTheStatusPage reads them in order as current
	 * listeners 12, status 1, peak 30, maximum 100, unique 9 and bitrate 128. The rest, commas
	 * included, is the title.
	 */
	static final String PAGE = "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>";

	Host host;
	Audio180730 screen;
	HttpServer server;
	/** What the MediaStore stand-in was given, one row per insert. */
	final List<ContentValues> media = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Storage is marked mounted before the screen starts. The ringtone copies are written to
		// public external folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		screen = host.launch().get();
	}

	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription()
	{
		// Picking Track info shows a progress dialog at once and keeps the fetch in
		// screen.pendingTask. An asset row gets an AssetFetchTask.
		pick(0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		TrackInfoTask task = screen.pendingTask;
		assertTrue(task instanceof AssetFetchTask);
		host.run();
		// When the task has finished, the progress dialog is gone and the info shows only title
		// and description. The artist, album, year and status views stay GONE.
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertFalse(progress.isShowing());
		View info = shownInfo();
		assertEquals("Low Tone", text(info, R.id.title_text));
		assertEquals("A placeholder tone at 330 Hz", text(info, R.id.description_text));
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
		{
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPageWhenTheServerAnswers() throws IOException
	{
		// The stream row gets a server that answers 200 with PAGE. The status text turns the
		// status field 1 into "online" and puts the 12 listeners next to the 9 unique ones.
		stream(serve(exchange -> answer(exchange, 200, PAGE)));
		pick(2, "Track info");
		host.run();
		View info = shownInfo();
		assertEquals("Radio\n\nArtist - Song, Live", text(info, R.id.title_text));
		assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// With the server stopped the fetch fails. The dialog falls back to the track's own title
		// and description and hides the status view.
		server.stop(0);
		server = null;
		pick(2, "Track info");
		host.run();
		info = shownInfo();
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("desc", text(info, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws IOException
	{
		// The handler holds its answer until release, so the fetch is still waiting when the
		// progress dialog is cancelled.
		CountDownLatch release = new CountDownLatch(1);
		stream(serve(exchange ->
		{
			try
			{
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			answer(exchange, 200, PAGE);
		}));
		pick(2, "Track info");
		TrackInfoTask task = screen.pendingTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// Idling the main looper delivers the cancel before the server is let go.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		release.countDown();
		host.run();
		// Once the late answer arrives no info dialog follows. The latest dialog is still the
		// closed progress dialog, and showingTrackInfo stays false.
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void shareSendsWhatPlaysAndTheChosenTrack()
	{
		String link = "http://127.0.0.1:9/web.mp3";
		// Row 1 becomes a FILE item with a web link. Sharing what plays sends its title and link,
		// while sharing an asset row from the context menu sends only the title.
		playlist().tracks.set(1, new AudioItem(link, "Web Song", "desc", AudioItem.Type.FILE));
		row(1).performClick();
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared("Listening to Web Song " + link);
		pick(2, "Share");
		assertShared("Listening to High Tone");
	}

	@Test
	public void setAsRingtoneNotificationOrAlarmMakesTheCopyTheDefault() throws IOException
	{
		mediaStore();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] choices = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < 3; i++)
		{
			// For row i the choice copies track(i+1).wav from the assets into the matching public
			// folder. The copy's bytes must equal the asset's. The default uri's id picks the
			// recorded insert, since ids start at 1, and that row must hold the copy's path with
			// the matching flag set. RINGTONE_SET is the last broadcast.
			pick(i, choices[i]);
			host.run();
			String name = "track" + (i + 1) + ".wav";
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), name);
			byte[] asset = host.app.getAssets().open(name).readAllBytes();
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
			Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
			ContentValues row = media.get((int) ContentUris.parseId(chosen) - 1);
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(row.getAsBoolean(flags[i]));
			assertEquals("com.LanraNex.SongOfCardiB.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
		}
	}

	@Test
	public void withoutPermissionsTheScreenAsksFirstThenGoesOn()
	{
		mediaStore();
		// Write-settings is refused at first, so the choice asks before anything else. The
		// positive button opens the system write-settings page for this package, expecting a
		// result.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(0, "Set as notification sound");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.LanraNex.SongOfCardiB", settings.intent.getDataString());

		// With the setting now allowed, the result leads to a request for the storage permission,
		// and no service is started yet.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		assertNull(shadowOf(host.app).peekNextStartedService());

		// Granting the permission lets the job go on, and the notification default then points at
		// a row for track1.wav.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		host.run();
		Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(media.get((int) ContentUris.parseId(chosen) - 1).getAsString(MediaStore.MediaColumns.DATA).endsWith("/track1.wav"));
	}

	@Test
	public void aStreamIsRefusedAsRingtone()
	{
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A STREAM item is refused with a toast, and no service is started.
		playlist().tracks.set(2, new AudioItem("http://127.0.0.1:9/stream", "Radio", "desc", AudioItem.Type.STREAM));
		pick(2, "Set as ringtone");
		assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void readsTheStatusPage() throws IOException
	{
		// One-element arrays let the handler's lambda see values that change between fetches.
		String[] page = { PAGE };
		int[] status = { 200 };
		String[] agent = new String[1];
		String uri = "http://127.0.0.1:" + serve(exchange ->
		{
			agent[0] = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
			answer(exchange, status[0], page[0]);
		}) + "/stream";
		// doInBackground runs directly on the test thread. The server is asked for /7.html with a
		// Mozilla user agent, whatever path the stream uri has.
		MetadataFetchTask task = new MetadataFetchTask(null);
		TrackMetadata good = task.doInBackground(uri);
		assertTrue(agent[0].startsWith("/7.html Mozilla/5.0"));
		assertEquals("12 1 30 100 9 128 Artist - Song, Live", good.currentListeners + " " + good.status + " " + good.peakListeners + " "
				+ good.maxListeners + " " + good.uniqueListeners + " " + good.bitrate + " " + good.getStreamTitle());
		// A page with only four fields, or a 404 carrying a full page, returns the shared
		// TrackMetadata.empty() instance itself.
		page[0] = "<html><body>12,1,30,100</body></html>";
		assertSame(TrackMetadata.empty(), task.doInBackground(uri));
		page[0] = PAGE;
		status[0] = 404;
		assertSame(TrackMetadata.empty(), task.doInBackground(uri));
	}

	private Playlist playlist()
	{
		// The bound AudioService's live playlist. Tests change its tracks in place before picking
		// rows.
		return host.service(AudioService.class).getPlaylist();
	}

	private View row(int index)
	{
		return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
	}

	/** Long-presses the row and chooses from its context menu as the user does. */
	private void pick(int index, String choice)
	{
		row(index).performLongClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
		{
			if (choice.equals(list.getItemAtPosition(i).toString()))
			{
				// A null view is passed, and the list's listener gets the position both as
				// position and as id.
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail("No " + choice + " in the context menu");
	}

	private View shownInfo()
	{
		// Fails the test unless the latest dialog is showing. The info texts are looked up inside
		// its scrollview.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.scrollview);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void assertShared(String text)
	{
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Intent lastBroadcast()
	{
		// The last broadcast the app sent. The get throws an index error if nothing was sent.
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private void writeSettings(int mode)
	{
		// Sets the OP_WRITE_SETTINGS app-op for this app's uid and package, which decides whether
		// the screen asks first.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
	}

	private void stream(int port)
	{
		// Row 2 becomes a STREAM named Radio with description "desc", pointing at /stream on the
		// local port.
		playlist().tracks.set(2, new AudioItem("http://127.0.0.1:" + port + "/stream", "Radio", "desc", AudioItem.Type.STREAM));
	}

	private int serve(HttpHandler handler) throws IOException
	{
		// Port 0 lets the system pick a free port, and that port is returned. The server is kept
		// in server so tearDown can stop it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server.getAddress().getPort();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException
	{
		// The declared length is the byte length of the UTF-8 body. Closing the exchange ends the
		// response.
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** MediaStore's provider on a device: keeps each inserted row and answers its id. */
	private void mediaStore()
	{
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
		{
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			// Ids count from 1 in insert order, so a row is found at id minus 1. Queries, deletes
			// and updates do nothing.
			public Uri insert(Uri u, ContentValues v) { media.add(v); return ContentUris.withAppendedId(u, media.size()); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}
}
