/*
 * Each save request is handled in turn on the IntentService's one worker thread. The map is looked
 * up by name when the request is handled, so whatever AudioCacheService has registered at that
 * moment is what gets written. The service enters the foreground in onCreate with the shared
 * saving notification before any work runs. The whole file is overwritten on every save.
 */
package com.fennelio.pikat1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for FILENAME to getFileStreamPath(FILENAME),
 * off the main thread, and replies com.fennelio.pikat1.AudioCacheSaver.broadcast.SAVED, or ERROR
 * when no map is registered or the write fails. Replies carry FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String TAG = "AudioCacheSaver";

    public AudioCacheSaver()
    {
        super(TAG);
    }

    /**
     * The notification that the saver and the updater show while they write a cache file, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification savingNotification(Context context)
    {
        // setOnlyAlertOnce stops a repeated post under the same id from alerting again, and
        // setShowWhen(false) hides the timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Started through startForegroundService(), so it has to enter the foreground at once.
        startForeground(R.id.audio_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
        String reply = "ERROR";

        // When no map is registered under the name, the reply stays ERROR and the file on disk is
        // left untouched.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map != null)
        {
            try
            {
                // The write replaces the file's whole contents, so entries that are no longer in
                // the map disappear from the file.
                map.write(getFileStreamPath(filename));
                reply = "SAVED";
            }
            catch (IOException e)
            {
                Log.w(TAG, "Unable to save " + filename, e);
            }
        }

        // Only FILENAME is echoed, so a listener matches a reply to its request by file name
        // alone.
        Intent i = new Intent("com.fennelio.pikat1.AudioCacheSaver.broadcast." + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
