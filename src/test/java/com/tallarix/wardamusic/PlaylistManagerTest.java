/*
 * Checks Audio558958_PlaylistManager, the service that loads, saves and expands the playlist file,
 * through the intents it accepts and the broadcasts it sends back. The tests observe it in three
 * ways: the file in app storage, the status from readStatus, and the playlist held by the list's
 * adapter. relaunch sets the file's modification time back between two launches. That age decides
 * whether the saved list, with its current track, is kept or is expanded again, and the tests
 * bracket the cutoff with 1 hour and 25 hours. A file dated in the future counts as stale for a
 * plain LOAD action, while createLoadIntent loads a file of any age.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.tallarix.wardamusic.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The action and broadcast names are built from this prefix plus "action." or "broadcast.".
	 * The test must use the same strings that the service uses.
	 */
	private static final String PREFIX = "com.example.wardamusic.Audio558958.PlaylistManager.";
	/**
	 * FILENAME and STATUS extras use this prefix.
	 */
	private static final String EXTRA_PREFIX = "com.example.wardamusic.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds, the unit that File.setLastModified takes.
	 */
	private static final long HOUR = 3600000L;

	private Host host;
	private Audio558958 activity;

	@Before
	public void launch() throws Exception {
		this.host = new Host();
		this.activity = this.host.launch();
	}

	private File file() {
		return this.activity.getFileStreamPath("Audio558958_playlist.json");
	}

	private PlaylistStatus status() {
		return Audio558958_PlaylistManager.readStatus(this.activity);
	}

	private Playlist shown() {
		return ((PlaylistAdapter) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/**
	 * Closes the screen, lets the playlist file age, and opens the screen in a new process.
	 */
	private void relaunch(long age) throws Exception {
		// Stopping the screen saves the playlist, as stopSavesAndRestartLoadsAgain shows. Settling
		// before the file is aged lets that save finish first, so the save cannot overwrite the
		// age set below.
		this.host.controller.pause().stop();
		this.host.settle();
		this.host.controller.destroy();
		// setLastModified returns false when it fails, and a failure would leave the file's age
		// untested.
		assertTrue(this.file().setLastModified(System.currentTimeMillis() - age));
		this.host = new Host();
		this.activity = this.host.launch();
	}

	private Intent intent(String action, String fileName) {
		// The intent names the service class directly. The FILENAME extra may be null, as it is
		// for CANCEL.
		return new Intent(PREFIX + "action." + action, null, this.activity, Audio558958_PlaylistManager.class)
			.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
	}

	@Test
	public void firstLaunchLoadsExpandsAndSaves() {
		assertTrue(this.file().isFile());
		// The first launch expands the list to five tracks and saves it, so the file exists and
		// its status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, this.status());
		assertEquals(5, this.shown().size());
		assertEquals("Live Radio", this.shown().getItem(4).title);
	}

	@Test
	public void aFreshFileIsLoadedWithItsCurrentTrack() throws Exception {
		this.host.tap(2);
		// A file an hour old is loaded as it was saved, so the track tapped before the relaunch is
		// current again.
		this.relaunch(HOUR);
		assertEquals(2, this.shown().getCurrentIndex());
		assertEquals(5, this.shown().size());
	}

	@Test
	public void aFileOlderThanADayIsExpandedAgain() throws Exception {
		this.host.tap(2);
		this.relaunch(25 * HOUR);
		// After 25 hours the list is expanded again instead of loaded, which clears the current
		// track to -1, and the result is saved once more.
		assertEquals(-1, this.shown().getCurrentIndex());
		assertEquals(5, this.shown().size());
		assertEquals(PlaylistStatus.SAVED, this.status());
	}

	@Test
	public void refreshShowsProgressAndExpandsAgain() {
		List<Intent> heard = this.host.listen(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		// refreshItem is private, so it is read by reflection. Its action view stands for the
		// progress shown while the expand runs and is gone after settle, when exactly one
		// PLAYLIST_EXPANDED broadcast has arrived.
		MenuItem refresh = ReflectionHelpers.getField(this.activity, "refreshItem");
		this.activity.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		this.host.settle();
		assertNull(refresh.getActionView());
		assertEquals(1, heard.size());
		assertEquals(PlaylistStatus.SAVED, this.status());
	}

	@Test
	public void aPlayWaitingForAMissingFileStartsOnceThePlaylistIsExpanded() throws Exception {
		AudioService player = this.host.service(AudioService.class);
		player.setPlaylist(null);
		// The player has no playlist and the file is gone, so the context action on row 3 must
		// wait until the playlist is expanded. The StreamServer on port 8765 runs only while the
		// context call is made.
		assertTrue(this.file().delete());
		StreamServer server = new StreamServer(8765, new File("stubs/server"), 32, 16, "Warda Live Tones");
		try {
			assertTrue(this.host.context(3, 11));
		}
		finally {
			server.stop();
		}
		this.host.waitFor(200);
		assertEquals("Remote Tone", player.getCurrentTitle());
		assertTrue(player.isPlaying());
		// After the wait, Remote Tone is playing from the expanded five-track list.
		assertEquals(5, player.getPlaylist().size());
	}

	@Test
	public void stopSavesAndRestartLoadsAgain() {
		this.host.controller.pause().stop();
		this.host.settle();
		assertTrue(this.file().delete());
		// Restarting after the file was deleted makes the screen produce the file again, with five
		// tracks shown.
		this.host.controller.restart().start().resume();
		this.host.settle();
		assertTrue(this.file().isFile());
		assertEquals(5, this.shown().size());
	}

	@Test
	public void errorsAndCancelsAreBroadcastAndLeaveTheScreenUsable() {
		List<Intent> errors = this.host.listen(PREFIX + "broadcast.ERROR");
		// Each request is built to fail or be cancelled, and the broadcasts arrive in the expected
		// order. LOAD and SAVE with an empty file name give ERROR_LOADING and ERROR_SAVING. EXPAND
		// with no current playlist gives ERROR_EXPANDING. A CANCEL sent right after LOAD or EXPAND
		// gives CANCELLED_LOADING or CANCELLED_EXPANDING.
		this.activity.startService(this.intent("LOAD", ""));
		this.host.settle();
		this.activity.startService(this.intent("SAVE", ""));
		this.host.settle();
		Audio558958_PlaylistManager.setCurrentPlaylist(null);
		this.activity.startService(this.intent("EXPAND", "Audio558958_playlist.json"));
		this.host.settle();
		this.activity.startService(this.intent("CANCEL", null));
		this.activity.startService(this.intent("LOAD", "Audio558958_playlist.json"));
		this.host.settle();
		this.activity.startService(this.intent("CANCEL", null));
		// The shown playlist is set back before the last EXPAND, so that EXPAND can run and then
		// be cancelled.
		Audio558958_PlaylistManager.setCurrentPlaylist(this.shown());
		this.activity.startService(this.intent("EXPAND", "Audio558958_playlist.json"));
		this.host.settle();
		String[] expected = {"ERROR_LOADING", "ERROR_SAVING", "ERROR_EXPANDING", "CANCELLED_LOADING", "CANCELLED_EXPANDING"};
		assertEquals(expected.length, errors.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], errors.get(i).getStringExtra(EXTRA_PREFIX + "STATUS"));
		}
		// After all the failures, tapping a row still starts playback.
		this.host.tap(0);
		assertTrue(this.host.service(AudioService.class).getPlaybackState() != AudioService.PlaybackState.Stopped);
	}

	@Test
	public void aFileFromTheFutureIsStaleWhileTheLoadIntentTakesAnyAge() {
		// With the screen stopped, nothing saves the playlist once it is loaded.
		this.host.controller.pause().stop();
		this.host.settle();
		List<Intent> heard = this.host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		// Dating the file one hour ahead makes the plain LOAD action refuse it. The refusal comes
		// as PLAYLIST_NOT_LOADED with status STALE.
		assertTrue(this.file().setLastModified(System.currentTimeMillis() + HOUR));
		this.activity.startService(this.intent("LOAD", "Audio558958_playlist.json"));
		this.host.settle();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", heard.get(0).getAction());
		assertEquals("STALE", heard.get(0).getStringExtra(EXTRA_PREFIX + "STATUS"));
		// 240 hours is ten days, far past the cutoff, yet the intent from createLoadIntent still
		// loads the file and the status reads FRESH.
		assertTrue(this.file().setLastModified(System.currentTimeMillis() - 240 * HOUR));
		this.activity.startService(Audio558958_PlaylistManager.createLoadIntent(this.activity, "Audio558958_playlist.json"));
		this.host.settle();
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", heard.get(1).getAction());
		assertEquals(PlaylistStatus.FRESH, this.status());
	}

}
