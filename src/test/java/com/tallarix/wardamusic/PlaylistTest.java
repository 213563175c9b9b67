/*
 * Unit checks of Playlist: how advance and previous move through the tracks under each repeat and
 * shuffle mode, and how a write followed by a load through PlaylistFile keeps tracks, order, mode
 * and current index.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a list of count tracks named track0.ogg, track1.ogg and so on, with empty arrays for
	 * the three other fields.
	 */
	private static Playlist playlist(int count) {
		String[] files = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".ogg";
		}
		Playlist playlist = new Playlist();
		playlist.id = "list";
		playlist.items.addAll(Playlist.createItems(files, new String[0], new String[0], new String[0]));
		return playlist;
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist playlist = playlist(3);
		// A new list has no current track, so its first advance gives 0.
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		playlist.setCurrentIndex(2);
		// When the last track ends with repeat off, advance returns -1 and leaves the current
		// index at 2. A manual advance wraps round to 0 instead.
		assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK set, a track ending stays on 0, but a manual advance still moves on to 1.
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// With ALL_TRACKS set, a track ending on row 2 wraps to 0, and previous from 0 wraps back
		// to 2.
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder() {
		Playlist playlist = playlist(4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
		// With the order 2, 0, 3, 1 and no current track, advance returns the first entry, 2, and
		// then 0. previous from 0 steps back to 2, and previous from 2 wraps to the last entry, 1.
		assertEquals(2, playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.previous());
		assertEquals(1, playlist.previous());
		playlist.items.addAll(playlist(1).items);
		// Adding a fifth item and advancing once grows the shuffle order to five entries, one for
		// each index 0 to 4.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(5, playlist.shuffleOrder.size());
		assertTrue(playlist.shuffleOrder.containsAll(Arrays.asList(0, 1, 2, 3, 4)));
	}

	@Test
	public void aPlaylistFileKeepsTheTracksAndTheirOrder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = playlist(3);
		playlist.items.get(1).artist = "Artist";
		playlist.shuffleOrder = Arrays.asList(1, 2, 0);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE))) {
			// write takes the DataOutputStream opened on the app's private list.json, the same
			// file that load reads back below.
			new Playlist.PlaylistFile(playlist).write(out);
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "list.json");
		Playlist loaded = new Playlist(file, context);
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		// Beyond the equal fields, isSameAs must hold between the loaded copy and the list it came
		// from.
		assertTrue(loaded.isSameAs(playlist));
	}

}
