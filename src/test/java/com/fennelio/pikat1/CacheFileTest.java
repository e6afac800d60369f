/*
 * Exercises the round trip of a cache file through AudioCacheSaver and AudioCacheLoader, driven by
 * service start commands and by setCurrentFilename. Each IntentService step runs explicitly,
 * through runNext or Robolectric, before the tests inspect the broadcasts received and the
 * service's items. The merge test also checks that a merged file is deleted, marked not found and
 * not merged twice.
 */
package com.fennelio.pikat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class CacheFileTest extends ServiceTestBase
{
    private void mergeLoad(String filename)
    {
        Intent intent = new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Builds the loader, creates it, handles one intent and destroys it, so the merge load
        // runs without going through the service's start commands.
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent().destroy();
        idle();
    }

    @Test
    public void savedItemsComeBackWhenTheFileIsOpenedAgain() throws Exception
    {
        cache("http://a/1.mp3", "/music/1.mp3");
        cache("http://a/2.mp3", "/music/2.mp3");
        // Unflagging the second item checks that flag 0 survives the file and that its path is
        // still kept.
        service.setItemFlag("http://a/2.mp3", false);

        start("SAVE_CACHE", "FILENAME", "s.cache");
        runNext(AudioCacheSaver.class);
        assertEquals("s.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Unregistering the map and recreating the service make the next load come from the saved
        // file rather than from memory.
        AudioCacheService.registerCacheMap("s.cache", null);
        serviceController.destroy();
        newService();
        service.setCurrentFilename("s.cache", false);
        runNext(AudioCacheLoader.class);

        assertEquals("s.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals("/music/1.mp3", service.getPath("http://a/1.mp3"));
        assertFalse(service.isCached("http://a/2.mp3"));
        assertEquals("/music/2.mp3", service.getPath("http://a/2.mp3"));
        // Status is not written to the file, so a reloaded item is READY.
        assertEquals(CacheItem.Status.READY, service.getItem("http://a/1.mp3").status);
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception
    {
        start("SAVE_CACHE", "FILENAME", "c.cache", "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED and nothing changed yet, no saver is started.
        assertNull(nextStarted(AudioCacheSaver.class));

        service.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "c.cache", "ONLY_IF_CHANGED", true);
        // A change made while the save is written is still to be saved.
        Thread.sleep(5);
        service.setStatus("http://a/1.mp3", CacheItem.Status.READY);
        Thread.sleep(5);
        runNext(AudioCacheSaver.class);
        start("SAVE_CACHE", "FILENAME", "c.cache", "ONLY_IF_CHANGED", true);
        // A saver is expected again because the status went back to READY after the earlier save
        // had been requested.
        assertNotNull(nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void loadOfAFileThatIsNotCurrentCanBeStartedAgain() throws Exception
    {
        start("SAVE_CACHE", "FILENAME", "o.cache");
        runNext(AudioCacheSaver.class);

        start("LOAD_CACHE", "FILENAME", "o.cache");
        runNext(AudioCacheLoader.class);
        // No LOADED reply is recorded for a file that is not current, and a second LOAD_CACHE for
        // the same file still starts a loader.
        assertTrue(received("LOADED").isEmpty());
        start("LOAD_CACHE", "FILENAME", "o.cache");
        assertNotNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void openingAMissingFileIsAnError() throws Exception
    {
        service.setCurrentFilename("none.cache", false);
        runNext(AudioCacheLoader.class);

        // A missing current file is expected to show up as one ERROR and no LOADED.
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());
    }

    @Test
    public void mergeLoadFoldsAnotherFileIntoTheCurrentOneAndDeletesIt() throws Exception
    {
        cache("http://b/1.mp3", "/music/b1.mp3");
        start("SAVE_CACHE", "FILENAME", "b.cache");
        runNext(AudioCacheSaver.class);
        final File fileB = context.getFileStreamPath("b.cache");
        assertTrue(fileB.exists());

        service.setCurrentFilename("a.cache", false);
        cache("http://a/1.mp3", "/music/a1.mp3");
        mergeLoad("b.cache");
        // The file is deleted after the merge has been handled, so the test idles until it is gone
        // before checking.
        idleUntil(() -> !fileB.exists());

        assertTrue(service.isCached("http://a/1.mp3"));
        assertTrue(service.isCached("http://b/1.mp3"));
        assertEquals("/music/b1.mp3", service.getPath("http://b/1.mp3"));
        // After the merge, the name is marked not found and no map stays registered under it.
        assertTrue(AudioCacheService.isMarkedNotFound(context, "b.cache"));
        assertNull(AudioCacheService.findCacheMap("b.cache"));

        // Even where the file stands again, a merged file is not merged twice.
        assertTrue(fileB.createNewFile());
        mergeLoad("b.cache");
        // The second merge gets FILE_NOT_FOUND, and LOADED stays at the one from the first merge.
        assertEquals(1, received("com.fennelio.pikat1.AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        assertEquals(1, received("LOADED").size());
    }
}
