/*
 * A plain mutable record with no locking; each field is volatile on its own, so a reader may see a
 * new path together with an old flag.
 */
package com.fennelio.pikat1;

/**
 * One entry of an AudioCacheMap: the download status of an audio URL, its local path, its flag
 * (the file is in the cache) and its progress. The fields are volatile because worker threads read
 * items while the main thread changes them.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public volatile Status status = Status.READY;
    public volatile String path = "";
    public volatile boolean flag;
    public volatile int progress;

    /**
     * An item with no path, unflagged and READY.
     */
    public static CacheItem empty()
    {
        // A fresh instance on every call, so changing the returned item affects no map.
        return new CacheItem();
    }
}
