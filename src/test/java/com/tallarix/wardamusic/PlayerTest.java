/*
 * Drives the player screen through the Host helper and checks the visible controls against the
 * AudioService that the screen uses. Each test starts from a fresh launch and then mixes row taps
 * by index, clicks by view id, menu picks and timed waits before it asserts text, visibility and
 * service state. The assertions tie row indexes 0 to 4 to Morning Tone, Evening Tone, Plain Tone,
 * Remote Tone and Live Radio. Several tests also read the service directly for position, playback
 * state, title and playlist.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private Host host;
	private Audio558958 activity;
	private AudioService service;

	@Before
	public void launch() throws Exception {
		// A new Host for every test keeps the launched screen and the service free of state left
		// by an earlier test.
		this.host = new Host();
		this.activity = this.host.launch();
		this.service = this.host.service(AudioService.class);
	}

	/**
	 * The view under the id must be a TextView, or the cast throws a ClassCastException.
	 */
	private String text(int id) {
		return ((TextView) this.activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return this.activity.findViewById(id).getVisibility();
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		this.host.tap(1);
		// Evening Tone lasts 2000 ms, which the seek bar uses as its maximum. After 1100 ms the
		// current time shows 0:01 and the total shows 0:02, so the seconds are shown truncated
		// rather than rounded.
		this.host.waitFor(1100);
		assertEquals("Evening Tone", this.text(R.id.track_title));
		assertEquals(View.VISIBLE, this.visibility(R.id.pause));
		assertEquals(View.GONE, this.visibility(R.id.play));
		assertEquals(2000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:02", this.text(R.id.time_total));
		assertEquals("0:01", this.text(R.id.time_current));
	}

	@Test
	public void pauseFlashesTheTimeAndPlayResumes() {
		this.host.tap(0);
		this.host.waitFor(600);
		this.host.click(R.id.pause);
		// The position is taken just after the pause so that resuming can be checked to carry on
		// from it, within 100 ms, rather than start over.
		int position = this.service.getPosition();
		assertEquals(View.VISIBLE, this.visibility(R.id.play));
		assertEquals(View.GONE, this.visibility(R.id.pause));
		// While playback is paused, the current-time label blinks. Its visibility has flipped
		// after 500 ms and is back after 1000 ms.
		int visible = this.visibility(R.id.time_current);
		this.host.waitFor(500);
		assertNotEquals(visible, this.visibility(R.id.time_current));
		this.host.waitFor(500);
		assertEquals(visible, this.visibility(R.id.time_current));
		this.host.click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
		assertTrue(this.service.getPosition() >= position && this.service.getPosition() < position + 100);
		// Resuming shows the label again, whatever point the blink had reached.
		assertEquals(View.VISIBLE, this.visibility(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveToTheNeighbouringTrack() {
		this.host.tap(1);
		this.host.click(R.id.next);
		this.host.waitFor(200);
		// Next from row 1 lands on row 2. The 200 ms wait lets the title update before it is read.
		assertEquals("Plain Tone", this.text(R.id.track_title));
		this.host.click(R.id.prev);
		this.host.click(R.id.prev);
		this.host.waitFor(200);
		// Two presses of previous from row 2 reach row 0. The service title is checked rather than
		// the label.
		assertEquals("Morning Tone", this.service.getCurrentTitle());
	}

	@Test
	public void nextOnlyMovesThisListWhileAnotherPlays() {
		Playlist other = new Playlist();
		other.id = "other";
		// With another playlist set in the service, the shown list no longer drives playback.
		this.service.setPlaylist(other);
		this.host.click(R.id.next);
		this.host.click(R.id.next);
		// The shown list starts with no current track, so two presses of next move its index to 0
		// and then to 1. The service stays stopped and keeps the other playlist.
		assertEquals(1, ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter()).playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
		assertEquals(other, this.service.getPlaylist());
	}

	@Test
	public void stopResetsTheControls() {
		this.host.tap(0);
		this.host.waitFor(1100);
		// Stopping from the menu also resets the current time to 0:00 and brings the play button
		// back.
		this.host.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
		assertEquals("0:00", this.text(R.id.time_current));
		assertEquals(View.VISIBLE, this.visibility(R.id.play));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		this.host.tap(0);
		this.host.waitFor(200);
		SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser set to true, as a drag would call it. The
		// 1500 ms it passes is shown as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		this.host.settle();
		assertEquals(1500, this.service.getPosition());
		assertEquals("0:01", this.text(R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndIsKeptAcrossRestarts() throws Exception {
		this.host.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		ImageView shuffle = this.activity.findViewById(R.id.indicator_shuffle);
		// The blue tint marks shuffle as on, and the grey tint 0xFF757575 marks it as off.
		assertEquals(new PorterDuffColorFilter(0xFF0D47A1, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		this.host.tap(2);
		Playlist playlist = this.service.getPlaylist();
		// The expected next track is the entry after row 2 in the shuffle order, and the modulo
		// wraps past the end. With five tracks and 2 last in the order, (4 + 1) % 5 = 0 picks the
		// first entry.
		int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(2) + 1) % playlist.size());
		this.host.click(R.id.next);
		assertEquals(next, playlist.getCurrentIndex());
		// Destroying the screen and launching it again checks that the shuffle setting comes back.
		// The view is looked up again because the old one belonged to the destroyed screen.
		this.host.controller.pause().stop().destroy();
		this.activity = this.host.launch();
		shuffle = this.activity.findViewById(R.id.indicator_shuffle);
		assertEquals(new PorterDuffColorFilter(0xFF0D47A1, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		// Turning shuffle off from the menu gives the relaunched indicator the grey tint.
		this.host.menu(R.id.shuffle_mode_off);
		assertEquals(new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
	}

	@Test
	public void repeatCyclesAndTheEndOfATrackFollowsIt() {
		this.host.click(R.id.indicator_repeat);
		// Each click on the repeat indicator moves to the next mode: one track, then all tracks,
		// then off. Each change shows its own toast.
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		this.host.tap(0);
		// Waiting past the end of row 0 with repeat-one set keeps the same title and keeps it
		// playing.
		this.host.waitFor(2500);
		assertEquals("Morning Tone", this.service.getCurrentTitle());
		assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
		this.host.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		this.host.tap(4);
		this.host.waitFor(60500);
		// With repeat-all set, the end of the last row wraps round to row 0.
		assertEquals("Morning Tone", this.service.getCurrentTitle());
		this.host.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		this.host.tap(4);
		this.host.waitFor(60500);
		// With repeat off, the end of the last row stops playback.
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		this.host.tap(4);
		this.host.waitFor(200);
		this.host.menu(R.id.share);
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is "Listening to", then the title, then the stream URL of row 4.
		assertEquals("Listening to Live Radio http://localhost:8765", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackToasts() {
		// With nothing playing, going to the current track only shows a toast.
		this.host.menu(R.id.goto_current_track);
		assertEquals("No current track to go to", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() {
		// ShadowMediaPlayer throws the registered IOException when this data source is set.
		// Tapping row 3 therefore fails at once, the title shows the failure and the service stays
		// stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/remote.ogg"), new IOException("refused"));
		this.host.tap(3);
		assertEquals("Unable to play Remote Tone", this.text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
	}

}
