/*
 * Each load request is handled in turn on the IntentService's one worker thread. A map read from
 * disk reaches other code only through AudioCacheService.registerCacheMap. Callers learn the
 * outcome only from the local broadcast sent at the end.
 */
package com.fennelio.pikat1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Reads getFileStreamPath(FILENAME) into a new AudioCacheMap off the main thread, registers it
 * with AudioCacheService and replies com.fennelio.pikat1.AudioCacheLoader.broadcast.LOADED;
 * FILE_NOT_FOUND when the file is missing or, for a MERGE_AND_DELETE load, marked not found; ERROR
 * when it can't be read. Replies carry FILENAME and echo MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String TAG = "AudioCacheLoader";

    public AudioCacheLoader()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fennelio.pikat1.extra.FILENAME");
        boolean deleteAfterMerge = intent.getBooleanExtra("com.fennelio.pikat1.extra.MERGE_AND_DELETE", false);
        String reply;

        File file = getFileStreamPath(filename);
        // A MERGE_AND_DELETE load of a name already marked not found gets FILE_NOT_FOUND even when
        // the file stands again, so a merged file is not merged a second time.
        if (!file.exists() || (deleteAfterMerge && AudioCacheService.isMarkedNotFound(this, filename)))
            reply = "FILE_NOT_FOUND";
        else
        {
            try
            {
                // Registration happens only after the whole file has been read without error; a
                // malformed line makes read throw, so nothing partial is registered.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                reply = "LOADED";
            }
            catch (IOException e)
            {
                Log.w(TAG, "Unable to load " + filename, e);
                reply = "ERROR";
            }
        }

        // The outcome word ends the action, so a listener filters on the LOADED, FILE_NOT_FOUND or
        // ERROR action rather than on an extra.
        Intent i = new Intent("com.fennelio.pikat1.AudioCacheLoader.broadcast." + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fennelio.pikat1.extra.FILENAME", filename);
        i.putExtra("com.fennelio.pikat1.extra.MERGE_AND_DELETE", deleteAfterMerge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
