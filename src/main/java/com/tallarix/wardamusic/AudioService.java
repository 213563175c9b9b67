package com.tallarix.wardamusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the assets, files from their path, and
 * http URLs by streaming, or from the audio cache's copy when it holds one. Screens bind it to
 * read its state and start it with the play, pause, stop, previous and next actions; it tells
 * them what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.example.wardamusic.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String EXTRA_PREFIX = "com.example.wardamusic.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_PREFIX = "com.example.wardamusic.broadcast.";
	/**
	 * The audio cache file whose downloads are played instead of streaming.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running instance, for the playlist manager's static callbacks.
	 */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/**
	 * The track a PLAY intent without TRACK_INDEX plays.
	 */
	public int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * Set by a pause, so the next PLAY of the same track resumes it. setPaused(false) makes it
	 * start over instead.
	 */
	private boolean paused;
	private boolean streaming;
	/**
	 * The URL of the track playing from its cached file, whose position the cache keeps; null
	 * for any other track.
	 */
	private String cachedUrl;
	/**
	 * Where the track being prepared starts, in milliseconds.
	 */
	private int startPosition;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Called by the playlist manager's worker thread when a playlist file is loaded. A PLAY that
	 * waited for this playlist starts now.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		playPending(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		playPending(playlist);
	}

	private static void playPending(final Playlist playlist) {
		final AudioService service = instance.get();
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId) && playlist.isPlayable(service.pendingIndex)) {
						int index = service.pendingIndex;
						service.pendingPlaylistId = null;
						service.pendingIndex = -1;
						service.playlist = playlist;
						service.paused = false;
						service.play(index);
					}
				}
			});
		}
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREV;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	Playlist getPlaylist() {
		return this.playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setPaused(boolean paused) {
		this.paused = paused;
	}

	PlaybackState getPlaybackState() {
		return this.state;
	}

	boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	/**
	 * True unless a paused session is held, which a new request should not interrupt.
	 */
	boolean isActive() {
		return this.state != PlaybackState.Paused;
	}

	/**
	 * True while an http URL plays straight from the network.
	 */
	boolean isStreaming() {
		return this.streaming && this.hasMedia();
	}

	boolean hasMedia() {
		return this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused);
	}

	/**
	 * Milliseconds, or -1 when no track is loaded.
	 */
	int getPosition() {
		return this.hasMedia() ? this.player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return this.hasMedia() ? this.player.getDuration() : -1;
	}

	void seekTo(int millisecs) {
		if (this.hasMedia()) {
			this.player.seekTo(millisecs);
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millisecs);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/**
	 * The now-playing text: the current track's title, or its URL when it has none.
	 */
	String getCurrentTitle() {
		AudioItem item = this.currentItem;
		if (item == null) {
			return "";
		}
		return (item.title != null && item.title.length() > 0) ? item.title : item.url;
	}

	Playlist.RepeatMode getRepeatMode() {
		return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		this.releasePlayer();
		if (instance.get() == this) {
			instance.clear();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, this.startIndex);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				// The screen that asked is gone: have its playlist loaded, and play once it arrives.
				this.pendingPlaylistId = playlistId;
				this.pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException ignored) {
					}
				}
			}
			else {
				this.play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (this.state == PlaybackState.Playing) {
				this.player.pause();
				this.recordPosition(this.player.getCurrentPosition());
				this.paused = true;
				this.setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			this.stop();
		}
		else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
			if (this.playlist != null) {
				int index = ACTION_PREV.equals(action) ? this.playlist.previous() : this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				if (this.playlist.isPlayable(index)) {
					this.startTrack(this.playlist.getItem(index));
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes a paused track asked for again; otherwise starts the track at index.
	 */
	private void play(int index) {
		if (this.playlist == null || !this.playlist.isPlayable(index)) {
			return;
		}
		if (this.paused && this.player != null && this.state == PlaybackState.Paused && index == this.playlist.getCurrentIndex()) {
			this.paused = false;
			this.player.start();
			this.setState(PlaybackState.Playing);
			return;
		}
		this.playlist.setCurrentIndex(index);
		this.startTrack(this.playlist.getItem(index));
	}

	private void startTrack(AudioItem item) {
		this.releasePlayer();
		this.paused = false;
		this.currentItem = item;
		this.streaming = false;
		this.cachedUrl = null;
		this.startPosition = 0;
		this.broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			String cachedPath = (cache != null && item.url != null && cache.isCached(item.url)) ? cache.getFilePath(item.url) : "";
			if (item.isAsset()) {
				String path = item.url;
				String folder = this.playlist.folder;
				if (folder != null && !"".equals(folder)) {
					path = folder + "/" + path;
				}
				AssetFileDescriptor afd = this.getAssets().openFd(path);
				try {
					this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					afd.close();
				}
			}
			else if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
				this.player.setDataSource(cachedPath);
				this.cachedUrl = item.url;
				this.startPosition = cache.getItem(item.url).progress;
			}
			else {
				this.streaming = item.isRemote();
				this.player.setDataSource(item.url);
			}
			this.setState(PlaybackState.Preparing);
			this.broadcastNowPlaying();
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException ex) {
			this.failTrack();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A cached track resumes where it was left, unless that is past its end.
		if (this.startPosition > 0 && this.startPosition < mp.getDuration()) {
			mp.seekTo(this.startPosition);
		}
		mp.start();
		this.setState(PlaybackState.Playing);
		this.broadcastNowPlaying();
	}

	/**
	 * The next track follows the playlist's repeat and shuffle modes; at the end of the list with
	 * repeat off, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		this.recordPosition(0);
		this.cachedUrl = null;
		int index = (this.playlist != null) ? this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		if (this.playlist != null && this.playlist.isPlayable(index)) {
			this.startTrack(this.playlist.getItem(index));
		}
		else {
			this.stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.failTrack();
		return true;
	}

	/**
	 * Stops, then tells the screen which track could not be played.
	 */
	private void failTrack() {
		AudioItem item = this.currentItem;
		this.cachedUrl = null;
		this.stop();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", this.getString(R.string.error_playing_track,
			(item != null && item.title != null) ? item.title : ""));
		this.broadcaster.sendBroadcast(intent);
	}

	private void stop() {
		this.releasePlayer();
		this.paused = false;
		this.setState(PlaybackState.Stopped);
	}

	/**
	 * Leaving a track that plays or is paused records where it was.
	 */
	private void releasePlayer() {
		if (this.cachedUrl != null && this.hasMedia()) {
			this.recordPosition(this.player.getCurrentPosition());
		}
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	/**
	 * Keeps the cached track's position as its cache item's progress, and has the audio cache
	 * save its current file.
	 */
	private void recordPosition(int millisecs) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		if (this.cachedUrl != null && cache != null) {
			cache.setProgress(this.cachedUrl, millisecs);
			this.startService(new Intent("com.example.wardamusic.AudioCache.action.SAVE_CACHE", null, this,
				AudioCacheService.class));
		}
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (this.playlist != null) {
			this.playlist.state = state;
		}
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastNowPlaying() {
		Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", this.getCurrentTitle());
		this.broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

}
