/*
 * Keeps one current audio cache map in an Android service that is both started and bound. The
 * service starts downloads into the map's directory, follows their outcome, and has the map loaded
 * and saved by separate loader and saver services, reporting results as local broadcasts. Maps
 * reach those services through a static registry keyed by cache file name. Four receivers
 * registered in onCreate take the downloader, loader, saver and updater replies and update the
 * map, the pending-download set and activeDownloadCount. When that count falls to zero the service
 * saves the map if it changed and leaves the foreground, and a load named in pendingLoadFilename
 * starts once the running save ends.
 */
package com.tallarix.wardamusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the state that the nested receivers read and change. LocalBroadcastManager delivers their
 * broadcasts on the main thread, as it does the public methods' own broadcasts. The public
 * download, delete and query methods all work on cacheMap, the map of the file named by
 * currentFilename.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheListener
{
    /**
     * Static, so it outlives any one service instance. It is created lazily by the first
     * registerCache call with a non-empty name, and getCache returns null until then. A
     * ConcurrentHashMap is used because other services look maps up here by file name while this
     * service may still be changing the entries.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Raised only in startDownload when a new download is requested. It is lowered by each
     * finished, cancelled or failed outcome whose URI belongs to the current file or is still
     * pending, and is clamped at zero. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;

    /**
     * Each receiver field is created and registered in onCreate only while it is null, and is
     * unregistered and set back to null in onDestroy. This keeps a single registration per
     * receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate. Every broadcast helper and receiver sends through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager
            localBroadcastManager;

    /**
     * Name of the file whose save is running, or "" when none is running (it is null until
     * onCreate). startSave refuses a second save of the same name, and saver replies for any other
     * name are ignored.
     */
    private String savingFilename;

    /**
     * Name of the file the loader is working on, or "" when none. loadFile will not start a second
     * load of the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies count only
     * when they match it.
     */
    private String loadingFilename;

    /**
     * "" means no file is current. The value is sent with each download as AUDIO_CACHE_FILENAME,
     * so the downloader's replies can be matched back to the file that asked for them.
     */
    String currentFilename = "";

    /**
     * A load waiting for the running save. Each saver outcome for savingFilename starts it and
     * then resets it to "".
     */
    private String pendingLoadFilename = "";

    /**
     * Both in milliseconds from System.currentTimeMillis. A save is due only while lastChangeTime
     * is greater than lastSaveTime. For example, change at 1000 and save at 900 means a save is
     * due. saveStartTime is when the running save started: a completed save counts from then.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * URIs whose download outcome is still awaited. The field is set back to null whenever its
     * last entry is removed, so it is either null or non-empty, and every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager
            notificationManager;

    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder
            notificationBuilder;

    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheListener.StatusListener externalListener;

    /**
     * Adds, replaces or removes the map registered under a file name. A null cache removes the
     * entry, and a null or empty name does nothing at all. For example, registerCache("a", m)
     * followed by registerCache("a", null) leaves getCache("a") returning null.
     */
    public static void registerCache (final String filename,
                                      final AudioCacheMap cache)
    {
        if (filename != null &&
                filename.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap> ();
            }
            if (cacheRegistry != null)
            {
                if (cache != null)
                {
                    cacheRegistry.put (filename, cache);
                }
                else
                {
                    cacheRegistry.remove (filename);
                }
            }
        }
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file is gone, under
     * the key "notfound_" followed by the name. apply writes asynchronously, and a null or empty
     * name is ignored.
     */
    private static void markNotFound (final Context context,
                                      final String filename)
    {
        if (filename != null &&
                filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService",
                                                                    Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null)
                {
                    editor.putBoolean ("notfound_" + filename, true);
                    editor.apply ();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when it was never set or the name
     * is empty. The filename must not be null, since its length is read before anything else.
     */
    static boolean isNotFound (final Context context,
                               final String filename)
    {
        boolean result;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService",
                                                                    Context.MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean ("notfound_" + filename,
                                           false);
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return (result);
    }

    // True when the cache map changed after the last completed save.
    private boolean hasChangedSinceSave ()
    {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Starts a save of the current map under currentFilename only when a change is newer than the
     * last completed save. With no current file the name is "", and startSave then does nothing.
     */
    private void saveIfChanged ()
    {
        if (this.hasChangedSinceSave ())
        {
            this.startSave (this.currentFilename,
                            this.cacheMap);
        }
    }

    /**
     * Starts the saver service for one file. It needs a non-empty name and a map, and it skips the
     * request while a save of the same name is running, so repeated requests do not overlap. The
     * outcome arrives later in AudioCacheSaverReceiver.
     */
    private void startSave (final String filename,
                            final AudioCacheMap map)
    {
        if (filename != null &&
                filename.length() > 0 &&
                map != null &&
                !filename.equals (this.savingFilename))
        {
            final Intent intent = new Intent (this,
                                              AudioCacheSaver.class);
            // The map is registered before the saver starts, so the saver finds it by the name
            // passed in FILENAME.
            AudioCacheService.registerCache (filename,
                                             map);
            intent.putExtra ("com.example.wardamusic.extra.FILENAME",
                             filename);
            // savingFilename and saveStartTime are set before the service starts, so the SAVED
            // reply can be matched and lastSaveTime moved back to this start time.
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis ();
            // ContextCompat uses startForegroundService from Android O on and startService before
            // it.
            ContextCompat.startForegroundService (this,
                                                  intent);
        }
    }

    /**
     * Looks up a registered map by file name. It returns null for a null or empty name, before any
     * registration, or when nothing is registered under that name.
     */
    public static AudioCacheMap getCache (final String filename)
    {
        AudioCacheMap result;
        if (filename != null &&
                filename.length() > 0 &&
                cacheRegistry != null)
        {
            result = cacheRegistry.get (filename);
        }
        else
        {
            result = null;
        }
        return (result);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate. setOnlyAlertOnce
     * and setOngoing keep repeated progress updates from alerting again and keep the user from
     * dismissing the notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder (
                    this.getApplicationContext (),
                    "audio_cache")
                    .setContentTitle (this.getString (R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return (this.notificationBuilder);
    }

    /**
     * Attached to each map that becomes current (in onCreate, setCurrentFile and the loader's
     * merge). Every status change therefore makes a save due, then reaches local receivers as a
     * STATUS_CHANGE broadcast with the state name and key, and finally reaches the external
     * listener if one is set.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener ()
    {
        @Override
        public final void onStatusChanged (final String key,
                                           final CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis ();
            final Intent intent = new Intent ();
            intent.setAction ("com.example.wardamusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.example.wardamusic.extra.STATUS",
                             state.name ());
            intent.putExtra ("com.example.wardamusic.extra.FILE",
                             key);
            localBroadcastManager.sendBroadcast (intent);
            if (externalListener != null)
            {
                externalListener.onStatusChanged (key,
                                                  state);
            }
        }
    };

    /**
     * Creates the set on first use. Because it is a set, adding a URI twice keeps one entry, so
     * the entries added by startDownload and by the DOWNLOADING reply for the same URI collapse
     * into one.
     */
    private void trackPendingDownload (final String uri)
    {
        if (this.pendingDownloads == null)
        {
            this.pendingDownloads = new ArraySet<> ();
        }
        this.pendingDownloads.add (uri);
    }

    /**
     * Handles the loader's four replies. A plain LOADED counts only while the file is still
     * current. CANCELLED, FILE_NOT_FOUND and ERROR count only for the file in loadingFilename.
     * Replies flagged MERGE_AND_DELETE belong to a secondary file that is folded into the current
     * map instead.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context,
                               final Intent intent)
        {
            final String action = intent.getAction ();
            if ("com.example.wardamusic.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    final boolean mergeAndDelete = intent.getBooleanExtra ("com.example.wardamusic.extra.MERGE_AND_DELETE",
                                                                           false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded map into the current one, then drop its file.
                        final boolean merged;
                        // A file equal to the current one is never merged, because merging would
                        // then delete the current file.
                        if (filename.length() > 0 &&
                                !filename.equals (AudioCacheService.this.currentFilename))
                        {
                            final AudioCacheMap cache = getCache (filename);
                            if (cache != null)
                            {
                                // The adopted map gets this service's listeners, so its deletions
                                // and status changes are reported from here.
                                cache.deleteListener = mapListener;
                                cache.statusListener = statusListener;
                                // mergeFrom is called only when the loaded map and the current map
                                // are different objects, since merging a map with itself has
                                // nothing to add.
                                if (cache != cacheMap &&
                                        cacheMap != null)
                                {
                                    cache.mergeFrom (cacheMap);
                                }
                                // The loaded map, now holding the merged entries, becomes current
                                // and is registered under currentFilename. The next save therefore
                                // writes the combined entries to the current file, while the entry
                                // under the loaded name is removed further down.
                                cacheMap = cache;
                                registerCache (currentFilename,
                                               cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loader reads cache files from.
                                final File file = getFileStreamPath (filename);
                                final String path = file.getAbsolutePath ();
                                if (file.exists ())
                                {
                                    final FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.FileDeleteCallback ()
                                    {
                                        @Override
                                        public final void onComplete (final boolean deleted)
                                        {
                                            // The result is not used.
                                        }
                                    });
                                    task.execute (new String[] {path});
                                }
                                // Flagging the file lets isNotFound report it as gone from now on,
                                // even before the asynchronous delete has finished.
                                markNotFound (AudioCacheService.this,
                                              filename);
                                if (filename.length() > 0)
                                {
                                    if (cacheRegistry != null)
                                    {
                                        cacheRegistry.remove (filename);
                                    }
                                }
                                merged = true;
                            }
                            else
                            {
                                merged = false;
                            }
                        }
                        else
                        {
                            merged = false;
                        }
                        if (merged)
                        {
                            // Stamping the change time makes the merged map due for saving, so the
                            // combined entries reach disk on the next save.
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (filename);
                        }
                    }
                    else
                    {
                        // A reply for a file that is no longer current is dropped, for example
                        // when setCurrentFile switched to another file while this load was
                        // running.
                        if (filename.equals (currentFilename))
                        {
                            // If the loader registered its map under this name, that map becomes
                            // current and the map built in the meantime is merged into it, because
                            // overwrite is true.
                            setCurrentFile (filename,
                                            true);
                            if (filename.equals (pendingLoadFilename))
                            {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (filename);
                            // loadingFilename is cleared only after setCurrentFile. If no map is
                            // registered under the name, the loadFile call inside setCurrentFile
                            // still sees the same name loading and does not start the load again.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.wardamusic.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                if (filename != null &&
                        filename.equals (AudioCacheService.this.loadingFilename))
                {
                    // Only the load being tracked is reported as cancelled, and clearing
                    // loadingFilename allows the same file to be loaded again.
                    broadcastCancelled (filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra ("com.example.wardamusic.extra.MERGE_AND_DELETE",
                                                                       false);
                // For a merge, a missing file only records that the file is gone, and no error is
                // broadcast. For a plain load it is reported as a general error.
                if (mergeAndDelete)
                {
                    markNotFound (AudioCacheService.this,
                                  filename);
                }
                else
                {
                    if (filename != null &&
                            filename.equals (AudioCacheService.this.loadingFilename))
                    {
                        broadcastError ();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.wardamusic.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra ("com.example.wardamusic.extra.MERGE_AND_DELETE",
                                                                       false);
                // Failures of merge loads are dropped without any broadcast. A failure of the
                // tracked plain load is reported as a general error and frees loadingFilename.
                if (!mergeAndDelete)
                {
                    if (filename != null &&
                            filename.equals (AudioCacheService.this.loadingFilename))
                    {
                        broadcastError ();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's three replies, but only for the file in savingFilename. Each outcome
     * clears savingFilename and then starts the waiting load, so a load never begins while that
     * save is still running.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context,
                               final Intent intent)
        {
            final String action = intent.getAction ();
            if ("com.example.wardamusic.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                if (filename != null &&
                        filename.equals (AudioCacheService.this.savingFilename))
                {
                    // Only a successful save moves lastSaveTime forward, so after a cancelled or
                    // failed save the map still counts as changed. It moves to the save's start, so
                    // a change made while the save ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent savedIntent = new Intent ();
                    savedIntent.setAction ("com.example.wardamusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra ("com.example.wardamusic.extra.FILENAME",
                                          filename);
                    // Tells local receivers which file reached disk.
                    localBroadcastManager.sendBroadcast (savedIntent);
                    savingFilename = "";
                    // loadFile clears pendingLoadFilename when it starts that file, and the reset
                    // below also covers the case where loadFile skipped the call because the same
                    // file was already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        loadFile (pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.wardamusic.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                if (filename != null &&
                        filename.equals (AudioCacheService.this.savingFilename))
                {
                    // lastSaveTime is left as it was, so the map still counts as changed and the
                    // next saveIfChanged tries again.
                    broadcastCancelled (filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        loadFile (pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.wardamusic.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                final String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
                if (filename != null &&
                        filename.equals (AudioCacheService.this.savingFilename))
                {
                    // The error broadcast carries no file name. The save stays due for the same
                    // reason as after a cancel.
                    broadcastError ();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        loadFile (pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads for cache files other than the
     * current one (see FileDownloaderReceiver). Its replies identify the download by KEY, the
     * source URI, rather than by file name.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context,
                               final Intent intent)
        {
            final String action = intent.getAction ();
            if ("com.example.wardamusic.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                final String key = intent.getStringExtra ("com.example.wardamusic.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra ("com.example.wardamusic.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra ("com.example.wardamusic.extra.AUTOPLAY",
                                                                     false);
                    // The autoplay PendingIntent is sent only after the updater reports success.
                    // CanceledException is swallowed, so a target that no longer accepts the
                    // intent does not stop the bookkeeping below.
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra ("com.example.wardamusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send ();
                            }
                            catch (final PendingIntent.CanceledException ignored)
                            {

                            }
                        }
                    }
                    // Only a key this service is still tracking lowers the counter. Other keys
                    // just produce the DOWNLOADED broadcast, because they were never counted.
                    if (isPendingDownload (key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove (key);
                            // Setting the field back to null when the set is empty keeps the rule
                            // that pendingDownloads is either null or non-empty.
                            if (AudioCacheService.this.pendingDownloads.isEmpty ())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded (key,
                                             path);
                        AudioCacheService.this.activeDownloadCount--;
                        // The value is clamped at zero. For example, a count of 1 falls to 0 here,
                        // which saves a changed map and removes the foreground notification, and
                        // an extra decrement from 0 to -1 is reset to 0.
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded (key,
                                             path);
                    }
                }
            }
            else if ("com.example.wardamusic.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
            {
                final String key = intent.getStringExtra ("com.example.wardamusic.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update sends no DOWNLOADED broadcast. It only drops the key from
                    // the pending set and lowers the counter.
                    if (isPendingDownload (key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove (key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty ())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                }
            }
            else if ("com.example.wardamusic.AudioCacheUpdater.broadcast.ERROR".equals (action))
            {
                final String key = intent.getStringExtra ("com.example.wardamusic.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A failed update is handled like a cancel: no broadcast, only the pending set
                    // and the counter change.
                    if (isPendingDownload (key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove (key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty ())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. A reply is applied to the current map when the download
     * was requested for the current file or its URI is already in the map. A finished download for
     * any other file is forwarded to the updater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context,
                               final Intent intent)
        {
            final String action = intent.getAction ();
            final String filename = intent.getStringExtra ("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME");
            // This is compared with currentFilename when the reply arrives. A download started
            // before the current file changed therefore counts as another file's download.
            final boolean isCurrentFile = (filename != null &&
                    filename.equals (AudioCacheService.this.currentFilename));
            if ("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile ||
                            AudioCacheService.this.cacheMap.hasItem (fromUri))
                    {
                        final String toFile =
                                intent.getStringExtra ("com.example.wardamusic.extra.TO_PATH");
                        // The DOWNLOADING status goes into the map, then the URI is tracked so
                        // that its later outcome clears it, and local receivers learn the source
                        // and target.
                        AudioCacheService.this.cacheMap.setStatus (fromUri,
                                                                   CacheItem.CacheState.DOWNLOADING);
                        trackPendingDownload (fromUri);
                        final Intent downloadingIntent = new Intent ();
                        downloadingIntent.setAction ("com.example.wardamusic.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra ("com.example.wardamusic.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra ("com.example.wardamusic.extra.TO_PATH", toFile);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast (downloadingIntent);
                    }
                }
            }
            // A finished download is marked cached and DOWNLOADED in the current map, the autoplay
            // intent is sent if requested, and the download then leaves the pending set and the
            // counter.
            if ("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile ||
                            AudioCacheService.this.cacheMap.hasItem (fromUri))
                    {
                        final String toFile = intent.getStringExtra ("com.example.wardamusic.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached (fromUri,
                                                                   true);
                        AudioCacheService.this.cacheMap.setStatus (fromUri,
                                                                   CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra ("com.example.wardamusic.extra.AUTOPLAY",
                                                                         false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra ("com.example.wardamusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send ();
                                }
                                catch (final PendingIntent.CanceledException ignored)
                                {

                                }
                            }
                        }
                        // isActive is computed before the URI leaves the pending set below,
                        // because afterwards isPendingDownload would return false for it.
                        final boolean isActive = (isCurrentFile ||
                                isPendingDownload (fromUri));
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove (fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty ())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Local receivers hear of the download only after the pending set has been
                        // updated, so a query made from a receiver no longer sees the URI as
                        // pending.
                        broadcastDownloaded (fromUri,
                                             toFile);
                        if (isActive)
                        {
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0)
                            {
                                AudioCacheService.this.activeDownloadCount = 0;
                                saveIfChanged ();
                                stopForeground (true);
                            }
                        }
                    }
                    if (!isCurrentFile)
                    {
                        // The download belongs to another cache file: let the updater record it there.
                        final String path = intent.getStringExtra ("com.example.wardamusic.extra.TO_PATH");
                        // The update is sent only when the file name, the URI and the target path
                        // are all non-empty. For example, a reply without TO_PATH updates nothing.
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0)
                        {
                            Intent updateIntent = new Intent ("com.example.wardamusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                              null,
                                                              AudioCacheService.this.getApplicationContext (),
                                                              AudioCacheUpdater.class);
                            // Every downloader extra is copied, autoplay ones included, and then
                            // the file name, KEY and PATH are set explicitly for the updater.
                            updateIntent.putExtras (intent.getExtras ());
                            updateIntent.putExtra ("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME",
                                                   filename);
                            updateIntent.putExtra ("com.example.wardamusic.extra.KEY",
                                                   fromUri);
                            updateIntent.putExtra ("com.example.wardamusic.extra.PATH",
                                                   path);
                            // ContextCompat picks startForegroundService or startService depending
                            // on the Android version, as in startSave.
                            ContextCompat.startForegroundService (AudioCacheService.this,
                                                                  updateIntent);
                        }
                    }
                }
            }
            else if ("com.example.wardamusic.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile ||
                            AudioCacheService.this.cacheMap.hasItem (fromUri))
                    {
                        final long progressBytes = intent.getLongExtra ("com.example.wardamusic.extra.PROGRESS_BYTES",
                                                                        0);
                        final long totalBytes = intent.getLongExtra ("com.example.wardamusic.extra.TOTAL_BYTES",
                                                                     0);
                        final String toPath = intent.getStringExtra ("com.example.wardamusic.extra.TO_PATH");
                        // Keeps only the last path segment for the notification text, looking for
                        // '/' first and then '\'. For example, "/data/cache/a1.mp3" gives
                        // "a1.mp3", a path with no separator is used whole, and a null path gives
                        // "".
                        String filenamePart = "";
                        if (toPath != null)
                        {
                            int pos = toPath.lastIndexOf ('/');
                            if (pos < 0)
                            {
                                pos = toPath.lastIndexOf ('\\');
                            }
                            if (pos >= 0)
                            {
                                filenamePart = toPath.substring (pos + 1);
                            }
                            else
                            {
                                filenamePart = toPath;
                            }
                        }
                        // The notification uses the same builder and notification id as
                        // startForeground, so each update replaces the foreground notification.
                        // The byte counts are cast to int for setProgress.
                        final Notification notification = AudioCacheService.this.getNotificationBuilder ()
                                .setContentText (filenamePart)
                                .setProgress ((int) totalBytes, (int) progressBytes, false)
                                .build ();
                        AudioCacheService.this.notificationManager.notify (R.id.audio_download_notification,
                                                                           notification);
                    }
                }
            }
            else if ("com.example.wardamusic.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile ||
                            AudioCacheService.this.cacheMap.hasItem (fromUri))
                    {
                        // The item is marked CANCELLED whenever it belongs here. The counter is
                        // lowered only for the current file or a URI that is still pending.
                        AudioCacheService.this.cacheMap.setStatus (fromUri,
                                                                   CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile ||
                                isPendingDownload (fromUri))
                        {
                            if (AudioCacheService.this.pendingDownloads != null)
                            {
                                AudioCacheService.this.pendingDownloads.remove (fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty ())
                                {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0)
                            {
                                AudioCacheService.this.activeDownloadCount = 0;
                                saveIfChanged ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.wardamusic.FileDownloader.broadcast.ERROR".equals (action))
            {
                final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile ||
                            AudioCacheService.this.cacheMap.hasItem (fromUri))
                    {
                        // The item is marked ERROR. The broadcast carries the downloader's message
                        // when one is given, and otherwise the generic error with an empty FILE.
                        AudioCacheService.this.cacheMap.setStatus (fromUri,
                                                                   CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra ("com.example.wardamusic.extra.ERROR_MESSAGE");
                        // As in broadcastErrorMessage, ERROR_MESSAGE holds the text and FILE the key.
                        if (message != null && message.length() > 0)
                        {
                            final Intent errorIntent = new Intent ();
                            errorIntent.setAction ("com.example.wardamusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra ("com.example.wardamusic.extra.ERROR_MESSAGE",
                                                  message);
                            errorIntent.putExtra ("com.example.wardamusic.extra.FILE",
                                                  fromUri);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast (errorIntent);
                        }
                        else
                        {
                            AudioCacheService.this.broadcastError ();
                        }
                        if (isCurrentFile ||
                                isPendingDownload (fromUri))
                        {
                            if (AudioCacheService.this.pendingDownloads != null)
                            {
                                AudioCacheService.this.pendingDownloads.remove (fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty ())
                                {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0)
                            {
                                AudioCacheService.this.activeDownloadCount = 0;
                                saveIfChanged ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the map's reports on deleted files. A success becomes a DELETED broadcast with key
     * and path, and a failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener ()
    {
        @Override
        public final void onFileDeleted (final String key,
                                         final String path,
                                         final boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted (key,
                                  path);
            }
            else
            {
                broadcastErrorMessage (key,
                                       getString (R.string.unable_to_delete_file,
                                                  path));
            }
        }
    };

    /**
     * Fields are initialised in textual order, so mapListener, declared above, is already set when
     * this first map is built. statusListener is attached to it later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap (this.mapListener);

    /**
     * Returns true when the URI is already pending, when a cached copy exists on disk (after an
     * ALREADY_IN_CACHE broadcast), or when a new download was started. It returns false when there
     * is no map, the URI is null or empty, or caching is disabled.
     */
    public final boolean startDownload (final String fromUri,
                                        final boolean overwrite,
                                        final boolean autoplay,
                                        final PendingIntent autoplayIntent)
    {
        boolean started;
        // A URI that is already pending is not requested again, so the counter and the foreground
        // state are raised once per download.
        if (this.isPendingDownload (fromUri))
        {
            started = true;
        }
        else
        {
            final File downloadDir;
            if (this.cacheMap != null &&
                    fromUri != null &&
                    fromUri.length() > 0)
            {
                // The cached copy is reused only when overwrite is false, the map says it is
                // cached and the file still exists. If the file is missing, the code goes on to
                // download it again.
                if (!overwrite &&
                        this.cacheMap.isCached (fromUri))
                {
                    final String cacheFilename = this.cacheMap.getFilePath (fromUri);
                    final File file = new File (cacheFilename);
                    if (file.exists ())
                    {
                        this.cacheMap.setStatus (fromUri,
                                                 CacheItem.CacheState.READY);
                        final Intent cachedIntent = new Intent ();
                        cachedIntent.setAction ("com.example.wardamusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra ("com.example.wardamusic.extra.FROM_URI", fromUri);
                        cachedIntent.putExtra ("com.example.wardamusic.extra.TO_PATH", cacheFilename);
                        this.localBroadcastManager.sendBroadcast (cachedIntent);
                        // Returns without raising the counter or entering the foreground, since no
                        // download is requested.
                        return (true);
                    }
                }
                if (!CachePreferences.isCacheEnabled ())
                {
                    started = false;
                }
                else
                {
                    // The item is marked QUEUED before anything else is set up. The directory is
                    // then created, and an existing directory is fine.
                    this.cacheMap.setStatus (fromUri,
                                             CacheItem.CacheState.QUEUED);
                    downloadDir = new File (this.cacheMap.getDirectory ());
                    downloadDir.mkdirs ();
                    // The generated name is stored in the map first, so getFilePath, used just
                    // below, yields the target path the downloader writes to.
                    final String altFilename = this.cacheMap.createFilename (fromUri);
                    this.cacheMap.setFilename (fromUri,
                                               altFilename);
                    final Intent intent = new Intent (this,
                                                      FileDownloader.class);
                    intent.putExtra ("com.example.wardamusic.extra.FROM_URI",
                                     fromUri);
                    intent.putExtra ("com.example.wardamusic.extra.TO_PATH",
                                     this.cacheMap.getFilePath (fromUri));
                    intent.putExtra ("com.example.wardamusic.extra.ACCEPT_HEADER",
                                     "audio/*");
                    intent.putExtra ("com.example.wardamusic.extra.AUTOPLAY",
                                     autoplay);
                    // The current file name travels with the request and comes back in every
                    // downloader reply, which is how FileDownloaderReceiver works out
                    // isCurrentFile.
                    intent.putExtra ("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME",
                                     this.currentFilename);
                    intent.putExtra ("com.example.wardamusic.extra.TIMESTAMP",
                                     System.currentTimeMillis ());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra ("com.example.wardamusic.extra.AUTOPLAY_INTENT",
                                         autoplayIntent);
                    }
                    intent.putExtra ("com.example.wardamusic.extra.OVERWRITE",
                                     false);
                    final ArrayList<String> unacceptable = new ArrayList<String> ();
                    unacceptable.add ("text/html");
                    intent.putStringArrayListExtra ("com.example.wardamusic.extra.UNACCEPTABLE_MIME_TYPES",
                                                    unacceptable);
                    final Notification notification = this.getNotificationBuilder ()
                            .setContentText ("")
                            .build ();
                    // The counter goes up and the service enters the foreground with the shared
                    // notification id only for a download that is requested, as only its outcome
                    // lowers the counter again.
                    this.activeDownloadCount++;
                    this.startForeground (R.id.audio_download_notification,
                                          notification);
                    // The downloader is started with startService, after the service has entered
                    // the foreground.
                    this.startService (intent);
                    this.trackPendingDownload (fromUri);
                    started = true;
                }
            }
            else
            {
                started = false;
            }
        }
        return (started);
    }

    /**
     * Announces that a cache file was loaded or merged; FILENAME carries its name.
     */
    final void broadcastLoaded (final String filename)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.example.wardamusic.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.wardamusic.extra.FILENAME",
                         filename);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Announces a cancelled load or save of the named file.
     */
    final void broadcastCancelled (final String filename)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.example.wardamusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.wardamusic.extra.FILENAME",
                         filename);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * The generic error broadcast has an empty FILE and no ERROR_MESSAGE, so receivers must handle
     * a missing message.
     */
    final void broadcastError ()
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.example.wardamusic.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.wardamusic.extra.FILE",
                         "");
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Callers pass the item's URI key as filename, and it is sent in FILE together with the
     * message text.
     */
    final void broadcastErrorMessage (final String filename,
                                      final String errorMessage)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.example.wardamusic.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.wardamusic.extra.ERROR_MESSAGE",
                         errorMessage);
        intent.putExtra ("com.example.wardamusic.extra.FILE",
                         filename);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Sends the source URI and the local path of a finished download.
     */
    final void broadcastDownloaded (final String fromUri,
                                    final String toPath)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.example.wardamusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.wardamusic.extra.FROM_URI", fromUri);
        intent.putExtra ("com.example.wardamusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Sends the source URI and the path of the file that was removed.
     */
    final void broadcastDeleted (final String fromUri,
                                 final String toPath)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.example.wardamusic.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.wardamusic.extra.FROM_URI", fromUri);
        intent.putExtra ("com.example.wardamusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Returns false for a null URI or when nothing is pending, without creating the set.
     */
    final boolean isPendingDownload (final String fromUri)
    {
        return (this.pendingDownloads != null &&
                fromUri != null &&
                this.pendingDownloads.contains (fromUri));
    }

    /**
     * A plain download: it reuses an existing cached copy, does not autoplay and has no autoplay
     * intent.
     */
    public final boolean download (final String fromUri)
    {
        return (this.startDownload (fromUri,
                                    false,
                                    false,
                                    null));
    }

    /**
     * Returns true when the URI is cached and the request was handled: a background delete was
     * started, the file was already missing, or no path was stored. It returns false when caching
     * is disabled, the URI is empty or the item is not cached. For a started delete, true does not
     * mean success; the callback reports the result by broadcast.
     */
    public final boolean delete (final String fromUri)
    {
        boolean isDeleted;
        if (this.cacheMap != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                CachePreferences.isCacheEnabled () &&
                this.cacheMap.isCached (fromUri))
        {
            final String path = this.cacheMap.getFilePath (fromUri);
            if (path != null && path.length() > 0)
            {
                final File audioFile = new File (path);
                if (audioFile.exists ())
                {
                    final FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.FileDeleteCallback ()
                    {
                        @Override
                        public final void onComplete (final boolean deleted)
                        {
                            // Only a successful delete marks the item uncached and READY. A
                            // failure leaves the map as it was and broadcasts an error naming the
                            // path.
                            if (deleted)
                            {
                                AudioCacheService.this.cacheMap.setCached (fromUri,
                                                                           false);
                                AudioCacheService.this.cacheMap.setStatus (fromUri,
                                                                           CacheItem.CacheState.READY);
                                broadcastDeleted (fromUri,
                                                  path);
                            }
                            else
                            {
                                broadcastErrorMessage (fromUri,
                                                       getString (R.string.unable_to_delete_file,
                                                                  path));
                            }
                        }
                    });
                    task.execute (new String[] {path});
                    isDeleted = true;
                }
                else
                {
                    // The file is already gone, so the map is corrected at once, and no DELETED
                    // broadcast is sent.
                    this.cacheMap.setCached (fromUri,
                                             false);
                    this.cacheMap.setStatus (fromUri,
                                             CacheItem.CacheState.READY);
                    isDeleted = true;
                }
            }
            else
            {
                isDeleted = true;
            }
        }
        else
        {
            isDeleted = false;
        }
        return (isDeleted);
    }

    /**
     * After onDestroy the map is null, so the empty item is returned instead.
     */
    public final CacheItem getItem (final String fromUri)
    {
        CacheItem item;
        if (this.cacheMap != null)
        {
            item = this.cacheMap.getItem (fromUri);
        }
        else
        {
            item = CacheItem.empty ();
        }
        return (item);
    }

    /**
     * Each of these getters falls back to false or "" when there is no map.
     */
    public final boolean hasItem (final String fromUri)
    {
        boolean result;
        if (this.cacheMap != null)
        {
            result = this.cacheMap.hasItem (fromUri);
        }
        else
        {
            result = false;
        }
        return (result);
    }

    public final boolean isCached (final String fromUri)
    {
        boolean result;
        if (this.cacheMap != null)
        {
            result = this.cacheMap.isCached (fromUri);
        }
        else
        {
            result = false;
        }
        return (result);
    }

    public final String getFilePath (final String fromUri)
    {
        String result;
        if (this.cacheMap != null)
        {
            result = this.cacheMap.getFilePath (fromUri);
        }
        else
        {
            result = "";
        }
        return (result);
    }

    /**
     * These setters write through to the current map and do nothing when it is null.
     */
    public final void setItemStatus (final String fromUri,
                               final CacheItem.CacheState status)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setStatus (fromUri,
                                     status);
        }
    }

    public final void updateProgress (final String fromUri,
                                      final int progress)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setProgress (fromUri,
                                       progress);
        }
    }

    public final void setItemCompleted (final String fromUri,
                                  final boolean completed)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setCached (fromUri,
                                     completed);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     * startSave's guards still apply: a non-empty name and no running save of that name.
     */
    final void requestSave (final String filename)
    {
        this.startSave (filename,
                        this.cacheMap);
    }

    /**
     * Closes a cache file that is no longer current. Its map is dropped from the registry, unless
     * a save of that file is running: the saver still reads it from there.
     */
    final void closeCacheFile (final String filename)
    {
        if (filename != null &&
                filename.length() > 0)
        {
            if (!filename.equals (this.savingFilename))
            {
                AudioCacheService.registerCache (filename,
                                                 null);
            }
            // With no current file, saveIfChanged does nothing and new downloads carry an empty
            // file name until setCurrentFile is called again.
            if (filename.equals (this.currentFilename))
            {
                this.currentFilename = "";
            }
        }
    }

    /**
     * Starts the loader for a file unless that file is already loading. Its replies arrive in
     * AudioCacheLoaderReceiver, and a plain LOADED reply for the current file calls setCurrentFile
     * again to adopt the loaded map.
     */
    final void loadFile (final String filename)
    {
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals (this.loadingFilename))
        {
            final Intent loaderIntent = new Intent (AudioCacheService.this,
                                                    AudioCacheLoader.class);
            loaderIntent.putExtra ("com.example.wardamusic.extra.FILENAME",
                                   filename);
            this.loadingFilename = filename;
            this.startService (loaderIntent);
            // A request that matches the waiting load clears it, so the saver receivers do not
            // start the same load a second time.
            if (filename.equals (this.pendingLoadFilename))
            {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * Makes a file current. With no registered map, a new empty map is registered and a load is
     * started, and the previous map is replaced without merging. With a registered map, that map
     * gets this service's listeners and becomes current; if overwrite is set, the previous map is
     * merged into it first.
     */
    final void setCurrentFile (final String filename,
                               final boolean overwrite)
    {
        AudioCacheMap cache = AudioCacheService.getCache (filename);
        if (cache == null)
        {
            this.cacheMap = new AudioCacheMap (this.mapListener);
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.registerCache (filename,
                                             this.cacheMap);
            this.loadFile (filename);
        }
        else
        {
            cache.deleteListener = this.mapListener;
            cache.statusListener = this.statusListener;
            if (overwrite &&
                    this.cacheMap != null &&
                    cache != this.cacheMap)
            {
                cache.mergeFrom (this.cacheMap);
            }
            this.cacheMap = cache;
        }
        // Downloads requested from now on carry this name, and saveIfChanged saves under it.
        this.currentFilename = filename;
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind (Intent intent)
    {
        return (new LocalBinder<> (this));
    }

    /**
     * Prepares the notification channel, the initial map and the four receivers. Channels exist
     * only from Android O, so the channel is created only there: low importance, hidden on the
     * lock screen, no badge, lights or vibration.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate ();
        this.localBroadcastManager = LocalBroadcastManager.getInstance (this);
        this.notificationManager = (NotificationManager)
                this.getSystemService (Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                    new NotificationChannel ("audio_cache",
                                             this.getString (R.string.audio_manager_notification_channel),
                                             NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            this.notificationManager.createNotificationChannel (channel);
        }
        // A null map or the shared emptyMap is replaced by a new map, so the status listener is
        // never attached to the shared empty instance.
        if (this.cacheMap == null ||
                this.cacheMap == AudioCacheMap.emptyMap)
        {
            this.cacheMap = new AudioCacheMap (this.mapListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction ("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.example.wardamusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.example.wardamusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.example.wardamusic.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver ();
            if (this.downloaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver (this.downloaderReceiver,
                                                             filter);
            }
        }
        if (this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction ("com.example.wardamusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.example.wardamusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.example.wardamusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver ();
            if (this.saverReceiver != null)
            {
                this.localBroadcastManager.registerReceiver (this.saverReceiver,
                                                             filter);
                // savingFilename and loadingFilename start as "" here, so the receivers' equals
                // checks compare against an empty name instead of null.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction ("com.example.wardamusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.example.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("com.example.wardamusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.example.wardamusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver ();
            if (this.loaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver (this.loaderReceiver,
                                                             filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction ("com.example.wardamusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction ("com.example.wardamusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction ("com.example.wardamusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver ();
            if (this.updaterReceiver != null)
            {
                this.localBroadcastManager.registerReceiver (this.updaterReceiver,
                                                             filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply changes state during teardown.
     * saveIfChanged runs before cacheMap is cleared because it reads that field. startSave has
     * registered the map, so the saver can still reach it by name. The listeners are then detached
     * so the map no longer calls into this service.
     */
    @Override
    public void onDestroy ()
    {
        if (this.downloaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver (downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver (saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver (loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver (updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged ();
        if (this.cacheMap != null)
        {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy ();
    }

    /**
     * Dispatches on the intent's action, so both the intent and its action must be non-null.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand (Intent intent,
                               int flags,
                               int startId)
    {
        final String action = intent.getAction ();
        if (action.equals ("com.example.wardamusic.AudioCache.action.START"))
        {
            // Nothing to do: starting the service is enough.
        }
        else if (action.equals ("com.example.wardamusic.AudioCache.action.SAVE_CACHE"))
        {
            // SAVE_CACHE without a name saves the current file. With ONLY_IF_CHANGED set, it saves
            // only when a change is newer than the last completed save. If both names are empty,
            // requestSave does nothing.
            String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null &&
                    this.currentFilename.length() > 0)
            {
                filename = this.currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra ("com.example.wardamusic.extra.ONLY_IF_CHANGED",
                                                                  false);
            if (!onlyIfChanged ||
                    this.hasChangedSinceSave ())
            {
                this.requestSave (filename);
            }
        }
        else if (action.equals ("com.example.wardamusic.AudioCache.action.LOAD_CACHE"))
        {
            // LOAD_CACHE without a name reloads the current file, and loadFile ignores the request
            // when that file is already loading.
            String filename = intent.getStringExtra ("com.example.wardamusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null &&
                    this.currentFilename.length() > 0)
            {
                filename = this.currentFilename;
            }
            this.loadFile (filename);
        }
        else if (action.equals ("com.example.wardamusic.AudioCache.action.SET_ITEM"))
        {
            // This action is accepted but not handled.
        }
        else if (action.equals ("com.example.wardamusic.AudioCache.action.DOWNLOAD"))
        {
            // The return value of startDownload is not used; the caller learns the result from the
            // local broadcasts.
            final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra ("com.example.wardamusic.extra.OVERWRITE",
                                                              false);
            final boolean autoplay = intent.getBooleanExtra ("com.example.wardamusic.extra.AUTOPLAY",
                                                             false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra ("com.example.wardamusic.extra.AUTOPLAY_INTENT");
            this.startDownload (fromUri,
                                overwrite,
                                autoplay,
                                autoplayIntent);
        }
        else if (action.equals ("com.example.wardamusic.AudioCache.action.DELETE"))
        {
            // DELETE reports its result only through the broadcasts that delete sends.
            final String fromUri = intent.getStringExtra ("com.example.wardamusic.extra.FROM_URI");
            this.delete (fromUri);
        }
        return (START_NOT_STICKY);
    }

    /**
     * Only calls the superclass, so removing the app's task does not stop downloads or saves.
     */
    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved (rootIntent);
    }

    /**
     * Only calls the superclass; no cache state is released on low memory.
     */
    @Override
    public void onLowMemory ()
    {
        super.onLowMemory ();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        return true;
    }
}
