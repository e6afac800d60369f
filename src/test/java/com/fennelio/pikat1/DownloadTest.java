/*
 * Drives downloads end to end against served, which maps a URL path to a content type and a body,
 * with FileDownloader runs started by the test. It checks item state, broadcasts, the progress
 * notification, the foreground state and the save that follows the last download. Each test makes
 * d.cache current first.
 */
package com.fennelio.pikat1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class DownloadTest extends ServiceTestBase
{
    /**
     * Writes content into the map's download folder and marks the URL as cached at that path, so
     * the URL counts as already downloaded.
     */
    private File cachedFile(String url, String name, byte[] content) throws Exception
    {
        File file = new File(service.cacheMap.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        cache(url, file.getPath());
        return file;
    }

    /**
     * The state expected once no download is left: the service has left the foreground and a save
     * of the cache file has been started.
     */
    private void assertSavedAndForegroundDropped()
    {
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void twoDownloadsReachTheCacheAndTheLastOneSavesIt() throws Exception
    {
        served.put("/one.mp3", new Object[] {"audio/mpeg", bytes(20000, 1)});
        served.put("/two.mp3", new Object[] {"audio/mpeg", bytes(3000, 2)});
        String one = url("/one.mp3");
        String two = url("/two.mp3");
        service.setCurrentFilename("d.cache", false);
        // The autoplay intent is a broadcast with the action test.AUTOPLAY, so its firing can be
        // seen among the application's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        start("DOWNLOAD", "FROM_URI", one, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        // The second download goes through the controller method instead of a start command, and
        // it is accepted while the first has not run yet.
        assertTrue(service.downloadFile(two));

        runDownloader();
        idleUntil(() -> received("DOWNLOADED").size() == 1);
        // The first download asked for AUTOPLAY, so its pending intent has fired by the time it is
        // DOWNLOADED.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        Notification progress = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's progress maximum equals the 20000-byte body length of the first
        // download.
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // One download is still pending, so the service must still be in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());

        runDownloader();
        idleUntil(() -> received("DOWNLOADED").size() == 2);
        for (String url : new String[] {one, two})
        {
            // The key into served is the URL's path from the last "/" on, such as "/one.mp3".
            assertArrayEquals((byte[]) served.get(url.substring(url.lastIndexOf('/')))[1],
                    Files.readAllBytes(new File(service.getPath(url)).toPath()));
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        }
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(one, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertSavedAndForegroundDropped();
    }

    @Test
    public void downloadsThatStartNoTransferLeaveTheCountAlone() throws Exception
    {
        served.put("/new.mp3", new Object[] {"audio/mpeg", bytes(100, 3)});
        String cached = url("/cached.mp3");
        service.setCurrentFilename("d.cache", false);
        File file = cachedFile(cached, "cached.mp3", bytes(10, 4));

        start("DOWNLOAD", "FROM_URI", cached);
        // A URL that is already cached gets ALREADY_IN_CACHE with its existing path, and its
        // status stays READY.
        Intent already = received("ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), already.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(cached).status);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network, downloadFile returns false, and neither a downloader nor a
        // foreground notification is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("/new.mp3")));
        assertNull(nextStarted(FileDownloader.class));
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Restoring the network info lets the same request go through.
        assertTrue(service.downloadFile(url("/new.mp3")));
        runDownloader();
        awaitBroadcast("DOWNLOADED");
        assertSavedAndForegroundDropped();
    }

    @Test
    public void overwriteFetchesANewFileAndDeletesTheOldOne() throws Exception
    {
        String url = url("/song.mp3");
        served.put("/song.mp3", new Object[] {"audio/mpeg", bytes(500, 5)});
        service.setCurrentFilename("d.cache", false);
        File old = cachedFile(url, "song.mp3", bytes(10, 6));

        start("DOWNLOAD", "FROM_URI", url, "OVERWRITE", true);
        runDownloader();
        awaitBroadcast("DOWNLOADED");

        // The test expects a new path for the overwrite; replacing the item's path deletes the old
        // file, as AudioCacheMap.setPath does, and DELETED reports that old path.
        assertFalse(old.exists());
        Intent deleted = received("DELETED").get(0);
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(old.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertNotEquals(old.getPath(), service.getPath(url));
        assertArrayEquals(bytes(500, 5), Files.readAllBytes(new File(service.getPath(url)).toPath()));
    }

    @Test
    public void missingFileAndHtmlReplyAreErrorsAndKeepNoFile() throws Exception
    {
        // The Content-Type has a charset parameter, and this reply is still expected to be
        // rejected, because FileDownloader compares only "text/html".
        served.put("/page.mp3", new Object[] {"text/html; charset=utf-8", bytes(100, 7)});
        // "/missing.mp3" is not in served, which makes it the HTTP error case.
        String[] urls = {url("/missing.mp3"), url("/page.mp3")};
        service.setCurrentFilename("d.cache", false);

        for (String url : urls)
        {
            start("DOWNLOAD", "FROM_URI", url);
            runDownloader();
            idleUntil(() -> service.getItem(url).status == CacheItem.Status.ERROR);
        }

        assertEquals(2, received("ERROR").size());
        for (int i = 0; i < 2; i++)
        {
            Intent error = received("ERROR").get(i);
            assertEquals(urls[i], error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            // Neither error leaves a file at the item's path.
            assertFalse(new File(service.getPath(urls[i])).exists());
        }
        assertSavedAndForegroundDropped();
    }

    @Test
    public void stoppingTheDownloaderCancelsTheTransfer() throws Exception
    {
        // hold is counted down only after the downloader has been destroyed, so stopped is already
        // set when the transfer continues.
        hold = new CountDownLatch(1);
        String url = url("/long.mp3");
        served.put("/long.mp3", new Object[] {"audio/mpeg", bytes(100000, 8)});
        service.setCurrentFilename("d.cache", false);

        start("DOWNLOAD", "FROM_URI", url);
        ServiceController<FileDownloader> downloader = runDownloader();
        awaitBroadcast("DOWNLOADING");
        // Destroying the downloader sets stopped, so the copy loop ends, deletes the partial file
        // and broadcasts CANCELLED.
        downloader.destroy();
        hold.countDown();

        idleUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        // The cancelled item has no file at its path and never got a DOWNLOADED broadcast.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(received("DOWNLOADED").isEmpty());
    }
}
