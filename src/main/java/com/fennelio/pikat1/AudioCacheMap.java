/*
 * Holds one CacheItem per audio URL, the shared state that the loader, saver and updater read,
 * write and rewrite. Reads never create items and return defaults for unknown URLs, while every
 * setter creates the item on first use. Status changes go to statusListener and deletions of
 * replaced files go to deleteListener. read and write convert between the map and its
 * line-per-item file, and status and progress are not kept in the file.
 */
package com.fennelio.pikat1;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio URLs mapped to their CacheItems. Worker threads read a map (the saver writes it to a file)
 * while the main thread changes it, so the items live in a ConcurrentHashMap.
 *
 * The file form is one line per item, "flag TAB url TAB path", with flag 1 when the file is in the
 * cache and 0 otherwise. Loaded items are READY.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean result);
    }

    /**
     * A single shared instance built with no delete listener, so anything set on it is seen by
     * every holder.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Volatile, and each use copies the listener into a local first, so another thread clearing it
     * between the null check and the call can't cause a NullPointerException.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheController.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String uri)
    {
        // A null URL finds nothing instead of reaching ConcurrentHashMap.get, which throws on a
        // null key.
        return uri != null ? items.get(uri) : null;
    }

    /**
     * Returns the item for uri, creating a READY one when absent.
     */
    private CacheItem itemOf(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            CacheItem created = new CacheItem();
            // putIfAbsent settles a race between two threads creating the same item: the loser
            // gets the winner's item back and drops its own, so both threads set fields on one
            // object.
            item = items.putIfAbsent(uri, created);
            if (item == null)
                item = created;
        }

        return item;
    }

    public boolean hasItem(String uri)
    {
        return find(uri) != null;
    }

    public CacheItem getItem(String uri)
    {
        CacheItem item = find(uri);
        // The default item is new and never stored, so changing it alters nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String uri)
    {
        CacheItem item = find(uri);
        return item != null && item.flag;
    }

    public String getPath(String uri)
    {
        CacheItem item = find(uri);
        return item != null ? item.path : "";
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = itemOf(uri);
        // The listener hears only real changes, so setting the same status twice notifies once.
        if (item.status != status)
        {
            item.status = status;

            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    public void setFlag(String uri, boolean flag)
    {
        itemOf(uri).flag = flag;
    }

    public void setProgress(String uri, int progress)
    {
        itemOf(uri).progress = progress;
    }

    /**
     * When the item had another path whose file exists, that file is deleted and the outcome is
     * reported to deleteListener.
     */
    public void setPath(String uri, String path)
    {
        CacheItem item = itemOf(uri);
        String oldPath = item.path;
        item.path = path;

        // An empty or unchanged old path deletes nothing. A changed path removes the superseded
        // file: going from /x/a.mp3 to /x/a-1.mp3 deletes /x/a.mp3 if it exists.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path))
        {
            File oldFile = new File(oldPath);
            if (oldFile.exists())
            {
                boolean result = oldFile.delete();

                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(uri, oldPath, result);
            }
        }
    }

    /**
     * Puts the entries of other in, replacing those under the same URL.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The CacheItem objects are shared, not copied, so later changes made through either map
        // show in both.
        items.putAll(other.items);
    }

    /**
     * The folder for downloaded audio.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory() named after the URL's last path segment; where a file already
     * stands, "name-1.ext", "name-2.ext" and so on, the first that is free.
     */
    public String createPath(String uri)
    {
        // A URL with no last path segment falls back to the name "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";

        // dot > 0 leaves a name whose only dot is its first character, such as ".mp3", whole as
        // the base with no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        String directory = getDirectory();
        File file = new File(directory, name);
        for (int n = 1; file.exists(); n++)
            file = new File(directory, base + "-" + n + extension);

        return file.getPath();
    }

    public void write(File file) throws IOException
    {
        // Iterating a ConcurrentHashMap never throws ConcurrentModificationException, so the main
        // thread may keep changing items while a save runs, and the file then holds whatever
        // values the iteration saw.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.write((item.flag ? "1" : "0") + "\t" + entry.getKey() + "\t" + item.path + "\n");
            }
        }
    }

    public static AudioCacheMap read(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // The limit of 3 keeps any tabs after the second one inside the path field.
                String[] fields = line.split("\t", 3);
                if (fields.length < 3)
                    throw new IOException("Bad audio cache line: " + line);

                CacheItem item = new CacheItem();
                // Any flag field other than "1" reads as unflagged. Status and progress keep their
                // defaults, READY and 0.
                item.flag = "1".equals(fields[0]);
                item.path = fields[2];
                map.items.put(fields[1], item);
            }
        }

        return map;
    }
}
