/*
 * Checks AudioCacheService through its binder: controller setters create and change items, the
 * getters reflect those changes, and STATUS_CHANGE is broadcast only when a status actually
 * changes.
 */
package com.fennelio.pikat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class BindTest extends ServiceTestBase
{
    @Test
    public void boundClientSetsAndReadsItemsAndEachStatusChangeIsBroadcast()
    {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                service.onBind(new Intent(context, AudioCacheService.class));
        AudioCacheController controller = binder.getService();

        controller.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        controller.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        controller.setStatus("http://a/2.mp3", CacheItem.Status.ERROR);
        // Setting ERROR a second time changes nothing, so the four setStatus calls should give
        // three broadcasts: QUEUED, DOWNLOADED and ERROR.
        controller.setStatus("http://a/2.mp3", CacheItem.Status.ERROR);
        controller.setItemFlag("http://a/1.mp3", true);
        controller.setProgress("http://a/2.mp3", 40);
        // The controller has no path setter, so the test sets the path on the service's cacheMap
        // directly.
        binder.getService().cacheMap.setPath("http://a/1.mp3", "/x/1.mp3");
        idle();

        CacheItem first = controller.getItem("http://a/1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, first.status);
        assertTrue(controller.isCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", controller.getPath("http://a/1.mp3"));
        CacheItem second = controller.getItem("http://a/2.mp3");
        assertEquals(CacheItem.Status.ERROR, second.status);
        assertEquals(40, second.progress);
        assertFalse(controller.isCached("http://a/2.mp3"));

        // The third broadcast is the first ERROR for the second URL and carries the URL under FILE
        // and the status name under STATUS.
        assertEquals(3, received("STATUS_CHANGE").size());
        Intent last = received("STATUS_CHANGE").get(2);
        assertEquals("ERROR", last.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://a/2.mp3", last.getStringExtra(EXTRA + "FILE"));

        assertFalse(controller.hasItem("http://a/never"));
        // The defaults checked here are the ones AudioCacheMap.getItem and getPath give for a URL
        // that has no entry, and hasItem stays false because reading creates nothing.
        CacheItem never = controller.getItem("http://a/never");
        assertEquals(CacheItem.Status.READY, never.status);
        assertFalse(never.flag);
        assertEquals("", controller.getPath("http://a/never"));
    }
}
