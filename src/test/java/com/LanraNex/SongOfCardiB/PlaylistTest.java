/*
 * Unit tests of Playlist's order rules, run without the Robolectric runner. They cover shuffle as
 * a permutation, moveToNext by AdvanceReason and RepeatMode, moveToPrevious wrapping, and an empty
 * list. Each test builds its playlist through PlaylistExpander with the modes it needs and then
 * changes repeatMode and the current index directly.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The play order rules of Playlist: shuffle, repeat at the end of a track, wrap, end of list. */
public class PlaylistTest
{
	private static Playlist playlist(int count, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
	{
		// Tracks are named t0.mp3, t1.mp3 and so on, and the names double as titles and
		// descriptions.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		String[] files = new String[count];
		for (int i = 0; i < count; i++)
			files[i] = "t" + i + ".mp3";
		expander.setTracks(files, files, files, null);
		expander.shuffleMode = shuffle;
		expander.repeatMode = repeat;
		return expander.build();
	}

	@Test
	public void shuffleIsAPermutationThatNextAndPreviousFollow()
	{
		Playlist p = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		Set<List<Integer>> orders = new HashSet<>();
		// Ten reshuffles of five tracks should give at least two different orders. The last order
		// is then checked to hold each index exactly once.
		for (int i = 0; i < 10; i++)
		{
			p.shuffle();
			orders.add(p.shuffleOrder);
		}
		assertTrue("shuffle draws anew", orders.size() > 1);
		List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		sorted.sort(null);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

		// Starting at the first shuffled entry, four TRACK_ENDED steps visit the rest in shuffle
		// order. With repeat OFF a fifth step returns false and stays put. MANUAL wraps to the
		// first entry, and previous wraps back to the last.
		p.setCurrentIndex(p.shuffleOrder.get(0));
		List<Integer> visited = new ArrayList<>();
		for (int i = 0; i < 4; i++)
		{
			assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
			visited.add(p.getCurrentIndex());
		}
		assertEquals(p.shuffleOrder.subList(1, 5), visited);
		assertFalse("end of the shuffled list", p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(p.shuffleOrder.get(4).intValue(), p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(p.shuffleOrder.get(0).intValue(), p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(p.shuffleOrder.get(4).intValue(), p.getCurrentIndex());
	}

	@Test
	public void repeatModesAtTheEndOfATrackAndManualWrap()
	{
		Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse("OFF: the list has ended", p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue("MANUAL wraps", p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals("previous wraps backwards", 2, p.getCurrentIndex());

		// ONE_TRACK replays the track only when it ended. A MANUAL step still advances, wrapping
		// from 2 to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

		// An empty list has index -1, and neither move succeeds whatever the modes are.
		Playlist empty = playlist(0, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(-1, empty.getCurrentIndex());
		assertFalse(empty.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertFalse(empty.moveToPrevious());
	}
}
