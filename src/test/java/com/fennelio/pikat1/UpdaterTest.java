/*
 * Checks that when the current cache file changes from x.cache to y.cache between the download
 * request and the end of the download, the download is still reported, fires its autoplay intent
 * and leaves the foreground. It also checks that the download is recorded under x.cache, so
 * loading x.cache again finds the file.
 */
package com.fennelio.pikat1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class UpdaterTest extends ServiceTestBase
{
    @Test
    public void downloadEndingUnderAnotherCacheFileIsRecordedInItsOwnFile() throws Exception
    {
        // 2000 bytes is under the 8192-byte pause size, and hold is unset, so the body is served
        // in one piece.
        served.put("/late.mp3", new Object[] {"audio/mpeg", bytes(2000, 9)});
        String url = url("/late.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        service.setCurrentFilename("x.cache", false);
        start("DOWNLOAD", "FROM_URI", url, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        // Switched after the request but before the downloader runs, so the download finishes
        // while y.cache is current.
        service.setCurrentFilename("y.cache", false);
        runDownloader();
        runNext(AudioCacheUpdater.class);

        Intent downloaded = received("DOWNLOADED").get(0);
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(bytes(2000, 9), Files.readAllBytes(new File(path).toPath()));
        // The autoplay PendingIntent was created with getBroadcast, so it shows up as a broadcast
        // with its own action.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheService.registerCacheMap("x.cache", null);
        // Makes x.cache current again, and AudioCacheLoader then reads its recorded entries back
        // into the service.
        service.setCurrentFilename("x.cache", false);
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached(url));
        assertEquals(path, service.getPath(url));
    }
}
