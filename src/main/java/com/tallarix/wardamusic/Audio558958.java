/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and a per-track context menu for track info, ringtones, sharing and the download cache. Playback
 * runs in AudioService and downloads in AudioCacheService; the screen binds to both in onStart and
 * keeps the returned instances in audioService and audioCacheService. The playlist is either
 * loaded from a saved JSON file or expanded from resource arrays by Audio558958_PlaylistManager,
 * or, when no saved playlist exists, built directly from those arrays in onCreate. Results from
 * the services and the playlist manager arrive as local broadcasts handled by the inner receivers,
 * which update the shared playlist field, the list adapter and the player bar. onStop reverses
 * onStart: it saves the playlist when it is expandable, cancels the cache sync, unbinds both
 * services and unregisters every receiver.
 */
package com.tallarix.wardamusic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player bar and its own track-click and
 * context-menu listener for PlaylistAdapter, so all user input flows through onClick,
 * onTrackSelected, onCreateTrackMenu and onContextItemSelected.
 */
public class Audio558958 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean initialized = true;
	/**
	 * Shared by every instance of this screen and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The layout manager is kept so savePlaybackState can read the first fully visible row and
	 * refreshPlaylistAdapter can scroll back to it from the "listIndex" preference.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again whenever the menu
	 * drops it; showRefreshProgress falls back to startProgressWhenReady while this is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
	 * the spinner once the refresh item is available; saved in the instance state for the same
	 * reason.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when a saved playlist
	 * exists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.exists reports a saved playlist; gates the reload in onRestart and the
	 * save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Index of this class in the activity_000_classes array, found once in onCreate; stays -1 when
	 * no entry matches. Used for the fallback share text.
	 */
	int activityIndex = -1;

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound; -1 in both
	 * pending fields means no ringtone request is waiting on a permission dialog or the system
	 * settings screen.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist position chosen in the context menu, carried across the permission round trip
	 * and handed to setRingtone afterwards.
	 */
	private int pendingTrackPosition = -1;

	/**
	 * The track-info fields below are what onPrepareDialog writes into dialog 2; they are saved
	 * and restored in the instance state so the dialog can be rebuilt after a recreate.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while progress dialog 3 is shown; onPrepareDialog
	 * reads it to start the task, and a restored non-null value makes onCreate load the playlist
	 * without an age limit.
	 */
	AudioItem pendingTrack;
	private View trackInfoView;
	/**
	 * The running metadata task; cancelled when progress dialog 3 is cancelled and in onDestroy,
	 * and cleared when showTrackInfoDialog runs.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared in isNewUrl: a live item whose URL equals this value gets an empty result instead
	 * of a new fetch. Declared volatile so a write from any thread is seen by the next read.
	 */
	volatile String lastBadUrl;

	/**
	 * The four receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a non-null receiver field means it is currently registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * True between a connection to AudioCacheService and onStop or a disconnect; onStart only
	 * binds the cache service while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Read from PodcastPreferences each time the screen starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Both colors keep this initial value until applyThemeColors resolves them from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Becomes true only in onServiceConnected and false again in onStop or on disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * while the first connection is still on its way; onStop resets it.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The screen's playlist; after onServiceConnected it may be the very object the service holds,
	 * which is what isPlaylistActive compares against.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheListener playlistSession;
	/**
	 * The last text passed to setTrackTitle, even when the title view was missing; saved in the
	 * instance state and compared with the no_track string to decide whether a real title is
	 * showing.
	 */
	private String statusText;
    private boolean retainingInstance;
	/**
	 * The player-bar views are looked up lazily; trackTitleView and seekBar are cleared in onStop,
	 * and playTrack clears trackTitleView so updatePlaybackUi takes the title from the service
	 * again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onCreateOptionsMenu pins
	 * or removes the share action; the group cases in onContextItemSelected check them again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Held so a running sync can be cancelled when a new one starts or the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null until the audio service connects and set to null again in onDestroy; almost every
	 * playback path tests it first.
	 */
	private AudioService audioService;
	/**
	 * Flipped on each blinker tick, so consecutive ticks alternate between showing and hiding the
	 * current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread together with the activity, so runnables posted here run on the
	 * main thread; used to move track-info dialog work off the metadata callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once,
	 * either in onServiceConnected or in refreshPlaylistAdapter, and reset to -1 there.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests that track 0 start once both the playlist and the service are available; cleared
	 * whenever playback is started on its behalf.
	 */
	private boolean startPlaybackPending;
	/**
	 * Connection to AudioService. When it connects, the screen adopts or supplies the playlist,
	 * starts any pending auto-play, refreshes the shuffle and repeat icons and starts a cache
	 * sync.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// get service
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
            // A paused track in this screen's playlist makes the current time blink straight away,
            // as the Paused broadcast would.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
			if (playlist != null && audioService != null) {
				Playlist serviceLoadedPlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist it is adopted only if it is
				// the same playlist, so the adapter shows the service's instance with its current
				// index; a different playlist in the service is left alone.
				if (serviceLoadedPlaylist != null && serviceLoadedPlaylist.size() != 0) { // expanded playlist
					if (playlist.isSameAs(serviceLoadedPlaylist)) {
						playlist = serviceLoadedPlaylist; // switch to final playlist in adapter
						audioService.startIndex = 0;
						audioService.setPaused(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceLoadedPlaylist);
						}
					}
				} else {
					// The service has no playlist, or an empty one, so this screen's playlist is
					// handed to it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPaused(false);
				}
				// An explicit auto-play index wins over the generic start request; both flags are
				// cleared so playback is started only once. Nothing starts here while playlist is
				// still null, in which case refreshPlaylistAdapter picks the request up later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// The icons are refreshed here because getShuffleMode and getRepeatMode may fall back
			// to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// Runs only once playlist and both services are present; otherwise the sync is started
			// by whichever of them arrives last.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. On connect it points the service at the shared cache file,
	 * queues a merge of this screen's own cache file and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's reference; the steps below assume it is present.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			// switch the service to the shared cache file, saving the one it had open
			AudioCacheService service = audioCacheService;
			// With a non-empty shared filename the service ends up on that file. Without a cache
			// map the file is simply made current; with an open file of another name, that file is
			// saved and closed first, and an empty current name skips the save.
			if (AudioService.CACHE_FILENAME.length() > 0) {
				if (service.cacheMap != null) {
					if (!AudioService.CACHE_FILENAME.equals(service.currentFilename)) {
						if (service.currentFilename == null || service.currentFilename.length() <= 0) {
							service.setCurrentFile(AudioService.CACHE_FILENAME, true);
						} else {
							// The open file is saved before it is closed so its entries are kept
							// before the service switches to the shared file.
							service.requestSave(service.currentFilename);
							service.closeCacheFile(service.currentFilename);
							service.setCurrentFile(AudioService.CACHE_FILENAME, false);
						}
					}
				} else {
					// No cache map is loaded yet, so the shared file is made current directly.
					service.setCurrentFile(AudioService.CACHE_FILENAME, false);
				}
			}
			// merge this activity's own cache file into the shared one
			// The per-activity cache file is merged only if it exists and is not already the open
			// file. The loader is told to delete it afterwards, so the merge runs once.
			if ("Audio558958_cache.dat".length() > 0 &&
				!AudioCacheService.isNotFound(service, "Audio558958_cache.dat") &&
				!"Audio558958_cache.dat".equals(service.currentFilename)) {
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.example.wardamusic.extra.FILENAME", "Audio558958_cache.dat");
				intent.putExtra("com.example.wardamusic.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
			// Another sync entry point: whichever of the two services connects last finds both
			// present and actually starts the task.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops the session field so nothing keeps using a
			// disconnected service's data.
			cacheBound = false;
			playlistSession = null;
		}
	};
	/**
	 * Each run flips the current-time label between visible and invisible using blinkVisible;
	 * startBlinking schedules it and stopBlinking removes it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the current-time view has been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and current-time label from the service and reschedules itself one
	 * second later while the service is playing, so the updates stop by themselves once playback
	 * ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, so the label reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The next tick is posted on the seek bar, so it runs on the main thread like
					// the first.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * This screen does not handle the custom window color itself.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the share or now-playing text for one item. With title "Song", album "Live", no
	 * artist and year "1999" the inner text is "Song (Live, 1999)"; a stream also gets a space and
	 * its URL appended. Without a title the URL alone is used, and with neither the inner text
	 * stays empty. The result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of album, artist or year is
				// non-empty, and the parts are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Streams carry their URL in the text so the shared message points at the stream
				// itself.
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				nowPlaying = title;
			} else {
				// An item with no title falls back to its URL, if it has one.
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		// Even an empty inner text goes through the format string, so the caller always gets the
		// formatted sentence.
		return getString(R.string.listening_to, nowPlaying);
	}

    /**
     * Carries out a ringtone, notification or alarm request once storage may be written. The
     * request code and position are stored first so the permission callbacks can finish the work;
     * with permission already granted the sound is set at once and both pending fields are
     * cleared.
     */
    private void applyRingtoneWithPermission(int requestCode, final int which) {
		pendingRequestCode = requestCode;
		// The track position taken from the context menu, later passed to setRingtone.
		pendingTrackPosition = which;
		// Writing external storage is checked here; the system-settings permission was already
		// checked by the caller.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and the permission request only follows a positive answer.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A positive answer asks for the permission with the stored request code,
						// so onRequestPermissionsResult receives 1, 2 or 3; any other button drops
						// the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio558958.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears both pending fields so a later permission
								// result cannot act on this request.
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								return;
						}
					}
				};
				// Dismissing the dialog without a button also drops the pending request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Request code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any
			// other code sets nothing.
			switch (requestCode) {
				case 1: {
					setRingtone(which, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(which, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Both fields are cleared after the direct path too, so onActivityResult and
			// onRequestPermissionsResult never replay this request.
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit in
	 * milliseconds as an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.example.wardamusic.Audio558958.PlaylistManager.action.LOAD", null, this, Audio558958_PlaylistManager.class);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.FILENAME", "Audio558958_playlist.json");
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from a metadata result and opens dialog 2. The running task and
	 * pending track are cleared first, and the rest is posted to the main-thread handler so dialog
	 * calls happen on the main thread whatever thread reports the result.
	 */
	void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			// Removing dialog 3 and showing dialog 2 happen in one posted step, so the progress
			// dialog is gone when the info dialog appears.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String status;
					// A result identical to the shared empty result counts as no metadata; then
					// only the item title is shown and the status section stays empty.
					if (result != null && result != LoadResult.empty()) {
						final String lineBreak = System.getProperty("line.separator");
						String description = result.getDescription();
						// With a description the title reads: item title, two line separators,
						// then the description; otherwise the plain item title.
						trackInfoTitle = (description.length() > 0) ?
							(item.title + lineBreak + lineBreak + description) :
							item.title;
						status = getString(
							result.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline
						) + lineBreak;
						status += getString(
							R.string.metadata_current_listeners,
							result.currentListeners,
							result.listenerTotal
						) + lineBreak;
						status += getString(
							R.string.metadata_peak_listeners,
							result.peakListeners
						) + lineBreak;
						status += getString(
							R.string.metadata_max_listeners,
							result.maxListeners
						) + lineBreak;
						status += getString(
							R.string.metadata_bitrate,
							result.bitrate
						);
					} else {
						// Without metadata the title is the plain item title and the status text
						// is empty, which hides the status section in onPrepareDialog.
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Artist, album and year were cleared above, so onPrepareDialog hides those
					// three sections; the item description fills the description section and the
					// scroll position starts at the top.
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Recolors the shuffle indicator for a mode: sequential uses the accent color with the shuffle
	 * icon, shuffle uses the normal color and keeps the current drawable, and any other value
	 * takes the default branch with the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			int color;
			// Switching on the enum requires a non-null mode.
			switch (mode) {
				case SEQUENTIAL: {
					btnShuffle.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE: {
					color = normalColor;
					break;
				}
				// The default branch applies its own filter and returns, skipping the shared
				// filter call at the end.
				default: {
					btnShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
	 * icon, persists the mode name under PLAYLIST_MODE in the app-wide preferences and shows the
	 * optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist may be a different object from ours, so it is updated separately.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean useCurrent = false;
				// reuse our shuffle order when it fits the service's playlist
				if (playlist != null && playlist.shuffleOrder != null &&
					(servicePlaylist.items == null ||
						servicePlaylist.items.size() == 0 ||
						playlist.shuffleOrder.size() ==
							servicePlaylist.items.size())
					) {
					servicePlaylist.shuffleOrder = new ArrayList<>(
						playlist.shuffleOrder);
					useCurrent = true;
				}
				// Reuse needs matching sizes or an empty service list: with our order of 5 entries
				// and 5 service items the order is copied, with 6 service items the service
				// shuffles on its own.
				if (!useCurrent) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The icon is updated even when neither playlist exists, so the indicator always matches
		// the stored preference.
		updateShuffleIcon(mode);
		// The preference is what getShuffleMode reads back, so the mode survives restarts of the
		// screen.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Recolors the repeat indicator: off uses the repeat icon with the accent color, one-track
	 * uses the repeat-one icon with the normal color, and all-tracks uses the repeat icon and ends
	 * with the normal color filter applied at the end of the method.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			int color;
			switch (mode) {
				case OFF: {
					imgRepeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK: {
					imgRepeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				}
				// The primary-color filter set here is followed by the shared filter call below,
				// which applies the normal color.
				case ALL_TRACKS: {
					imgRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					color = normalColor;
					break;
				}
				// Other values get the accent color and return early.
				default: {
					imgRepeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			// One filter call for the three handled modes, using the color chosen in the switch.
			imgRepeat
				.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and to this screen's playlist, updates the icon,
	 * persists the mode name under REPEAT_MODE in the app-wide preferences and shows the optional
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows an OK/Cancel confirmation. The OK and Cancel buttons report through the same click
	 * listener, and dismissing the dialog without a button reports through the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// OK reports BUTTON_POSITIVE to the listener, which is the only answer the callers act on.
		android.support.v7.app.AlertDialog.Builder
			builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		// the cancel button shares the click listener
		builder.setNegativeButton(android.R.string.cancel, listener);
		// The cancel listener covers back presses and taps outside the dialog, which otherwise
		// would leave the pending request set.
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows either the play or the pause button, never both. Pause is visible only while playing
	 * and only when the service is playing this screen's playlist; every other case shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback of another playlist counts as not playing here, so this screen offers play for
		// its own list.
		final boolean visible = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL and for the URL stored in lastBadUrl; true for any other URL.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Empty and null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to let the app change system settings before a ringtone request. The request
	 * is stored in the pending fields; a positive answer opens the system screen with request code
	 * 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int requestCode, int which) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = which;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button leaves the pending request in place.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The system screen returns to onActivityResult with request code 50,
						// where the stored request is retried.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app rather than the
						// general list.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining clears both pending fields, so no ringtone is set later.
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/** Hands the given playlist to the service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				Playlist current = playlist;
				boolean sameAsPlayer = true;
				// The screen's playlist counts as the player's when it is the service's object or
				// when all ten compared fields are equal.
				if (current != servicePlaylist) {
					if (current != null) {
						// The fields are compared one by one; a single difference means the
						// service is playing something other than this screen's list.
						if (!ObjectUtils.equals(servicePlaylist.origin, current.origin) ||
							!ObjectUtils.equals(servicePlaylist.id, current.id) ||
							!ObjectUtils.equals(servicePlaylist.key, current.key) ||
							!ObjectUtils.equals(servicePlaylist.folder, current.folder) ||
							!ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode) ||
							!ObjectUtils.equals(servicePlaylist.name, current.name) ||
							!ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) ||
							!ObjectUtils.equals(servicePlaylist.source, current.source) ||
							!ObjectUtils.equals(servicePlaylist.items, current.items) ||
							!ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							sameAsPlayer = false;
						}
					} else {
						sameAsPlayer = false;
					}
				}
				// When the service plays something else, the new playlist is handed over only if
				// it is the same playlist as the service's; otherwise the method returns without
				// touching the service.
				if (!sameAsPlayer) {
					// Returning here leaves the service's playlist unchanged.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// make sure we pick the currently playing one
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// The service's own index does not point at the item it is playing, so the
						// item is searched in the new playlist: first by equality, then by URL
						// ignoring case.
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							if (newPlaylist.items != null) {
								int count = newPlaylist.items.size();
								for (int i = 0; i < count; i++) {
									if (item.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// URL matching catches an item that is the same track but not equal as
							// an object, for example after the playlist was rebuilt.
							if (index == -1) {
								String url = item.url;
								if (newPlaylist.items != null && url != null) {
									int count = newPlaylist.items.size();
									for (int i = 0; i < count; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// Only an index that is valid for the new playlist is applied; when nothing
					// matched, the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new playlist reports the same playing,
				// paused or stopped state as the service.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Reached when the service's playlist was null, when this screen's list is the
			// player's, or when the new list is the same as the service's.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the view up lazily and ignores the call when the layout has no total-time view.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Resolves the normal and accent colors and tints the player bar. A primaryColor of -1 means
	 * none was given, so it is taken from the toolbar theme; if that theme resolves to 0, the
	 * previous normalColor is kept. Called from onCreate with -1 and from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int primaryColor) {
		// -1 is the marker for no given color, not an actual color value.
		if (primaryColor == -1) {
			int themeResId = ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemeStyle(this, themeResId));
				normalColor = primaryColor;
			}
		} else {
			normalColor = primaryColor;
		}
		// The accent defaults to the normal color and is only replaced when a toolbar theme
		// resolves.
		int accentColor = normalColor;
		int themeResId = ThemeUtils.resolveThemeRes(this,
			R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemeStyle(this, themeResId),
				normalColor);
		}
		this.accentColor = accentColor;
		// Play, pause, previous, next and both time labels and the title use the normal color;
		// only the shuffle and repeat indicators use the accent.
		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(normalColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(normalColor);
		}
		btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the plain accent here; the shuffle and repeat icon methods later
		// choose between accent and normal per mode.
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(normalColor);
		}
	}

	/**
	 * Starts SetRingtoneService for one playlist item. It needs mounted external storage, a
	 * playlist and a valid item, refuses live streams, and allows the ringtone type only on a
	 * device with telephony; notification and alarm sounds are allowed either way. Each failure
	 * shows a long toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
			.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot be stored as a sound, so they get an explanatory toast
					// naming the sound type.
					if (item.source.isLive()) {
						Toast.makeText(this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (hasTelephony() ||
							ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service receives the item, the playlist's folder and the ringtone
						// type; its result arrives as a broadcast caught by SetRingtoneReceiver.
						Intent intent = new Intent(this,
							SetRingtoneService.class);
						intent.putExtra(
							"com.example.wardamusic.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.example.wardamusic.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							"com.example.wardamusic.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else { // external storage not available
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and ignores the call when the layout has none.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Starts a track in the service. The index is set on the local playlist first, and the item is
	 * read from the adapter's playlist at the same position; nothing is sent when that item is
	 * missing or the service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// Setting the index before handing the playlist over means the service receives the
			// playlist already pointing at the chosen track.
			playlist.setCurrentIndex(position);
		}
		// The adapter's playlist is used for the item check, which is the list the user tapped.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null && adapter.playlist != null) ? adapter.playlist.getItem(position)
			: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPaused(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.example.wardamusic.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes updatePlaybackUi take the title from the service
				// on its next run.
				trackTitleView = null;
				// Binding here covers a service that is not yet connected; onServiceConnected then
				// refreshes the UI, otherwise it is refreshed directly.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case (RingtoneManager.TYPE_RINGTONE): {
				id = R.string.ringtone;
				break;
			}
			case (RingtoneManager.TYPE_NOTIFICATION): {
				id = R.string.notification_sound;
				break;
			}
			case (RingtoneManager.TYPE_ALARM): {
				id = R.string.alarm_sound;
				break;
			}
			// Any other type throws, so callers may only pass the three types used by the context
			// menu.
			default: {
				throw new IllegalArgumentException("Invalid type: " +
					ringtoneType);
			}
		}
		return getString(id);
	}

	/**
	 * Records the text in statusText even when no title view exists, so later comparisons and the
	 * saved state see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. A playlist with only key, origin, modes and class name is registered as the
	 * manager's current playlist first; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.wardamusic.Audio558958.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio558958_PlaylistManager.class);
		// The builder is given no tracks here; the manager fills them in from the resource ids in
		// the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio558958/playlist_962236_821325_558958";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.defaultShuffleMode = getShuffleMode();
		builder.defaultRepeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// The same key is used in onCreate, so both ways of building the playlist describe the
		// same list.
		Playlist current = builder.build();
		// The manager reads this as its current playlist when it expands.
		Audio558958_PlaylistManager.setCurrentPlaylist(current);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio558958_track_files);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio558958_track_titles);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio558958_track_descriptions);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio558958_track_types);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.FILENAME", "Audio558958_playlist.json");
		// The manager is asked to save the expanded playlist, so the next start can load it
		// instead.
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	/**
	 * Puts the playlist into the list, restores the saved scroll position and then serves a
	 * waiting auto-play or start request. Without a recycler view nothing happens.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Each new playlist triggers a cache sync so the rows show current cache states.
		startCacheSync();
		// The row index comes from this activity's own preferences, where savePlaybackState stores
		// it.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int top = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(top);
			}
		}
		// Pending playback is only served once both the playlist and the service exist; otherwise
		// onServiceConnected serves it.
		if (playlist != null && audioService != null) {
			boolean sameAsService;
			// Example: with autoPlayTrack 3, the track plays if the service is active, or if it is
			// paused on a different playlist; a paused service on this same list is left paused.
			// In every case autoPlayTrack goes back to -1.
			if (autoPlayTrack >= 0) {
				sameAsService = playlist.isSameAs(audioService.getPlaylist());
				// The same condition guards the generic start request below with track 0.
				if (audioService.isActive() ||
					(audioService.isPaused() && !sameAsService)
				) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No pending request means nothing more to do, and startPlaybackPending is left as
				// it is.
				if (!startPlaybackPending) {
					return;
				}
				sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() ||
					(audioService.isPaused() && !sameAsService)
				) {
					playTrack(0);
				}
			}
			// Cleared whether or not playback actually started, so a request is served at most
			// once.
			startPlaybackPending = false;
		}
	}

	/**
	 * App-wide preferences named after the package plus ".AudioActivity", unlike getPreferences,
	 * which is private to this activity class; the shuffle and repeat modes live here.
	 */
	private SharedPreferences getAppPreferences() {
		Context context = getApplicationContext();
		String prefsTag = context.getPackageName() +
			".AudioActivity";
		return context.getSharedPreferences(prefsTag, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, OFF when none is stored. The playlist, the service or OFF
	 * are used only if no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String value = preferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// valueOf throws for a stored name that is not a RepeatMode constant, and never
			// returns null.
			mode = Playlist.RepeatMode.valueOf(value);
		}
		// Reached only when no preferences object was returned.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads the stored shuffle mode name, SEQUENTIAL when none is stored; valueOf throws for an
	 * unknown name. The playlist, the service or SEQUENTIAL are used only if no preferences object
	 * is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String value = preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, and with a playlist its state name and current index, in
	 * this activity's own preferences. Called from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// get first visible index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so the top is stored
			// instead.
			if (index == -1) {
				index = 0;
			}
			// onCreate and refreshPlaylistAdapter read "listIndex" back from the same
			// activity-private preferences.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and its playlist is the same playlist as this
	 * screen's; most playback controls and broadcasts are limited to that case.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check for changing system settings, so it is always
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing telephony manager is treated as a phone-capable device; otherwise any phone type
	 * but none counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		// The result decides whether the ringtone entry is offered and whether a ringtone may be
		// set.
		return manager == null ||
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Swaps the refresh item for a progress view, or records the request when the menu does not
	 * exist yet.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
			startProgressWhenReady = false;
		} else {
			// onCreateOptionsMenu checks this flag and shows the spinner once the item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request so a later menu creation does not show the spinner again.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. Only
	 * while this screen's playlist is the service's does it read duration, position and title;
	 * otherwise everything resets to the no-track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				// Without loaded media the bar is enabled but stays at 0 and the times are left
				// unchanged.
				if (audioService.hasMedia()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when the view was just cleared, no title
					// was recorded yet, or the no_track text is showing, so a real title set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))
					) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
						setCurrentTime(timeText);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTime(timeText);
					// While playing, progressUpdater keeps the bar moving once a second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// handle position changes
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
							// Seeking reaches the service only while this screen's playlist is
							// active, but the time label follows the drag in any case.
							if (fromUser && audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A service playing another playlist, or no service at all, looks like no track to
				// this screen.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The rows are redrawn so none of them stays marked as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the playlist manager and asks it to save it to the JSON file;
	 * the manager reports back with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.wardamusic.Audio558958.PlaylistManager.action.SAVE", null, this, Audio558958_PlaylistManager.class);
		intent.putExtra("com.example.wardamusic.PlaylistManager.extra.FILENAME", "Audio558958_playlist.json");
		// The manager saves whatever is registered as its current playlist, so this must precede
		// startService.
		Audio558958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs CacheSyncTask once the screen has its playlist and both services. A sync still running
	 * is cancelled first.
	 */
	private void startCacheSync() {
		if (playlist != null && audioService != null && audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			// A new task is created each time because an AsyncTask instance can only be executed
			// once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Schedules the first blink after the blinker's interval; the running flag keeps a second call
	 * from posting the runnable twice.
	 */
	private void startBlinking() {
		if (blinker != null) {
			// Already blinking means nothing to do.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Stopping needs the current-time view, since the label is made visible again so it is not
	 * left hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			// The label may have been hidden by the last blink tick.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A negative index from the adapter is ignored; any other index starts that track.
	 */
	@Override
	public void onTrackSelected(int index) {
		// The adapter may report -1 for a row it could not resolve.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for one row. Each entry uses its action as group id and the row
	 * position as item id, which is how onContextItemSelected finds both later. Nothing is added
	 * for an invalid position.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// A missing item still gets a generic header and the sound and share entries, but no track
		// info and no cache entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Groups 1, 2, 3 and 4 are the ringtone, notification, alarm and share entries, each
			// behind its flag; the ringtone entry also needs telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Group ids 11–19 are the audio cache's actions in onContextItemSelected. A remote file
			// can be downloaded into the cache, and played, restarted or deleted from there.
			if (item != null && audioCacheService != null && item.isRemote() && !item.source.isLive()) {
				// The state is read before the cached check so the queued and downloading cases
				// can offer a cancel entry instead of download entries.
				CacheItem.CacheState state = audioCacheService.getItem(item.url).state;
				// A cached file offers play, restart and delete.
				if (audioCacheService.isCached(item.url)) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
			// Pause and stop are offered only for the row that is the current track of the playing
			// playlist; pause only while actually playing.
			if (isPlaylistActive() && position == playlist.getCurrentIndex() && audioService.hasMedia()) {
				if (audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop is offered for the current track even while paused.
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio558958_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker with this screen and the "material" value.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen, request code 50. If writing is now
	 * allowed and a request is pending, it continues with the storage permission step; otherwise
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		// Other request codes go straight to the superclass.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set, since a dialog answer may already have
				// cleared them.
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					applyRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				// Permission was not granted on the settings screen, so nothing is set.
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back handling is left to the superclass.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player-bar buttons. Play, pause and stop need the connected service; previous
	 * and next move the local index when the service plays another playlist; shuffle toggles and
	 * repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always hands this screen's playlist to the service and starts its current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Handing the playlist over first makes play switch the service to this list
					// even when it was playing another.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.example.wardamusic.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.wardamusic.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop are sent regardless of which playlist the service holds.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				Intent intent;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				Intent intent;
				// With this list playing, the service moves to the previous track; otherwise only
				// the local selection moves and the rows are redrawn.
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// The local selection changes without starting playback.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				Intent intent;
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between sequential and shuffle; any non-sequential stored mode
				// turns shuffle off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a matching
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				String message = "";
				boolean newModeSet = false;
				// A mode outside the three cases leaves newModeSet false and nothing changes.
				switch (mode) {
					case OFF: {
						newMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						newModeSet = true;
						break;
					}
					case ONE_TRACK: {
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						newModeSet = true;
						break;
					}
					case ALL_TRACKS: {
						newMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						newModeSet = true;
						break;
					}
				}
				if (newModeSet) {
					setRepeatMode(newMode, message);
				}
			}
		}
	}

	/**
	 * Carries out a context-menu entry built in onCreateTrackMenu: the item id is the row position
	 * and the group id is the action. A case that breaks out of the switch still reaches the final
	 * return true, so the event counts as handled; only unknown groups and a -1 id reach the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 is the id of an item that does not carry a row position.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Stores the item as pendingTrack and shows progress dialog 3; onPrepareDialog
				// starts the metadata task for it.
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLive();
							// onPrepareDialog reads this field, so it must be set before
							// showDialog.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					return true;
				}
				// Each sound type first needs permission to change system settings; once that is
				// granted, the storage permission step follows in applyRingtoneWithPermission.
				case 1: { // ringtone
					if (ringtoneEnabled) {
						// The request code matches the menu group, which is what
						// onRequestPermissionsResult later switches on.
						if (canWriteSettings()) {
							applyRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				}
				case 2: { // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				}
				case 3: { // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				}
				// Shares the item's now-playing sentence as plain text; a missing item or playlist
				// gives a long toast instead.
				case 4: { // share
					if (shareEnabled) {
						Intent intent = null;
						String title = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// The activity name fills the sentence only if the built text
								// comes out empty.
								title = buildNowPlayingText(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ActivityNames.get(this, activityIndex));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Starts a download into the cache that plays the item afterwards. A PendingIntent
				// for the PLAY action carries the position, player type, playlist id, playlist
				// manager prefix, title and a second PendingIntent that reloads the saved playlist
				// file, and is given to the cache service as the auto-play intent.
				case 11: { // download to the cache, then play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							// create a pending intent for playing the item
							int requestCode = NotificationIds.next();
							Playlist current = playlist;
							String title = audioItem.title;
							// The play intent names the playlist by id and carries a load intent,
							// so playback can start with the playlist reloaded from its file.
							Intent intent = new Intent(
								"com.example.wardamusic.audio.action.PLAY", null, this,
								AudioService.class);
							intent.putExtra("com.example.wardamusic.extra.TRACK_INDEX", position);
							intent.putExtra("com.example.wardamusic.extra.PLAYER_TYPE", 0);
							if (current != null) {
								intent.putExtra(
									"com.example.wardamusic.extra.PLAYLIST_ID",
									current.id);
							}
							intent.putExtra("com.example.wardamusic.extra.PLAYLIST_MANAGER_PREFIX", Audio558958_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.example.wardamusic.extra.TITLE", title);
							}
							// This load intent reads the same file that loadPlaylist and
							// savePlaylist use.
							Intent loadIntent = Audio558958_PlaylistManager.createLoadIntent(this, "Audio558958_playlist.json");
							intent.putExtra("com.example.wardamusic.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									this,
									NotificationIds.next(),
									loadIntent,
									0));
							// Flag 0 means an existing matching PendingIntent is reused as it is.
							PendingIntent pendingIntent =
								PendingIntent.getService(this,
									requestCode,
									intent,
									0);
							if (pendingIntent != null) {
								// With the bound service the download starts directly; otherwise
								// an intent with the same URL and auto-play data is sent and
								// starts the service if needed.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.url, false,
										true, pendingIntent);
								} else {
									// The fallback carries the auto-play flag and intent as extras
									// instead of call arguments.
									intent = new Intent("com.example.wardamusic.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.example.wardamusic.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.example.wardamusic.extra.AUTOPLAY", true);
									intent.putExtra("com.example.wardamusic.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}
				// Downloads into the cache without playing; remote, non-live items only, through
				// the bound service or a DOWNLOAD intent.
				case 12: { // download to the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url);
								return true;
							} else {
								Intent intent = new Intent("com.example.wardamusic.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.wardamusic.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.example.wardamusic.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
					break;
				}
				// Cancels a download only while the cache map still shows it queued or
				// downloading. The cancel intent goes to FileDownloader with the URL, the current
				// time and the open cache filename.
				case 13: { // cancel a queued or running download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							AudioCacheService service = audioCacheService;
							String url = audioItem.url;
							// Needs a loaded cache map and a non-empty URL to look the state up.
							if (service.cacheMap != null && url != null && url.length() > 0) {
								CacheItem.CacheState state = service.cacheMap.getState(url);
								if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
									// The intent is sent from the cache service's own context with
									// its current filename, so the cancel is tied to the file the
									// service has open.
									Intent intent = new Intent("com.example.wardamusic.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.example.wardamusic.extra.FROM_URI", url);
									intent.putExtra("com.example.wardamusic.extra.TIMESTAMP",
											System.currentTimeMillis());
									intent.putExtra("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME",
											service.currentFilename);
									service.startService(intent);
									return true;
								}
							}
						}
					}
					break;
				}
				// Both groups play the track at the menu's position.
				case 14:
				case 15: {
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Pause and stop act only when the service plays this screen's playlist and the
				// position is playable; the menu itself only offers them for the current track.
				case 16: { // pause
					Intent intent;
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
						// The position is not compared with the current index here;
						// onCreateTrackMenu already limits the entry to the current track.
						if (sameAsService && playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setPaused(false);
							intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				case 17: { // stop
					Intent intent;
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
						if (sameAsService && playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setPaused(false);
							intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				// Restarts from the beginning. With this list playing, the service seeks to 0 and
				// the cached progress for the URL is reset; otherwise only the cached progress is
				// reset, and nothing happens without a cache service.
				case 18: { // restart from the beginning
					boolean restarted = false;
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
						if (sameAsService &&
								playlist.isPlayable(position)) {
							audioService.startIndex = 0;
							audioService.setPaused(false);
							// Seeking to 0 keeps the track playing from its start.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUrl(position), 0);
							}
							restarted = true;
						} else if (audioCacheService != null) {
							// Resetting the stored progress makes the next playback start at 0.
							audioCacheService.updateProgress(playlist.getUrl(position), 0);
							restarted = true;
						}
						// The rows are redrawn so the progress shown for the track updates; the
						// event only returns true here when an adapter exists.
						if (restarted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Deletes the cached file for the item through the bound service, or through a
				// DELETE intent when it is not bound.
				case 19: { // delete from the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String url = audioItem.url;
							if (audioCacheService != null) {
								audioCacheService.delete(url);
								return true;
							} else {
								Intent intent = new Intent("com.example.wardamusic.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.wardamusic.extra.FROM_URI", url);
								startService(intent);
								return true;
							}
						}
					}
					break;
				}
				// Unknown groups are left to the superclass, which may handle its own entries.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			// Cases that break land here, so the menu event is consumed whether or not anything
			// was done.
			return true;
		}
		// A -1 item id is also left to the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen: inflates the player bar, wires the buttons and list, finds
	 * activityIndex, restores the track-info and menu state, reads the auto-play extra and then
	 * gets a playlist. With no manager load under way it either loads the saved file or builds the
	 * playlist from resource arrays; with a load under way it only restores the flags and shows
	 * progress while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio558958_activity_title);
		// set the layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the player-bar layout; if inflation returns nothing, the stub is
		// hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking an
			// id from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflatedChild = stub.inflate();
			if (inflatedChild == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// add button click handlers
		if (playButton == null) {
			// The buttons are looked up lazily like the other player-bar views, and a layout
			// without a button is skipped.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		// The list is created before any playlist is set, so refreshPlaylistAdapter finds it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Example: with package "p" and an array entry "Audio558958", the entry matches when the
		// class name is "p.Audio558958", and its array position becomes activityIndex.
		if (activityIndex == -1) {
			String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
			String myClass = getClass().getName();
			String prefix = getPackageName() + ".";
			String className;
			// Reset before the search so a non-matching array leaves -1.
			activityIndex = -1; // initial value
			for (int i = 0; i < parentNames.length; i++) {
				className = prefix + parentNames[i];
				if (myClass.equals(className)) {
					activityIndex = i;
					break;
				}
			}
		}
		// True when a metadata fetch was in progress at the recreate, so the playlist is loaded
		// without an age limit.
		boolean newPendingTrack = false;
		// Restores the track-info dialog contents, the status text and the menu flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl =
				savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)
				savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				newPendingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play was requested; any other value is served by onServiceConnected
			// or refreshPlaylistAdapter.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",  -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh screen does not start track 0 on its own.
		startPlaybackPending = false;
		// A load already running in the manager will end with a broadcast, so no second load or
		// build is started.
		if (!Audio558958_PlaylistManager.isLoading(this)) {
			// A saved playlist file decides between loading it and building from resources.
			playlistExpandable = Playlist.exists(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours; 0 is passed when the track-info dialog was open or
				// fetching at the recreate.
				loadPlaylist(showingTrackInfo || newPendingTrack ? 0L : 86400000L); // 1 day
			} else {
				// Without a saved playlist the list is built from the four parallel resource
				// arrays, with the same key that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio558958/playlist_962236_821325_558958";
				builder.expanderState = Playlist.PlaylistBuilder.PlaylistExpanderState.RESOURCES;
				Resources res = getResources();
				builder.setTracks(
					res.getStringArray(R.array.Audio558958_track_files),
					res.getStringArray(R.array.Audio558958_track_titles),
					res.getStringArray(R.array.Audio558958_track_descriptions),
					res.getStringArray(R.array.Audio558958_track_types)
				);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.defaultShuffleMode = getShuffleMode();
				builder.defaultRepeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				// The stored modes become the playlist's defaults.
				playlist = builder.build();
				// The built playlist is shown immediately, without waiting for the manager.
				refreshPlaylistAdapter();
			}
		} else {
			// After a recreate the restored flags are kept; only a fresh start reads them from the
			// saved file.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.exists(this);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion keeps the spinner showing until its broadcast hides it.
			if (Audio558958_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs once per id: 2 is the track-info dialog and 3 the progress
	 * dialog shown while metadata loads. Their contents are set each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Other ids go to the superclass.
		switch (id) {
			case 2: { // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which) {
							// Closing the dialog either way clears showingTrackInfo, so it is not
							// shown again after a recreate.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
							DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case 3: { // getting track info
				// Indeterminate because the metadata task reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the metadata task, drops the pending track and removes the
				// dialog so the next showDialog(3) builds it afresh.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, pins or removes the share action and keeps the refresh item only
	 * when needRefreshAction is set, applying any progress request that arrived before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share becomes an always-visible action with its icon; otherwise it is removed.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so showRefreshProgress can swap in the progress view.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// Clearing the field makes showRefreshProgress defer instead of using an item that no
			// longer exists.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata task and drops the pending track and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		// The service reference is dropped; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position and expands the playlist again;
	 * the repeat options need a playlist; share builds a text from the service or the playlist;
	 * stop sends the stop action. Unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Only shows a toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved first so the rebuilt list can return to it.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			// The three repeat options only apply while a playlist exists and show no toast.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// Share text: the service's current title plus the URL for a stream, or the playlist's
			// current item, or the activity name as last resort.
			String title = "";
			// The service's title counts only if it is non-empty and not the no_track text.
			if (audioService != null && audioService.hasMedia()) {
				String description = audioService.getCurrentTitle();
				if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, description);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a loaded service track, the playlist's current item is described
				// instead.
				title = buildNowPlayingText(playlist.getCurrentItem());
			}
			// An empty text gets the activity name in the listening_to sentence.
			if (title.length() == 0) {
				title = getString(R.string.listening_to, ActivityNames.get(this, activityIndex));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Saved here so refreshPlaylistAdapter can scroll back to the same row.
		savePlaybackState();
        retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the track-info fields, or starts the metadata fetch for dialog 3. For
	 * dialog 2 every section is shown only when its text is non-empty, with heading, divider and
	 * text hidden together otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: { // track info
				// The fields are only written into the view while the dialog is meant to be
				// showing and the view was created.
				if (showingTrackInfo && trackInfoView != null) {
					TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						// An empty title shows the track_has_no_title text instead.
						txt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)
						);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The artist, album, year, status and description sections follow the same
					// pattern: visible with text when set, gone when empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);
							// The scroll is restored only when there is a description to scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after layout; before layout the
								// content has no height to scroll in.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingTrack. Live items go to UrlMetadataTask unless their URL
			// equals lastBadUrl; files go to AssetMetadataTask or FileMetadataTask. With no
			// pending track the dialog is removed again.
			case 3: { // getting track info
				// Copied to a local so the listeners and tasks keep this item even if the field is
				// cleared meanwhile.
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.source.isLive()) {
						// A URL equal to lastBadUrl is not fetched again; the dialog opens with
						// the empty result at once.
						if (isNewUrl(item.url)) {
							pendingTrack = item;
							UrlMetadataTask urlTask = new UrlMetadataTask(new TrackMetadataLoadListener(this, item));
							trackInfoTask = urlTask;
							urlTask.execute(item.url);
						} else {
							// showTrackInfoDialog also removes this progress dialog.
							showTrackInfoDialog(item, LoadResult.empty());
						}
					} else { // File task.
						// File items use a listener for the result and a runnable for files
						// without tags.
						pendingTrack = item;
						TrackInfoDialogListener fileListener = new TrackInfoDialogListener(this, item);
						ShowTrackInfoRunnable noTags = new ShowTrackInfoRunnable(this, item);
						// Assets are opened through the asset manager, other files by their URL.
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(fileListener, noTags);
							trackInfoTask = assetTask;
							try {
								String url = item.url;
								// After a recreate the playlist may still be loading: its folder is then
								// the default one.
								String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
								// The asset path is the folder plus "/" plus the item URL; an
								// empty or null folder leaves the URL as is.
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								// openFd throws IOException for an asset that cannot be opened,
								// which leads to the error runnable below.
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetTask.execute(afd);
							} catch (IOException e) {
								// On failure the task and pending track are cleared before the
								// error is posted, so a cancel does not act on a dead task.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorRunnable(this));
								}
							}
						} else {
							// Non-asset files are read from their URL.
							FileMetadataTask fileTask = new FileMetadataTask(fileListener, noTags);
							trackInfoTask = fileTask;
							fileTask.execute(item.url);
						}
					}
				} else {
					// The dialog was shown with nothing to fetch, so it is removed on the next
					// main-thread turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat radio items that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeSubMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeSubMenuItem != null) {
			SubMenu modeMenu = modeSubMenuItem.getSubMenu();
			if (modeMenu != null) {
				// Off is checked for sequential and on for any other mode.
				int resId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_on;
				}
				MenuItem item = modeMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeSubMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeSubMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				// OFF and any unknown mode both check the off item.
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem item = repeatModeMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Finishes a ringtone request after the storage permission dialog. Codes 1, 2 and 3 set the
     * matching sound for pendingTrackPosition only when the first result is granted; other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes are the ones passed through applyRingtoneWithPermission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
		// Cleared for every result, granted or not, so a request is never replayed.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
    }

	/**
	 * On returning to a stopped screen with an expandable playlist, the manager's status decides
	 * what to refresh.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Playlists built directly from resources need no refresh.
		if (playlistExpandable) {
			AdManager.resume();
			// An expanded playlist is expanded again; a saved one is reloaded when older than a
			// day.
			PlaylistStatus status = Audio558958_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // reload only if older than one day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that an instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog contents, its scroll position, the menu flags and the status
	 * text so onCreate can rebuild them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track is only written when a fetch is in progress, which onCreate reads to
		// load the playlist without an age limit.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is only read while the dialog is open; otherwise the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services, registers the four local receivers and refreshes the player bar each
	 * time the screen becomes visible. onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding only when neither bound nor already requested prevents two bindings from
		// playTrack and onStart.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.example.wardamusic.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.example.wardamusic.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download outlives this screen.
		if (!cacheBound) {
			Intent intent = new Intent("com.example.wardamusic.AudioCache.action.START", null, this,
				AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, that is, after a fresh start or
		// an onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.example.wardamusic.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.example.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.wardamusic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.wardamusic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.wardamusic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The receiver was just created, so registration always follows.
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.example.wardamusic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.wardamusic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.example.wardamusic.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		// Shows the state known so far; the service connection refreshes it again when it arrives.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and clears the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Only playlists handled by the manager are saved here, and a save already in progress is
		// not duplicated.
		if (playlistExpandable) {
			if (!Audio558958_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// A cancelled task skips the redraw in onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Resetting serviceBindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the next onStart looks the views up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears a deferred progress request.
		hideRefreshProgress();
	}

	/**
	 * Applies the toolbar colors: the dark color paints the player bar background and the primary
	 * color re-tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
		// -1 means no dark color was delivered, so the background stays unchanged.
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// A -1 primary color makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies this screen's layout to the superclass.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/* BEGIN BROADCAST RECEIVERS */

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads the playlist and both services
		 * through it.
		 */
		Audio558958 activity;

		/**
		 * Runs on a background thread and brings the cache entries of every playlist item in line
		 * with the files on storage and with what the service is playing. It returns whether any
		 * entry changed, which onPostExecute turns into a list redraw. Each loop step checks for
		 * cancellation.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// Boxed into the Object result and cast back to Boolean in onPostExecute.
			boolean changed = false;
			/* align the cache status with the current state of the playlist */
			if (activity.playlist != null && activity.audioCacheService != null) {
				final String exStorageState = Environment.getExternalStorageState();
				// A read-only mount still lets the task check whether cached files exist.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(exStorageState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(exStorageState);
				// Queued items are only downloaded when auto-caching is enabled.
				final boolean autocache = CachePreferences.isAutoCacheEnabled();
				AudioItem currentItem;
				// With the service connected, play states are corrected too; without it only the
				// file checks run.
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					if (playlistPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// Another playlist is playing, so no item of this one is treated as
						// current.
						currentItem = AudioItem.none();
					}
					int count = activity.playlist.size();
					String url;
					CacheItem cacheItem;
					for (int i = 0; i < count; i++) {
						// Cancelling stops the loop early and whatever changed so far is still
						// returned.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.url;
							// Current means equal normalized URLs ignoring case, so differently
							// written URLs of the same file still match.
							boolean isCurrent = currentItem != null &&
								item.url != null && currentItem.url != null &&
								AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
									AudioItem.normalizeUrl(currentItem.url));
							// Only items that already have a cache entry get the file and state
							// checks.
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								// A completed entry whose file is missing, or whose storage is
								// unmounted, is marked incomplete.
								if (cacheItem.completed) {
									boolean resourceFound = false;
									if (mounted && activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(
											url));
										resourceFound = file.exists();
									}
									if (!resourceFound) {
										activity.audioCacheService.setItemCompleted(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry is marked completed when its file exists
									// and reset to NONE when it does not; either way the list
									// changes.
									boolean resourceFound = false;
									if (mounted && activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(
											url));
										resourceFound = file.exists();
									}
									if (resourceFound) {
										activity.audioCacheService.setItemCompleted(url, true);
									} else {
										activity.audioCacheService.setItemStatus(
											url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state was read before the updates above, so it is the state
								// the entry had at the start of this step.
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live items start downloading when
								// auto-caching is on.
								if (autocache && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING
								) {
									// A playing or streaming mark on any item that is not the
									// current one of this playlist becomes STOPPED.
									if (!playlistPlaying || !isCurrent) {
										activity.audioCacheService.setItemStatus(
											url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// or PAUSED while paused, even if it had no cache entry before.
							if (playlistPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									// Streaming playback is marked separately from playback of a
									// local file.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									// Stopped playback leaves the state as corrected above.
									activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // just correct cache for removed files
					// Same file checks as above, without any play-state changes.
					int count = activity.playlist.size();
					String url;
					CacheItem cacheItem;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.completed) {
									boolean resourceFound = false;
									if (mounted && activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(
											url));
										resourceFound = file.exists();
									}
									if (!resourceFound) {
										activity.audioCacheService.setItemCompleted(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean resourceFound = false;
									if (mounted && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(
											url));
										resourceFound = file.exists();
									}
									if (resourceFound) {
										activity.audioCacheService.setItemCompleted(url, true);
									} else {
										activity.audioCacheService.setItemStatus(
											url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Nothing to undo on cancellation.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows on the main thread when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a boxed boolean.
			Boolean changed = (Boolean) result;
			// A cancelled task, for example after onStop, does not touch the list.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the cache service's STATUS_CHANGE broadcast while the screen is started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache status changed, so the list redraws the line its row shows for it.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reflects AudioService broadcasts in the player bar. Every broadcast is ignored unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A service playing another list must not change this screen's controls.
			if (!isPlaylistActive()) return;
			if ("com.example.wardamusic.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.wardamusic.extra.STATE");
				intent.getIntExtra("com.example.wardamusic.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name, so the service must send a
				// valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, the pause button and a reset position.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// Stopped resets the position and buttons and blanks the title unless the
					// no_track text is showing.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The no_track text stays; any real title is cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing runs a full refresh, which also restarts the once-a-second updates.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button.
					case Paused: {
						updatePlayPauseButtons(false);
						// blink the current time
						startBlinking();
						break;
					}
				}
				// Every state change redraws the rows so the playing mark follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.wardamusic.broadcast.POSITION_CHANGED".equals(action)) {
				// A position update is only shown once the seek bar exists.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.example.wardamusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.wardamusic.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string; a real title that arrives while the
				// service is stopped and a title is showing blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						AudioService.PlaybackState.Stopped == audioService.getPlaybackState() && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					// Keeps a stopped player from showing a stale title.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.wardamusic.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.example.wardamusic.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message changes nothing.
				String errorStatus = intent.getStringExtra(
					"com.example.wardamusic.extra.ERROR_MESSAGE");
				if (errorStatus != null) {
					setTrackTitle(errorStatus);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED replace the screen's playlist with the
	 * manager's current one, NOT_LOADED starts an expansion, and only the ERROR_EXPANDING status
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On load the manager's playlist replaces ours, keeps the stored modes, is synced to
			// the service, shown, saved back and, when ours was playing, handed to the service.
			if ("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service has no playlist, or it holds
				// the same playlist as the old one.
				boolean playlistPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Null means the manager has no playlist, and nothing changes.
				Playlist loadedPlaylist = Audio558958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before the adapter refresh lets the new playlist take over the
					// service's current index and state.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The modes applied above are written back to the file.
					savePlaylist();
					if (playlistPlaying) { // just in case the playlist has changed only on disk
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// Blinking resumes when the reloaded list is the paused one.
					if (audioService != null && isPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as a load, but without saving, since the manager already saved
				// after expanding.
				boolean playlistPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio558958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistPlaying) { // just in case the playlist has changed only on disk
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner started by expandPlaylist is hidden here in every case.
				hideRefreshProgress();
			} else if ("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.example.wardamusic.Audio558958.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra(
					"com.example.wardamusic.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						// Only a failed expansion changes the UI, by hiding the spinner.
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the screen is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions are matched; neither branch changes any state.
			if ("com.example.wardamusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.wardamusic.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/* END BROADCAST RECEIVERS */
}
