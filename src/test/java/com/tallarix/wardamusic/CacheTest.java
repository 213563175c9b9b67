/*
 * Tests the audio cache end to end under Robolectric: each test gets a fresh Host and a launched
 * screen, then drives the screen's rows and context menus and checks AudioCacheService, its map
 * file "audio_cache.dat", the files on disk and the row texts. Tests that download first call
 * serve(), so a StreamServer answers on port 8765, and the @After method stops it. Row 3 shows the
 * remote track, and context groups are chosen by number.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tallarix.wardamusic.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * The URL under which the StreamServer serves stubs/server/remote.ogg; row 3 of the list shows
	 * it.
	 */
	private static final String REMOTE_URL = "http://localhost:8765/files/remote.ogg";

	private Host host;
	private Audio558958 activity;
	private AudioCacheService cache;
	private StreamServer server;

	/**
	 * Host resets the app's static state but keeps its files, so each test starts as a new
	 * process; the cache is the single service instance Host created.
	 */
	@Before
	public void launch() throws Exception {
		this.host = new Host();
		this.activity = this.host.launch();
		this.cache = this.host.service(AudioCacheService.class);
	}

	/**
	 * Only tests that called serve() have a server, and stopping it frees port 8765 for the next
	 * test.
	 */
	@After
	public void stopServer() {
		if (this.server != null) {
			this.server.stop();
		}
	}

	/**
	 * Serves the files under stubs/server on the port that REMOTE_URL names.
	 */
	private void serve() throws Exception {
		this.server = new StreamServer(8765, new File("stubs/server"), 32, 16, "Warda Live Tones");
	}

	/**
	 * The service's path for REMOTE_URL; the file there may not exist.
	 */
	private File cached() {
		return new File(this.cache.getFilePath(REMOTE_URL));
	}

	/**
	 * Unlike Host.context, this neither checks the row's menu for the group nor settles, so the
	 * work it starts stays queued until the test runs it.
	 */
	private void choose(int group) {
		RoboMenuItem item = new RoboMenuItem(3);
		item.setGroupId(group);
		this.activity.onContextItemSelected(item);
	}

	@Test
	public void theScreenSwitchesTheServiceToTheSharedFile() {
		assertEquals("audio_cache.dat", this.cache.currentFilename);
		assertTrue(AudioCacheService.isNotFound(this.cache, "Audio558958_cache.dat"));
	}

	@Test
	public void downloadKeepsTheTrackAndSavesTheCache() throws Exception {
		this.serve();
		// Returns true only when row 3's menu has group 12; Host settles, so the download has
		// finished before the checks.
		assertTrue(this.host.context(3, 12));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/remote.ogg").toPath()), Files.readAllBytes(this.cached().toPath()));
		assertTrue(this.cache.isCached(REMOTE_URL));
		assertTrue(AudioCacheMap.read(this.activity, "audio_cache.dat").isCached(REMOTE_URL));
		// Asked again, the cached track is not downloaded, and the download notification goes.
		assertTrue(this.cache.download(REMOTE_URL));
		this.host.settle();
		assertTrue(shadowOf(this.cache).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFileOnceTheScreenIsGone() throws Exception {
		this.serve();
		// The started services stay queued until settle, so they are handled only after the screen
		// is destroyed.
		this.choose(11);
		this.host.controller.pause().stop().destroy();
		AudioService player = this.host.service(AudioService.class);
		player.setPlaylist(null);
		this.host.settle();
		this.host.waitFor(200);
		assertEquals("Remote Tone", player.getCurrentTitle());
		assertTrue(player.isPlaying());
		// Not streaming shows that playback reads the cached file.
		assertFalse(player.isStreaming());
	}

	@Test
	public void aSlowDownloadCanBeCancelled() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// 100 chunks of 1000 bytes, 50 ms apart, take about 5 seconds, so the download is
			// still running when it is cancelled.
			exchange.sendResponseHeaders(200, 100000);
			try {
				for (int i = 0; i < 100; i++) {
					exchange.getResponseBody().write(new byte[1000]);
					exchange.getResponseBody().flush();
					Thread.sleep(50);
				}
			}
			catch (Exception ex) {
				// The downloader went away.
			}
			exchange.close();
		});
		slow.start();
		try {
			this.choose(12);
			// Settling would wait for the whole download; delivering only the started intent lets
			// the test act while it runs.
			this.host.deliverStartedServices();
			// Idling the main looper delivers the state changes posted to it; the loop has no time
			// limit.
			while (this.cache.getItem(REMOTE_URL).state != CacheItem.CacheState.DOWNLOADING) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Remote Tone\nDownloading", this.rowText(3));
			this.choose(13);
			this.host.settle();
		}
		finally {
			// In finally, so the port is freed even when an assertion fails.
			slow.stop(0);
		}
		assertEquals(CacheItem.CacheState.CANCELLED, this.cache.getItem(REMOTE_URL).state);
		assertFalse(this.cached().exists());
		// Neither the finished file nor its partial file is left.
		assertFalse(new File(this.cached().getPath() + ".part").exists());
	}

	@Test
	public void aCachedTrackResumesWhereItWasLeftUntilPlayedFromTheBeginning() throws Exception {
		this.serve();
		this.host.context(3, 12);
		this.host.context(3, 14);
		// 1200 ms on the main clock puts playback at about 1.2 s before the pause.
		this.host.waitFor(1200);
		this.host.click(R.id.pause);
		assertTrue(this.host.context(3, 17));
		int progress = AudioCacheMap.read(this.activity, "audio_cache.dat").getItem(REMOTE_URL).progress;
		// The stored progress lies between 1000 and 1200 ms, matching the time played.
		assertTrue(progress > 1000 && progress <= 1200);
		AudioService player = this.host.service(AudioService.class);
		this.host.tap(3);
		this.host.waitFor(100);
		// Tapping the row resumes within 100 ms after the stored progress.
		assertTrue(player.getPosition() >= progress && player.getPosition() < progress + 100);
		this.host.context(3, 17);
		// Group 18 is in the menu at this point; after it, a tap plays from under 100 ms.
		assertTrue(this.host.context(3, 18));
		this.host.tap(3);
		this.host.waitFor(100);
		assertTrue(player.isPlaying() && player.getPosition() < 100);
	}

	@Test
	public void theRowTellsWhatTheCacheHoldsOfTheTrack() throws Exception {
		this.serve();
		this.host.context(3, 12);
		assertEquals("Remote Tone\nDownloaded", this.rowText(3));
		assertEquals("Evening Tone", this.rowText(1));
		this.host.context(3, 14);
		this.host.waitFor(1200);
		this.host.click(R.id.pause);
		// The progress of over 1000 ms shows as m:ss, so 1000 to 1999 ms reads 0:01.
		assertEquals("Remote Tone\nDownloaded, resumes at 0:01", this.rowText(3));
		assertTrue(this.cached().delete());
		this.host.controller.pause().stop().destroy();
		this.activity = this.host.launch();
		// With its file deleted, the relaunched screen shows the title alone.
		assertEquals("Remote Tone", this.rowText(3));
	}

	private String rowText(int row) {
		return ((TextView) this.host.row(row)).getText().toString();
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		this.serve();
		this.host.context(3, 12);
		File file = this.cached();
		assertTrue(this.host.context(3, 19));
		assertFalse(file.exists());
		assertFalse(this.cache.isCached(REMOTE_URL));
	}

	/**
	 * The stream's status page is not audio, so the download ends in ERROR and nothing is kept at
	 * its path.
	 */
	@Test
	public void aWebPageIsRefused() throws Exception {
		this.serve();
		String page = "http://localhost:8765/7.html";
		this.cache.download(page);
		this.host.settle();
		assertEquals(CacheItem.CacheState.ERROR, this.cache.getItem(page).state);
		assertFalse(new File(this.cache.getFilePath(page)).exists());
	}

	@Test
	public void aFileDeletedOnDiskIsNoLongerCachedWhenTheScreenReopens() throws Exception {
		this.serve();
		this.host.context(3, 12);
		assertTrue(this.cached().delete());
		this.host.controller.pause().stop().destroy();
		this.activity = this.host.launch();
		assertFalse(this.cache.isCached(REMOTE_URL));
	}

	@Test
	public void theScreensOwnCacheFileIsMergedAndDeleted() throws Exception {
		this.host.controller.pause().stop().destroy();
		AudioCacheMap own = new AudioCacheMap(null);
		own.setFilename("http://localhost:8765/files/old.ogg", "old.ogg");
		own.setCached("http://localhost:8765/files/old.ogg", true);
		own.write(this.activity, "Audio558958_cache.dat");
		// The service's preferences are cleared before the relaunch, which then merges the entry
		// and deletes the screen's file.
		this.activity.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
		this.activity = this.host.launch();
		assertTrue(this.cache.isCached("http://localhost:8765/files/old.ogg"));
		assertFalse(this.activity.getFileStreamPath("Audio558958_cache.dat").exists());
	}

	@Test
	public void theMapReportsChangesNamesFilesAndMerges() throws Exception {
		List<String> changes = new ArrayList<>();
		List<String> deleted = new ArrayList<>();
		AudioCacheMap mine = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + done));
		mine.statusListener = (key, state) -> changes.add(key + " " + state);
		mine.setStatus("a", CacheItem.CacheState.DOWNLOADING);
		mine.setStatus("a", CacheItem.CacheState.DOWNLOADING);
		mine.setStatus("a", CacheItem.CacheState.READY);
		// Setting the same state twice is reported once.
		assertEquals(Arrays.asList("a DOWNLOADING", "a READY"), changes);
		assertEquals("", mine.getFilePath("a"));
		String name = mine.createFilename("http://host/x/song 1.ogg?v=2");
		// The name drops the query and turns the space into an underscore; another host gives
		// another name.
		assertTrue(name, name.endsWith("_song_1.ogg"));
		assertNotEquals(name, mine.createFilename("http://other/song 1.ogg"));
		mine.setFilename("both", "mine.ogg");
		mine.setCached("both", true);
		mine.setFilename("partial", "p.ogg");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setFilename("both", "theirs.ogg");
		other.setCached("both", true);
		other.setFilename("partial", "p2.ogg");
		other.setCached("partial", true);
		other.setFilename("new", "n.ogg");
		File theirs = new File(mine.getDirectory(), "theirs.ogg");
		theirs.getParentFile().mkdirs();
		assertTrue(theirs.createNewFile());
		// "both" is cached in each map, so mine keeps its name and the other's file is deleted
		// with one report; "partial", not cached in mine, takes the other's name and state; "new"
		// is added.
		mine.mergeFrom(other);
		assertEquals("mine.ogg", mine.getItem("both").fileName);
		assertFalse(theirs.exists());
		assertEquals(Arrays.asList("both true"), deleted);
		assertEquals("p2.ogg", mine.getItem("partial").fileName);
		assertTrue(mine.isCached("partial"));
		assertTrue(mine.hasItem("new"));
	}

}
