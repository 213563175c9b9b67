/*
 * Runs playlist work on an IntentService worker thread. A LOAD intent reads a stored playlist file
 * through PlaylistFile, an EXPAND intent builds a full playlist from the current one plus
 * string-array resources through PlaylistExpander, and a SAVE intent writes the current playlist
 * to a private file. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so the static isLoading, isExpanding and isSaving checks work from any ContextWrapper. Results
 * reach listeners as local broadcasts, and the loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read. A load or setCurrentPlaylist must come first;
 * otherwise EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
 */
package com.tallarix.wardamusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.tallarix.wardamusic.Playlist.PlaylistExpander;
import com.tallarix.wardamusic.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.tallarix.wardamusic.Playlist.PlaylistFile;
import com.tallarix.wardamusic.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for loading, expanding and saving a Playlist object 
 *
 */
public class Audio558958_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service and by callers of the static accessors. It is
	 * written by a successful load or expand and by setCurrentPlaylist, and it is read as the
	 * source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * and touch them while onHandleIntent may be running on the worker thread.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander playlistExpander;	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Action and broadcast names are built on PACKAGE_NAME while extra keys use EXTRA_PREFIX, so
	 * getPrefix matches the former and not the latter.
	 */
	private static final String PACKAGE_NAME = "com.example.wardamusic.Audio558958.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.example.wardamusic.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	private static final String PREFS_NAME = PACKAGE_NAME;
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Fallback maximum age when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS extra;
	 * createLoadIntent always puts 0 instead, which turns the age check off.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	public Audio558958_PlaylistManager() {
		super("Audio558958_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio558958_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the parsed playlist only when the loader finishes without being cancelled or marked
	 * FAILED and the file is young enough; otherwise it returns null with the reason left in
	 * status. A cancelled or FAILED load sets no status here, so the LOADING set by onHandleIntent
	 * remains.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;		
		
		this.playlistLoader = new PlaylistFile();
		if (this.playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				if (!this.playlistLoader.isCancelled()) {
					PlaylistFileState loaderState = this.playlistLoader.state;
					if (loaderState != PlaylistFileState.FAILED) {
						long ageMillisecs = now - this.playlistLoader.lastModifiedMillisecs;
						// A max age of zero or less accepts any file; otherwise the age must lie
						// in 0..max, so a file modified in the future counts as stale. Example:
						// max 86400000 with a file last modified 172800000 ms ago gives STALE.
						if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {							
							playlist = new Playlist(this.playlistLoader, this);
							this.setStatus(PlaylistStatus.FRESH);
							// AudioService is told here, before onHandleIntent checks for
							// cancellation, so it is notified even when the load is then reported
							// as cancelled.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {							
							this.setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException fnfEx) {
				this.setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;		
	}
	
	/**
	 * Reads the status persisted by setStatus, so it reflects the last step of any service
	 * instance, not only a running one; it stays UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
	/**
	 * PACKAGE_NAME with a trailing dot, the start of every action and broadcast name above.
	 */
	public static String getPrefix() {
		return PACKAGE_NAME + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist covers SAVE before anything was loaded, and a null or empty name covers
		// a missing EXTRA_FILENAME; either way the error broadcast carries ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);		
		this.playlistLoader = new PlaylistFile(playlist);
		if (this.playlistLoader != null) {
			try {				
				// The loader's state tracks the write so that onDestroy and onStartCommand can see
				// it in progress.
				this.playlistLoader.state = PlaylistFileState.WRITING;				
				DataOutputStream outputStream = null;
				try {
					// Always overwrite file, no append
					outputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));					
					this.playlistLoader.write(outputStream);
					this.playlistLoader.state = PlaylistFileState.COMPLETED;
				}
				catch (IOException ioEx) {
					this.playlistLoader.state = PlaylistFileState.FAILED;
					throw ioEx;
				}
				finally {
					// Flush runs before close even when the write failed, and the nested finally
					// still closes the stream if flush itself throws.
					if (outputStream != null) {
						try {
							outputStream.flush();
						}
						finally {
							outputStream.close();
						}
					}
				}
				
				this.setStatus(PlaylistStatus.SAVED);
				// Tell the world
				Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);                
                intent.putExtra(EXTRA_FILENAME, fileName);                
				this.broadcaster.sendBroadcast(intent);                
				return;
			}			
			catch (IOException ex) {
				ex.printStackTrace();
			}			
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * The field feeds broadcastError, and commit writes the preferences synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Persist the status
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field as EXTRA_STATUS, which is why each caller sets the status
	 * first; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}        
		this.broadcaster.sendBroadcast(intent);         	
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving below.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service is torn down, this marks in-flight reads or writes CANCELLED and
		// cancels a pending or running expander, but leaves the loader untouched while the status
		// is SAVING.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			PlaylistFileState loaderState = this.playlistLoader.state;
			if (loaderState == PlaylistFileState.READING || loaderState == PlaylistFileState.WRITING) {
				// Cancel the loader's work in progress
				this.playlistLoader.state = PlaylistFileState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			PlaylistExpanderState expanderState = this.playlistExpander.state;
			if (expanderState == PlaylistExpanderState.PENDING || expanderState == PlaylistExpanderState.RUNNING) {
				// Cancel the expander's work in progress
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is one day; createLoadIntent supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);				
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked after the load returns, because onStartCommand changes
				// the flag and the loader state on the main thread while the load runs.
				if (this.cancelled || 
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}				
				if (playlist != null) {
					// Broadcast status
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            currentPlaylist = playlist;
		            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);			            
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				else {
					// Broadcast status
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the
		            // loader ended FAILED without an exception.
		            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}				
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The current playlist serves as the skeleton: its id, source, title, description,
				// author and category seed the expander.
				Playlist skeletonPlaylist = currentPlaylist;
				if (skeletonPlaylist != null) {
					Playlist playlist = null;
					// Captured before expansion so that error broadcasts name the skeleton's id
					// even when expansion yields nothing.
					String playlistId = skeletonPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent and is passed
					// straight to getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing one does not, and savePlaylist
					// then reports ERROR_SAVING for the null name.
					boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, skeletonPlaylist.id);
						return;
					}
					else if (skeletonPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.source);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.title = skeletonPlaylist.title;
								this.playlistExpander.description = skeletonPlaylist.description;
								this.playlistExpander.author = skeletonPlaylist.author;
								this.playlistExpander.category = skeletonPlaylist.category;
								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Checked after expand returns, since onStartCommand calls cancel from the
					// main thread while expansion runs.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is swapped and the
						// EXPANDED broadcast goes out. The optional save afterwards moves status
						// on to SAVED or ERROR_SAVING and sends its own broadcast.
						AudioService.onPlaylistExpanded(playlist);						
						// Broadcast status
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            currentPlaylist = playlist;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, fileName);
						}						
					}					
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing is left to do: onStartCommand already raised the flags and stopped the
				// service when this intent arrived.
				;
			}
		}		
	}	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
	 * already running instead of waiting its turn. The cancelled flag is never cleared on this
	 * instance, so any later LOAD or EXPAND it handles also ends cancelled.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				// Cancel the loader's work in progress
				this.playlistLoader.state = PlaylistFileState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				// Cancel the expander's work in progress
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// super still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
