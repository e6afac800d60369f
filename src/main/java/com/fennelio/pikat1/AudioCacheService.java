/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the helper
 * services that download, load, save and update it, as both a started and a bound Android service.
 * Requests arrive through onStartCommand or the AudioCacheController methods; download starts
 * FileDownloader and counts active downloads under a foreground notification. The helpers report
 * back through local broadcasts handled by four inner receivers, which update the map and
 * re-broadcast AudioCache events. lastChangeTime and lastSaveTime decide whether a save is due,
 * and savingFilename and loadingFilename stop a second save or load of the same file while one is
 * in flight. Maps are also published in a static registry keyed by cache file name, so static
 * callers can look them up.
 */
package com.fennelio.pikat1;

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
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Name of the SharedPreferences file that holds only the not-found markers written by
     * markNotFound.
     */
    private final static String PREFS = "AudioCacheService";
    /**
     * Key prefix for not-found markers; marking "a.cache" stores the boolean under
     * "notfound_a.cache".
     */
    private final static String KEY_NOT_FOUND = "notfound_";
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaver will not start a
     * second save for this name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Time the last confirmed save started; hasChanged compares lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Set when a save is started and copied into lastSaveTime only when that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Moved forward on every status change and every applied load or merge, which makes hasChanged
     * true until a later save is confirmed.
     */
    private long lastChangeTime;
    /**
     * Cache file whose map is cacheMap. download tags each request with it, and
     * FileDownloaderReceiver compares the tag against it to tell whether an event belongs to the
     * current cache.
     */
    String currentFilename = "";
    /**
     * Cache file to load once the running save ends; each saver outcome loads it and then clears
     * it, and loadCache or a matching load result also clears it.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheController.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download this service is counting in activeDownloads. Kept null rather than
     * empty, so every reader checks for null first; completions remove entries and reset it to
     * null when the last one goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads in progress; while above zero the service stays in the foreground. Each
     * completion decrements it and clamps it at zero, then saves if dirty and leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private Builder notificationBuilder;
    /**
     * Name of the cache file whose load is in flight, or "" when none; loadCache skips a request
     * for this same name.
     */
    private String loadingFilename;
    /**
     * Registry of cache maps by cache file name, static so it outlives any one service instance
     * and is reachable from static lookups. Created lazily as a ConcurrentHashMap on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcaster;

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example, "/data/files/a.mp3" gives "a.mp3", a path with no separator is returned whole, a
     * trailing separator gives "", and null gives "".
     */
    private static String fileNameOf(String filepath)
    {
        if (filepath == null)
            return "";

        int separatorIndex = filepath.lastIndexOf('/');
        if (separatorIndex < 0)
            separatorIndex = filepath.lastIndexOf('\\');

        int len = filepath.length();
        if (separatorIndex >= 0 && separatorIndex < len)
            return filepath.substring(separatorIndex + 1);

        return filepath;
    }

    /**
     * Turns the map's delete results into local broadcasts: DELETED with the URI and path on
     * success, otherwise ERROR carrying a formatted "unable to delete" message for that path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String uri, String path, boolean result)
        {
            if (result)
                sendDeleted(uri, path);
            else
                sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at construction so the controller methods have a map before onCreate; onCreate
     * replaces it only when it is null or the shared empty map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Called by the map on every item status change. It marks the cache dirty through
     * lastChangeTime so the next saveIfChanged writes it, broadcasts STATUS_CHANGE with the status
     * name and URI, and then forwards the change to listener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener()
    {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.fennelio.pikat1.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.fennelio.pikat1.extra.STATUS", status.name());
            i.putExtra("com.fennelio.pikat1.extra.FILE", uri);
            localBroadcaster.sendBroadcast(i);

            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Handles FileDownloader broadcasts. An event is applied when the download was tagged with
     * currentFilename or the current map already holds its URL; finished downloads for another
     * cache file are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.fennelio.pikat1.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFilename in this extra on every request it starts, so a match
            // means this service started the download for the cache it now holds.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.fennelio.pikat1.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    (isCurrent || cacheMap.hasItem(url)))
                {
                    String localPath = intent.getStringExtra("com.fennelio.pikat1.extra.TO_PATH");

                    // Recording the URL as pending here also covers downloads this service did not
                    // start, so the finish, cancel and error branches below count them out of
                    // activeDownloads.
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(url);

                    Intent i = new Intent();
                    i.setAction("com.fennelio.pikat1.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fennelio.pikat1.extra.FROM_URI", url);
                    i.putExtra("com.fennelio.pikat1.extra.TO_PATH", localPath);
                    localBroadcaster.sendBroadcast(i);
                }
            }

            if ("com.fennelio.pikat1.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrent || cacheMap.hasItem(url))
                    {
                        String localPath = intent.getStringExtra("com.fennelio.pikat1.extra.TO_PATH");

                        // Set the flag before the status, so anything reacting to the DOWNLOADED
                        // status change already sees the item flagged; deleteCachedFile clears
                        // this flag again once the file is gone.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent travels with the download; if it was
                        // cancelled in the meantime, the send fails and playback is simply not
                        // started.
                        boolean autoplay = intent.getBooleanExtra("com.fennelio.pikat1.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennelio.pikat1.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the URL is removed below, because isPendingDownload
                        // reads the same set and would return false afterwards.
                        boolean updateActiveDownloads = isCurrent || isPendingDownload(url);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(url, localPath);

                        // When the last counted download ends, the map is saved if it changed and
                        // the foreground state is dropped; stopForeground(true) also removes the
                        // progress notification.
                        if (updateActiveDownloads)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file goes to AudioCacheUpdater so that
                    // file's map records it. This also runs when the current map happens to hold
                    // the URL, and startUpdater returns without effect when the tag, URL or path
                    // is empty.
                    if (!isCurrent)
                    {
                        String localPath = intent.getStringExtra("com.fennelio.pikat1.extra.TO_PATH");
                        startUpdater(filename, url, localPath, intent);
                    }
                }
            }

            if ("com.fennelio.pikat1.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrent || cacheMap.hasItem(url))
                    {
                        // Byte counts are cast to int for setProgress; for example 512 of 2048
                        // bytes shows a bar one quarter full.
                        long loaded = intent.getLongExtra("com.fennelio.pikat1.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fennelio.pikat1.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.fennelio.pikat1.extra.TO_PATH");
                        String fileName = (filepath != null) ? fileNameOf(filepath) : "";

                        // Progress is posted under the same id that download() uses for
                        // startForeground, so each update replaces the foreground notification
                        // rather than adding a new one.
                        Builder builder = getNotificationBuilder();
                        Notification notification = builder
                                .setContentText(fileName)
                                .setProgress((int) total, (int) loaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Same bookkeeping as a finished download (status, pending set, counter), but no
            // DOWNLOADED broadcast is sent and no updater is started.
            if ("com.fennelio.pikat1.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrent || cacheMap.hasItem(url))
                    {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                        boolean updateActiveDownloads = isCurrent || isPendingDownload(url);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (updateActiveDownloads)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The downloader's own message is passed on when present; otherwise a generic ERROR
            // with an empty FILE extra is broadcast.
            if ("com.fennelio.pikat1.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrent || cacheMap.hasItem(url))
                    {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.fennelio.pikat1.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            sendErrorMessage(url, errorMessage);
                        else
                            sendError();

                        boolean updateActiveDownloads = isCurrent || isPendingDownload(url);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (updateActiveDownloads)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for savingFilename counts; each outcome
     * clears savingFilename so a later save of that file can start, then loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fennelio.pikat1.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a confirmed save moves lastSaveTime, to the time the save started, so a
                    // change made while it was written still counts; a cancelled or failed save
                    // leaves the cache dirty.
                    lastSaveTime = saveStartTime;

                    Intent i = new Intent();
                    i.setAction("com.fennelio.pikat1.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);
                    // Re-broadcast as an AudioCache event so clients follow this service's
                    // broadcasts rather than the saver's.
                    localBroadcaster.sendBroadcast(i);

                    // Clearing the name lets startSaver start another save of the same file.
                    savingFilename = "";

                    // A pending load runs only after the save finished, so the file being loaded
                    // is the one just written.
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save is reported but lastSaveTime is left alone, so hasChanged
                    // stays true.
                    sendCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save reports a generic error; the cache stays dirty and the next
                    // saveIfChanged tries again.
                    sendError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE is folded into the current
     * map; any other load is applied only if its file is still current, and results for other
     * files just clear the in-flight marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fennelio.pikat1.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean deleteAfterMerge = intent.getBooleanExtra("com.fennelio.pikat1.extra.MERGE_AND_DELETE", false);
                    if (deleteAfterMerge)
                    {
                        // mergeCache returns false when the name is the current file or no map is
                        // registered for it; in that case nothing is marked dirty or broadcast.
                        if (mergeCache(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFilename))
                        {
                            // Adopts the map registered under this name and merges the previous
                            // map into it. If none is registered, an empty map is created and
                            // loadCache is called, which is skipped here because loadingFilename
                            // still names this file.
                            setCurrentFilename(filename, true);

                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                            // Cleared only after setCurrentFilename, so that its loadCache call
                            // sees the load as already in flight.
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.fennelio.pikat1.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is remembered in preferences so isMarkedNotFound
                // reports it later; no error is broadcast.
                if (deleteAfterMerge)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // For a normal load, an error is reported only for the load still in flight;
                    // stale results are ignored.
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.fennelio.pikat1.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the in-flight normal load
                // reports one.
                if (!deleteAfterMerge && filename != null && filename.equals(loadingFilename))
                {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file's map. SAVED
     * is reported as DOWNLOADED in every case; the pending set and activeDownloads change only for
     * URLs this service is counting.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fennelio.pikat1.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.fennelio.pikat1.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0)
                {
                    String localPath = intent.getStringExtra("com.fennelio.pikat1.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.fennelio.pikat1.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // Autoplay for a download handed to the updater starts only once the
                        // updater has recorded it, using the extras startUpdater copied from the
                        // downloader's intent.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennelio.pikat1.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    if (isPendingDownload(cacheKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(cacheKey, localPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        sendDownloaded(cacheKey, localPath);
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.fennelio.pikat1.extra.KEY");
                // Cancel and error from the updater only release the download count; no broadcast
                // is sent.
                if (cacheKey != null && cacheKey.length() > 0 && isPendingDownload(cacheKey))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else

            if ("com.fennelio.pikat1.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.fennelio.pikat1.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0 && isPendingDownload(cacheKey))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The local broadcaster must be set first, because every receiver registration and every send
     * uses it. Each receiver is guarded by a null check so a second onCreate on the same instance
     * does not register it twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtil.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; "audio_cache" is the id that
        // getNotificationBuilder uses, set to low importance with no lights, vibration, badge or
        // lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(deleteListener);

        // Attaching the listener routes every status change in the map through lastChangeTime and
        // the STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennelio.pikat1.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennelio.pikat1.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennelio.pikat1.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fennelio.pikat1.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennelio.pikat1.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennelio.pikat1.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennelio.pikat1.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennelio.pikat1.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Resetting the in-flight name lets the first save after creation start.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennelio.pikat1.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennelio.pikat1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fennelio.pikat1.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennelio.pikat1.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennelio.pikat1.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fennelio.pikat1.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fennelio.pikat1.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters every receiver, flushes a pending save, and detaches the map's listeners.
     * saveIfChanged must run before cacheMap is set to null, because it hands cacheMap to the
     * saver.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            // The map can outlive this service in the static registry, so its listeners are
            // cleared to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Dispatches started commands by action. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no FILENAME extra is given; START and SET_ITEM do nothing.
     * START_NOT_STICKY means the system will not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.fennelio.pikat1.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else
            if (action.equals("com.fennelio.pikat1.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // With ONLY_IF_CHANGED, the save runs only when a change came after the last confirmed
            // save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fennelio.pikat1.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                saveCache(filename);
        }
        else
            if (action.equals("com.fennelio.pikat1.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            loadCache(filename);
        }
        else
            if (action.equals("com.fennelio.pikat1.AudioCache.action.SET_ITEM"))
        {
        }
        else
            if (action.equals("com.fennelio.pikat1.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fennelio.pikat1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fennelio.pikat1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennelio.pikat1.extra.AUTOPLAY_INTENT");

            // The boolean result of download is not reported to the starter; outcomes reach
            // clients only through broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else
            if (action.equals("com.fennelio.pikat1.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Dirty when a change came after the start of the last confirmed save; for example, a save
     * started at 1000 and confirmed, then a status change at 1005, gives true.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves to currentFilename; when that name is empty, startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver in the foreground unless the name is empty, the map is null, or a
     * save for this same name is in flight. The intent carries only the file name, so the map is
     * published in the registry under that name first.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null)
            {
                if (!filename.equals(savingFilename))
                {
                    Intent i = new Intent(this, AudioCacheSaver.class);

                    registerCacheMap(filename, map);

                    i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);
                    // A save for a different name overwrites savingFilename, so the earlier save's
                    // result is then ignored by the saver receiver.
                    savingFilename = filename;
                    // Recorded at the start, so a change made while the save runs still counts as
                    // unsaved after it is confirmed.
                    saveStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Takes the map loaded for another cache file, merges the current map into it, and makes it
     * current under currentFilename. It then deletes that file in the background, marks it not
     * found and drops its registry entry. Returns false for an empty name, the current file, or no
     * registered map.
     */
    private boolean mergeCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(currentFilename))
            {
                AudioCacheMap map = findCacheMap(filename);
                if (map != null)
                {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;

                    if (map != cacheMap && cacheMap != null)
                        map.mergeFrom(cacheMap);

                    cacheMap = map;
                    // registerCacheMap ignores an empty name, so with no current file the merged
                    // map is kept only in cacheMap.
                    registerCacheMap(currentFilename, cacheMap);

                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();

                    if (file.exists())
                        new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean result)
                            {
                                // The result of deleting the merged cache file is ignored
                            }
                        }).execute(path);

                    // Marked not found right away, without waiting for the file deletion to
                    // finish.
                    markNotFound(this, filename);
                    unRegisterCacheMap(filename);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes the registry entry for a name; an empty name or a registry never created is a no-op.
     */
    private static void unRegisterCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0)
            if (cacheMaps != null)
                cacheMaps.remove(filename);
    }

    /**
     * Publishes a map under a cache file name, creating the registry on first use. Passing null
     * removes the entry instead, and an empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns the map registered for a name, or null for an empty name, an unknown name, or a
     * registry not yet created.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0)
            if (cacheMaps != null)
                return cacheMaps.get(filename);

        return null;
    }

    /**
     * Lazily creates one builder on the "audio_cache" channel and reuses it, so the foreground
     * notification and the progress updates share it. Each caller sets its own content text before
     * build.
     */
    private Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URL already present leaves a single entry.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(url);
    }

    /**
     * Null-safe: false when the set is null or the URL is null.
     */
    final boolean isPendingDownload(String url)
    {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Saves the current map under the given name, subject to startSaver's checks; an empty name
     * does nothing.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or a load for it is already in flight.
     * loadingFilename is set before the service starts, so a second request for the same name is
     * skipped.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);

                loadingFilename = filename;
                startService(i);

                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * Reports whether markNotFound has recorded this name; filename must not be null, and an empty
     * name gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean(KEY_NOT_FOUND + filename, false);
        }

        return false;
    }

    /**
     * Sets the not-found marker; apply writes the preference asynchronously, and an empty or null
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putBoolean(KEY_NOT_FOUND + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in another cache file's map. All extras
     * of the downloader's intent, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, then the
     * cache name, KEY and PATH are set over them. Returns without effect if any of the three is
     * empty.
     */
    final void startUpdater(String filename, String uri, String localPath, Intent from)
    {
        if (filename == null || filename.isEmpty())
            return;

        if (uri == null || uri.isEmpty())
            return;

        if (localPath == null || localPath.isEmpty())
            return;

        Intent updateIntent = new Intent("com.fennelio.pikat1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

        if (from != null)
            updateIntent.putExtras(from.getExtras());

        updateIntent.putExtra("com.fennelio.pikat1.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.fennelio.pikat1.extra.KEY", uri);
        updateIntent.putExtra("com.fennelio.pikat1.extra.PATH", localPath);

        // The updater's result comes back through AudioCacheUpdaterReceiver as SAVED, CANCELLED or
        // ERROR keyed by KEY.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Broadcasts DELETED with the URI and the path of the removed file.
     */
    final void sendDeleted(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FROM_URI", key);
        i.putExtra("com.fennelio.pikat1.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Generic ERROR with an empty FILE extra, for failures that have no single URI or message.
     */
    final void sendError()
    {
        Intent i = new Intent();
        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FILE", "");
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * ERROR carrying a message and the URI it applies to.
     */
    final void sendErrorMessage(String uri, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.fennelio.pikat1.extra.FILE", uri);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts LOADED for a cache file once it has been applied or merged.
     */
    final void sendLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts DOWNLOADED with the URI and its local path.
     */
    final void sendDownloaded(String uri, String path)
    {
        Intent i = new Intent();
        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FROM_URI", uri);
        i.putExtra("com.fennelio.pikat1.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts CANCELLED for a save or load of the named cache file.
     */
    final void sendCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Makes the named file current. A registered map is adopted and, when init is true, the
     * previous map is merged into it; otherwise an empty map is created, registered and a load is
     * started. Listeners are reattached in both cases so status changes reach this service.
     */
    final void setCurrentFilename(String filename, boolean init)
    {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(filename, cacheMap);

            loadCache(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            if (init && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * The controller accessors below delegate to the current map, and after onDestroy has nulled
     * it they return an empty item, false or "".
     */
    public final CacheItem getItem(String url)
    {
        if (cacheMap != null)
            return cacheMap.getItem(url);

        return CacheItem.empty();
    }

    public final boolean hasItem(String url)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(url);

        return false;
    }

    public final boolean isCached(String url)
    {
        if (cacheMap != null)
            return cacheMap.isCached(url);

        return false;
    }

    public final String getPath(String url)
    {
        if (cacheMap != null)
            return cacheMap.getPath(url);

        return "";
    }

    /**
     * The setters do nothing when there is no current map.
     */
    public final void setStatus(String url, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    public final void setProgress(String url, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    public final void setItemFlag(String url, boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setFlag(url, flag);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the URI is empty, or NetworkUtil
     * does not allow the network. The overwrite flag only decides whether the cached-file shortcut
     * is skipped.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fileUri))
            return true;

        if (cacheMap != null && fileUri != null && fileUri.length() > 0)
        {
            if (!overwrite)
            {
                if (cacheMap.isCached(fileUri))
                {
                    // A cached entry whose file has gone from disk falls through to a fresh
                    // download.
                    String path = cacheMap.getPath(fileUri);
                    File file = new File(path);
                    if (file.exists())
                    {
                        cacheMap.setStatus(fileUri, CacheItem.Status.READY);

                        Intent i = new Intent();
                        i.setAction("com.fennelio.pikat1.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.fennelio.pikat1.extra.FROM_URI", fileUri);
                        i.putExtra("com.fennelio.pikat1.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(i);
                        return true;
                    }
                }
            }

            if (NetworkUtil.isNetworkAllowed())
            {
                cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // The cache directory is created before a path inside it is assigned; the result
                // of mkdirs is not checked.
                dir.mkdirs();

                String localPath = cacheMap.createPath(fileUri);
                cacheMap.setPath(fileUri, localPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.fennelio.pikat1.extra.FROM_URI", fileUri);
                i.putExtra("com.fennelio.pikat1.extra.TO_PATH", cacheMap.getPath(fileUri));
                i.putExtra("com.fennelio.pikat1.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.fennelio.pikat1.extra.AUTOPLAY", autoplay);
                i.putExtra("com.fennelio.pikat1.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.fennelio.pikat1.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    i.putExtra("com.fennelio.pikat1.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader is always told not to overwrite, whatever this method's overwrite
                // argument was.
                i.putExtra("com.fennelio.pikat1.extra.OVERWRITE", false);

                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.fennelio.pikat1.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

                Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();

                // Counted before startForeground and the download service, so a fast completion
                // broadcast finds the counter already raised.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(i);

                // Added after startService; the downloader's DOWNLOADING event adds it too, and
                // the set keeps a single entry.
                addPendingDownload(fileUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fileUri)
    {
        return download(fileUri, false, false, null);
    }

    /**
     * Deletes the file cached for a URI in the background and reports through DELETED or ERROR.
     * Returns true once the item is cached, even if its path is empty or the deletion is still
     * running. Returns false with no map, an empty URI, network use not allowed, or the item not
     * cached.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (cacheMap != null)
        {
            if (uri != null && uri.length() > 0)
            {
                if (NetworkUtil.isNetworkAllowed())
                {
                    if (cacheMap.isCached(uri))
                    {
                        final String path = cacheMap.getPath(uri);
                        if (path != null && path.length() > 0)
                        {
                            File file = new File(path);
                            if (file.exists())
                            {
                                // Captured so the callback updates the map that held the file,
                                // even if cacheMap has been replaced by the time deletion ends.
                                final AudioCacheMap map = cacheMap;
                                new FileDeleter(new FileDeleter.DeleteCallback()
                                {
                                    @Override
                                    public void onResult(boolean result)
                                    {
                                        if (result)
                                        {
                                            map.setFlag(uri, false);
                                            map.setStatus(uri, CacheItem.Status.READY);

                                            sendDeleted(uri, path);
                                        }
                                        else
                                        {
                                            sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                            else
                            {
                                // A file already missing from disk just has its flag cleared and
                                // status reset, with no DELETED broadcast.
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }
}
