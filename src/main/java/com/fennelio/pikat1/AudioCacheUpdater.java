/*
 * Records a finished download into a cache file other than the one in use, without making that
 * file current. The map comes from the registry first, so a registered map is updated in place,
 * and otherwise from disk. Either way the whole map is rewritten to the file afterwards. The
 * service enters the foreground with the saver's notification before it handles any intent.
 */
package com.fennelio.pikat1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished while another cache file was current: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else its file, else an empty map) KEY gets PATH, is
 * flagged and DOWNLOADED, and the map is written to its file. It replies
 * com.fennelio.pikat1.AudioCacheUpdater.broadcast.SAVED, or ERROR when the file can't be read or
 * written, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String TAG = "AudioCacheUpdater";

    public AudioCacheUpdater()
    {
        super(TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Started through startForegroundService(), so it has to enter the foreground at once.
        startForeground(R.id.audio_update_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fennelio.pikat1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fennelio.pikat1.extra.KEY");
        String reply = "SAVED";

        File file = getFileStreamPath(filename);
        try
        {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);

            // setPath comes first because it deletes the file at the item's previous path when
            // that path differs from PATH. A map just read or created has no statusListener, so
            // setStatus on it notifies no one.
            map.setPath(key, intent.getStringExtra("com.fennelio.pikat1.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Unable to update " + filename, e);
            reply = "ERROR";
        }

        Intent i = new Intent("com.fennelio.pikat1.AudioCacheUpdater.broadcast." + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the listener gets KEY, PATH and AUDIO_CACHE_FILENAME
        // back together with anything else the caller sent.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
