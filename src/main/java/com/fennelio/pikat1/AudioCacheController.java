/*
 * Declares what a bound client may do with the audio cache: query and change items by URL, start
 * downloads, delete cached files, and hear about status changes through StatusListener.
 */
package com.fennelio.pikat1;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheController
{
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getPath(String url);

    void setStatus(String url, CacheItem.Status status);

    void setProgress(String url, int progress);

    void setItemFlag(String url, boolean flag);

    boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fileUri);

    boolean deleteCachedFile(String uri);
}
