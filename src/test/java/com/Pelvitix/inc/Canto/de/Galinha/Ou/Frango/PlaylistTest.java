/*
 * Tests Playlist's navigation on its own: how advance and previous move the current index under
 * each repeat mode, how shuffle orders the remaining tracks, and how two playlists are compared.
 * playlist() builds n asset tracks through PlaylistExpander and is also used by
 * PlaylistManagerTest; step() resets the mode and the index before every move, so each assertion
 * stands alone even though all of them use one instance.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** A playlist of n asset tracks t0.mp3 … built the way a screen builds its own. */
	static Playlist playlist(String id, int n) {
		// Descriptions stay an array of nulls; only files, titles and types are filled in.
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = id;
		return expander.expand(files, titles, new String[n], types).build();
	}

	/** The current index after one step from start: advance(reason), or previous() for null. */
	private static int step(Playlist p, Playlist.RepeatMode mode, int start, Playlist.AdvanceReason reason) {
		// Both are set on every call, so neither the mode nor the position of one step carries
		// into the next.
		p.repeatMode = mode;
		p.setCurrentIndex(start);
		if (reason == null) {
			p.previous();
		} else {
			p.advance(reason);
		}
		return p.getCurrentIndex();
	}

	@Test
	public void advanceAndPreviousAtBothEndsUnderEachRepeatMode() {
		Playlist p = playlist("Audio331022/playlist_test", 3);
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, ended = Playlist.AdvanceReason.TRACK_ENDED;

		// OFF: the end gives -1 and no current item; previous stays on the first; from -1 next
		// starts again and previous goes to the last.
		assertEquals(-1, step(p, Playlist.RepeatMode.OFF, 2, ended));
		// With three tracks, index 2 is the last, and its end under OFF gives -1; at -1
		// getCurrentItem still returns an item, one whose uri is empty.
		assertEquals("", p.getCurrentItem().uri);
		assertEquals(0, step(p, Playlist.RepeatMode.OFF, -1, manual));
		assertEquals(0, step(p, Playlist.RepeatMode.OFF, 0, null));
		assertEquals(2, step(p, Playlist.RepeatMode.OFF, -1, null));
		// An ordinary Next from the middle moves on by one.
		assertEquals(2, step(p, Playlist.RepeatMode.OFF, 1, manual));

		// ALL_TRACKS wraps both ways.
		assertEquals(0, step(p, Playlist.RepeatMode.ALL_TRACKS, 2, ended));
		assertEquals(2, step(p, Playlist.RepeatMode.ALL_TRACKS, 0, null));

		// ONE_TRACK repeats an ended track; the user's Next and Previous move and wrap.
		assertEquals(1, step(p, Playlist.RepeatMode.ONE_TRACK, 1, ended));
		// Index 1 stays at 1 when it ends; from the last track, 2, a manual Next wraps to 0 even
		// in this mode.
		assertEquals(0, step(p, Playlist.RepeatMode.ONE_TRACK, 2, manual));
		assertEquals(2, step(p, Playlist.RepeatMode.ONE_TRACK, 0, null));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
		Playlist p = playlist("Audio331022/playlist_test", 6);
		// Set before shuffling starts, so track 3 is the one the shuffled order keeps.
		p.setCurrentIndex(3);
		// set as a field, as a screen does on a loaded list: the play order is made when needed
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(3, p.getCurrentIndex());
		assertEquals("t3.mp3", p.getCurrentItem().uri);

		Set<Integer> seen = new HashSet<Integer>();
		seen.add(p.getCurrentIndex());
		// Five ends after the current track; the set reaches six only if each step lands on an
		// index not yet visited.
		for (int i = 0; i < 5; i++) {
			p.advance(Playlist.AdvanceReason.TRACK_ENDED);
			seen.add(p.getCurrentIndex());
		}
		assertEquals(6, seen.size());
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		// A sixth end runs past the shuffled order and gives -1 under the repeat mode the builder
		// left.
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void sameListAndSameOrder() {
		Playlist a = playlist("Audio331022/playlist_test", 4);
		Playlist copy = playlist("Audio331022/playlist_test", 4);
		// The same four tracks with another id, so the comparison differs by the id alone.
		Playlist other = playlist("Audio331023/playlist_test", 4);

		// isSameAs: the same playlist (id), any instance.
		assertTrue(a.isSameAs(copy));
		assertFalse(a.isSameAs(other));
		assertFalse(a.isSameAs(null));

		// hasSameOrder: the same tracks in the same play order; a shuffled copy starting on the
		// last track differs, the instance itself never does.
		assertTrue(a.hasSameOrder(copy));
		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index 3 is the last of four tracks; a shuffled order that starts there can't match the
		// sequential order from 0, whatever the random draw.
		copy.setCurrentIndex(3);
		copy.shuffle();
		assertFalse(a.hasSameOrder(copy));
		assertTrue(copy.hasSameOrder(copy));
	}
}
