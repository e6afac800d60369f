/*
 * Covers DELETE start commands: the file at an item's path is removed on a background task, the
 * item is unflagged and set back to READY, and DELETED or ERROR is broadcast with the URL and the
 * path. A deletion that finishes after the service is destroyed is still reported.
 */
package com.fennelio.pikat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteTest extends ServiceTestBase
{
    @Test
    public void deleteRemovesOnlyThatCachedFile() throws Exception
    {
        File one = new File(context.getFilesDir(), "1.mp3");
        File two = new File(context.getFilesDir(), "2.mp3");
        assertTrue(one.createNewFile() && two.createNewFile());
        cache("http://a/1.mp3", one.getPath());
        cache("http://a/2.mp3", two.getPath());

        start("DELETE", "FROM_URI", "http://a/1.mp3");
        awaitBroadcast("DELETED");

        assertFalse(one.exists());
        assertTrue(two.exists());
        assertFalse(service.isCached("http://a/1.mp3"));
        // Only the deleted item loses its flag and returns to READY; the other item keeps both its
        // file and its flag.
        assertEquals(CacheItem.Status.READY, service.getItem("http://a/1.mp3").status);
        assertTrue(service.isCached("http://a/2.mp3"));
        Intent deleted = received("DELETED").get(0);
        assertEquals("http://a/1.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        // DELETED carries the URL under FROM_URI and the removed path under TO_PATH.
        assertEquals(one.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception
    {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected in a list instead of being run, so the test can destroy the
        // service before the deletion happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        File one = new File(context.getFilesDir(), "1.mp3");
        assertTrue(one.createNewFile());
        cache("http://a/1.mp3", one.getPath());

        start("DELETE", "FROM_URI", "http://a/1.mp3");
        serviceController.destroy();
        // Running the collected task only after destroy shows that the DELETED reply does not
        // depend on the service still being alive.
        tasks.get(0).run();
        idle();

        assertFalse(one.exists());
        assertEquals(1, received("DELETED").size());
    }

    @Test
    public void failedDeleteIsAnErrorNamingThePath() throws Exception
    {
        File folder = new File(context.getFilesDir(), "folder");
        assertTrue(folder.mkdirs() && new File(folder, "inside").createNewFile());
        // A non-empty folder as the path makes File.delete return false, which produces the error
        // case.
        cache("http://a/1.mp3", folder.getPath());

        start("DELETE", "FROM_URI", "http://a/1.mp3");
        awaitBroadcast("ERROR");

        Intent error = received("ERROR").get(0);
        // The message names the path, and here the URL comes under FILE, while DELETED uses
        // FROM_URI.
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("http://a/1.mp3", error.getStringExtra(EXTRA + "FILE"));
        // A failed delete leaves the item flagged.
        assertTrue(service.isCached("http://a/1.mp3"));
    }
}
