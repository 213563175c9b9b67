/*
 * Checks the track-info dialog opened from a row's context menu: tags for bundled files, the
 * server status for the live stream, and how failures, cancelling and recreation are handled. The
 * RoboMenuItem tests show that the screen reads the row from the item id and the action from the
 * group id, 6 being track info. For the stream, the screen fetches /7.html from the server on port
 * 8765 and stores unreachable or unparsable URLs in lastBadUrl, which blocks later status requests
 * to the same URL.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tallarix.wardamusic.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The URL of row 4, the live stream.
	 */
	private static final String LIVE_URL = "http://localhost:8765";

	private Host host;
	private Audio558958 activity;
	private StreamServer server;

	@Before
	public void launch() throws Exception {
		this.host = new Host();
		this.activity = this.host.launch();
	}

	@After
	public void stopServer() {
		// Stopping the server frees port 8765 for the next test.
		if (this.server != null) {
			this.server.stop();
		}
	}

	/**
	 * The text of a section of the track-info dialog, or null when the section is hidden.
	 */
	private static String section(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog.findViewById(id);
		// The latest dialog is read on every call. A closed dialog or a hidden section gives null.
		return (dialog.isShowing() && text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
	}

	@Test
	public void aBundledTrackShowsItsTags() {
		this.host.context(0, 6);
		assertEquals("Morning Tone", section(R.id.title_text));
		assertEquals("Warda Ensemble", section(R.id.artist_text));
		assertEquals("Bundled Tones", section(R.id.album_text));
		assertEquals("2024", section(R.id.year_text));
		assertEquals("A bright tone to start the day.", section(R.id.description_text));
		assertNull(section(R.id.shoutcast_text));
	}

	@Test
	public void aTrackWithoutTagsShowsTitleAndDescription() {
		this.host.context(2, 6);
		assertEquals("Plain Tone", section(R.id.title_text));
		assertNull(section(R.id.artist_text));
		assertNull(section(R.id.year_text));
		assertEquals("A tone with no tags.", section(R.id.description_text));
	}

	@Test
	public void unreadableTagsShowTitleAndAMissingFileToasts() {
		// ShadowMediaMetadataRetriever throws for this source, so reading the tags fails and only
		// the title is shown.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("audio/evening.ogg"), new IllegalArgumentException("unreadable"));
		this.host.context(1, 6);
		assertEquals("Evening Tone", section(R.id.title_text));
		assertNull(section(R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		// Dismissing alone is not enough for another info request. Managed dialog 2 is removed and
		// showingTrackInfo is cleared so that the next request is accepted.
		this.activity.removeDialog(2);
		this.activity.showingTrackInfo = false;
		this.host.tap(0);
		// Pointing row 0 at a missing file makes the info request show a toast and clear
		// pendingTrack.
		this.host.service(AudioService.class).getPlaylist().getItem(0).url = "missing.ogg";
		this.host.context(0, 6);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(this.activity.pendingTrack);
	}

	@Test
	public void aLiveStreamShowsTheServersStatus() throws Exception {
		this.server = new StreamServer(8765, new File("stubs/server"), 32, 16, "Warda Live Tones");
		this.host.context(4, 6);
		// The title section joins the track title, a blank line and the stream title that the
		// server reports.
		assertEquals("Live Radio" + System.lineSeparator() + System.lineSeparator() + "Warda Live Tones", section(R.id.title_text));
		String status = section(R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Online"));
		assertTrue(status, status.contains("Max listeners: 32"));
		assertTrue(status, status.contains("Bitrate: 16 kbps"));
	}

	@Test
	public void aStreamWhoseServerIsDownIsNotAskedAgain() throws Exception {
		this.host.context(4, 6);
		assertEquals("Live Radio", section(R.id.title_text));
		// With no server listening, the dialog shows the title alone and records the URL.
		assertEquals(LIVE_URL, this.activity.lastBadUrl);
		ShadowDialog.getLatestDialog().dismiss();
		this.server = new StreamServer(8765, new File("stubs/server"), 32, 16, "Warda Live Tones");
		this.host.context(4, 6);
		assertEquals("Live Radio", section(R.id.title_text));
		// After the server starts, the recorded URL is not asked again, so the status section
		// stays hidden.
		assertNull(section(R.id.shoutcast_text));
	}

	@Test
	public void onlyUnreachableServersAndBadPagesAreRecorded() throws Exception {
		// Three pages are served in turn: a valid status line whose last field contains a comma, a
		// 404, and a 200 with no status line. Only the last is recorded in lastBadUrl. The comma
		// stays in the shown song title, so the parse splits off only the leading fields.
		String[][] pages = {{"200", "<html><body>3,1,9,32,5,128,Song, with comma</body></html>"}, {"404", "gone"}, {"200", "not a status line"}};
		String[] bad = {null, null, LIVE_URL};
		String[] titles = {"Live Radio" + System.lineSeparator() + System.lineSeparator() + "Song, with comma", "Live Radio", "Live Radio"};
		for (int i = 0; i < pages.length; i++) {
			String[] page = pages[i];
			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
			http.createContext("/7.html", exchange -> {
				byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			http.start();
			// lastBadUrl is reset on each round, because a recorded URL would stop the next
			// request.
			this.activity.lastBadUrl = null;
			this.host.context(4, 6);
			http.stop(0);
			assertEquals(bad[i], this.activity.lastBadUrl);
			assertEquals(titles[i], section(R.id.title_text));
			ShadowDialog.getLatestDialog().dismiss();
			this.activity.removeDialog(2);
		}
		// A line with only five fields does not parse.
		assertNull(LoadResult.parse("3,1,9,32,5"));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		// The server socket accepts the request but never answers, so the task stays waiting while
		// the progress dialog is cancelled.
		try (ServerSocket silent = new ServerSocket(8765)) {
			RoboMenuItem item = new RoboMenuItem(4);
			item.setGroupId(6);
			this.activity.onContextItemSelected(item);
			Socket request = silent.accept();
			MetadataTask task = this.activity.trackInfoTask;
			ShadowDialog.getLatestDialog().cancel();
			// Idling the main looper runs the cancel handling, which cancels the task and clears
			// trackInfoTask. Closing the accepted socket then lets the request end.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
			assertNull(this.activity.trackInfoTask);
			request.close();
		}
		this.host.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theDialogSurvivesRotation() {
		this.host.context(0, 6);
		// Recreating the screen brings back the info dialog with the same sections.
		this.host.controller.recreate();
		this.host.settle();
		assertEquals("Morning Tone", section(R.id.title_text));
		assertEquals("Warda Ensemble", section(R.id.artist_text));
	}

	@Test
	public void rotatingWhileTheTagsAreReadBeforeThePlaylistIsBackReadsThemAgain() {
		List<Runnable> reads = new ArrayList<>();
		// Background reads are collected instead of run, so the first read is still pending when
		// the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		this.activity.onContextItemSelected(item);
		int old = reads.size();
		this.host.controller.recreate();
		// Android shows the managed progress dialog again on its own; Robolectric leaves it out.
		((Audio558958) this.host.controller.get()).showDialog(3);
		// Only the reads queued by the recreated screen are run, and the first one is never run.
		// The dialog therefore shows the tags because the new screen read them again.
		reads.subList(old, reads.size()).forEach(Runnable::run);
		this.host.settle();
		assertEquals("Morning Tone", section(R.id.title_text));
		assertEquals("Warda Ensemble", section(R.id.artist_text));
	}

}
