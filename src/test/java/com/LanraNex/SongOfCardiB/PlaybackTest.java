/*
 * Drives the audio screen and the bound AudioService together through clicks, menu items, seek-bar
 * drags, service intents and clock advances, then checks the service's state against what the
 * screen shows. Every helper that acts calls host.run() before the caller asserts. idle also moves
 * the main looper's clock, and that is how track ends and timed errors arrive. start builds a
 * fresh Host, service and screen for each test. Several tests replace screen with a relaunched one
 * to see what outlives the destroyed activity.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/** Playback through the audio screen as the app starts it, with the real AudioService bound (see Host). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Row titles in playlist order. assertPlaying indexes this array with the current track, so it
	 * must match the three tracks the app starts with.
	 */
	private static final String[] TITLES = { "Low Tone", "Middle Tone", "High Tone" };
	private Host host;
	private AudioService service;
	private ActivityController<Audio180730> controller;
	private Audio180730 screen;

	@Before
	public void start()
	{
		host = new Host();
		service = host.service(AudioService.class);
		controller = host.launch();
		screen = controller.get();
	}

	@Test
	public void tappedRowOrPlayButtonPlaysThatTrack()
	{
		row(2).performClick();
		host.run();
		assertPlaying(2);
		assertEquals("Playing", lastState());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// The seek bar counts in milliseconds, and time_total shows Host.TRACK_MILLIS as 0:03.
		assertEquals(Host.TRACK_MILLIS, seekBar().getMax());
		assertEquals("0:03", text(R.id.time_total));
		// After one simulated second the current time reads 0:01, and the bar's progress is at
		// least 1000.
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(seekBar().getProgress() >= 1000);

		// Stop and then Play starts the same track again from 0:00, not the first track.
		menu(R.id.stop);
		click(R.id.play);
		assertPlaying(2);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void reopenedScreenLeavesTheTrackPlaying()
	{
		row(2).performClick();
		host.run();
		// Destroying the activity leaves the service running, so the relaunched screen finds track
		// 2 playing and highlighted.
		controller.pause().stop().destroy();
		screen = host.launch().get();
		assertPlaying(2);
	}

	@Test
	public void pauseResumesStopClearsNextPreviousMoveAndDragSeeks()
	{
		// Playback already runs on track 0 when the screen opens. Idling first gives a position to
		// check after the resume.
		idle(1000);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(R.id.play));
		idle(1000);
		click(R.id.play);
		assertPlaying(0);
		assertTrue(service.getCurrentPosition() >= 1000);

		// The listener is called directly with fromUser true, as a drag would call it. The value
		// 2000 becomes both the service's position and 0:02 on screen.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 2000, true);
		host.run();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.next);
		assertPlaying(1);
		// From track 1, two previous steps go to 0 and then wrap to 2.
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying(2);

		// After stop the title is empty, and next and prev only move the highlight without
		// starting playback. From index 2, next goes to row 0 and prev wraps back to row 2. Play
		// then starts the highlighted row.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", title());
		assertTrue(shown(R.id.play));
		click(R.id.next);
		assertTrue(service.isStopped());
		assertEquals(0, highlighted());
		click(R.id.prev);
		assertEquals(2, highlighted());
		assertEquals("", title());
		click(R.id.play);
		assertPlaying(2);
	}

	@Test
	public void shuffleAndRepeatReachThePlaylistAndOutlastARestart()
	{
		// The colour filter of the untouched shuffle icon serves as the inactive reference for
		// both icons.
		Object inactive = filter(R.id.indicator_shuffle);
		assertEquals(inactive, filter(R.id.indicator_repeat));
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertNotEquals(inactive, filter(R.id.indicator_shuffle));
		// Tapping repeat when it is off gives ONE_TRACK, shown by the repeat-one drawable. The
		// menu then switches to ALL_TRACKS with the plain repeat drawable.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatDrawable());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatDrawable());
		assertNotEquals(inactive, filter(R.id.indicator_repeat));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(inactive, filter(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_on);

		// The modes set last, shuffle on and repeat all, must come back on the relaunched screen.
		controller.pause().stop().destroy();
		screen = host.launch().get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertNotEquals(inactive, filter(R.id.indicator_shuffle));
		assertNotEquals(inactive, filter(R.id.indicator_repeat));
	}

	@Test
	public void trackThatEndsGoesOnAsTheModesSay()
	{
		// With repeat off and sequential order, a full track's time ends track 0 and playback
		// moves on to 1.
		idle(Host.TRACK_MILLIS);
		assertPlaying(1);
		assertEquals(1, highlighted());
		menu(R.id.repeat_mode_all);
		// Shuffles again (off, on) while the order would give the sequential next track.
		int next = 2;
		for (int i = 0; i < 50 && next == 2; i++)
		{
			menu(R.id.shuffle_mode_off);
			click(R.id.indicator_shuffle);
			// next is the entry after track 1 in shuffleOrder, wrapping with % 3. For example,
			// order [2,1,0] gives position 2 and so track 0, which ends the loop. The loop stops
			// after 50 draws.
			List<Integer> order = service.getPlaylist().shuffleOrder;
			next = order.get((order.indexOf(1) + 1) % 3);
		}
		idle(Host.TRACK_MILLIS);
		assertPlaying(next);
	}

	@Test
	public void endOfTrackChoicePerRepeatMode()
	{
		row(2).performClick();
		host.run();
		// ONE_TRACK replays track 2 and ALL_TRACKS wraps from the last track to 0. OFF stops at
		// the end, keeps index 2 and clears the title.
		menu(R.id.repeat_mode_single);
		idle(Host.TRACK_MILLIS);
		assertPlaying(2);
		menu(R.id.repeat_mode_all);
		idle(Host.TRACK_MILLIS);
		assertPlaying(0);
		row(2).performClick();
		host.run();
		menu(R.id.repeat_mode_off);
		idle(Host.TRACK_MILLIS);
		assertTrue(service.isStopped());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("", title());
	}

	@Test
	public void failingSourceIsSkippedAndItsErrorShows()
	{
		// Track 1 now points to a file that does not exist. The next click fails on it, playback
		// goes on at track 2, and the title carries the error for the skipped track.
		service.getPlaylist().tracks.get(1).uri = "missing.wav";
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Unable to play Middle Tone", title());
	}

	@Test
	public void failureCountStopsTheServiceOnceEveryTrackFailed()
	{
		// Every source now reports an error 500 ms after it starts. Track 1 fails and track 2
		// takes over, so at 750 ms one failure has been counted. By 2000 ms in all, tracks 2 and 0
		// have failed too. That makes three failures for three tracks, so the service stops with
		// track 0's error as the title.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		row(1).performClick();
		host.run();
		idle(750);
		assertTrue(service.isPlaying());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(1, service.failureCount);
		idle(1250);
		assertTrue(service.isStopped());
		assertEquals(3, service.failureCount);
		assertEquals("Unable to play Low Tone", title());
	}

	@Test
	public void pauseIfPlayingAndPlayIfPausedActOnlyInTheirState()
	{
		// Each action acts only in its own state. PLAY_IF_PAUSED while playing keeps playing, a
		// second PAUSE_IF_PLAYING leaves it paused, and after stop neither action starts playback.
		send("PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		send("PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		send("PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		send("PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		menu(R.id.stop);
		send("PAUSE_IF_PLAYING");
		send("PLAY_IF_PAUSED");
		assertTrue(service.isStopped());
	}

	private void send(String action)
	{
		// An explicit intent to AudioService, carrying the action prefix and the current item as
		// an extra, started through the screen.
		Intent intent = new Intent("com.LanraNex.SongOfCardiB.audio.action." + action, null, screen, AudioService.class);
		intent.putExtra("com.LanraNex.SongOfCardiB.extra.AUDIO_ITEM", service.getCurrentItem());
		screen.startService(intent);
		host.run();
	}

	private void assertPlaying(int index)
	{
		assertTrue(service.isPlaying());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals(TITLES[index], title());
		assertEquals(index, highlighted());
	}

	private String lastState()
	{
		// Walks the broadcasts in the order they were sent and keeps overwriting state. The result
		// is the STATE extra of the latest STATE_CHANGED broadcast, or null if there was none.
		String state = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
		{
			if ("com.LanraNex.SongOfCardiB.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				state = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.STATE");
			}
		}
		return state;
	}

	private View row(int index)
	{
		// The recycler's first child is taken as the group that holds the rows. index counts rows
		// from the top.
		return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
	}

	/** The row shown as the current track (highlighted background). */
	private int highlighted()
	{
		int found = -1;
		for (int i = 0; i < TITLES.length; i++)
		{
			if (((ColorDrawable) row(i).getBackground()).getColor() != Color.TRANSPARENT)
			{
				// Fails the test if more than one row is highlighted. The method returns -1 when
				// none is.
				assertEquals(-1, found);
				found = i;
			}
		}
		return found;
	}

	private Object filter(int id)
	{
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	private int repeatDrawable()
	{
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	private SeekBar seekBar()
	{
		return (SeekBar) screen.findViewById(R.id.seekbar);
	}

	private String title()
	{
		return text(R.id.track_title);
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	private void idle(int ms)
	{
		// Moves the main looper's clock forward by ms and runs what falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}
}
