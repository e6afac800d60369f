/*
 * Robolectric test base that creates an AudioCacheService, records the local broadcasts it sends,
 * and runs by hand the services it asks to start, because Robolectric's shadow application only
 * queues started-service intents. A loopback HTTP server answers from the served map, and can
 * pause partway through a body on the hold latch so a test can see a download in progress. Tests
 * call start to deliver commands, runDownloader or runNext to run the queued services, and
 * idleUntil or awaitBroadcast to pump the main looper until results appear. Every controller goes
 * into controllers so that stopServices can destroy it after each test.
 */
package com.fennelio.pikat1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the host's part: starts AudioCacheService, runs the services it starts, and records the
 * AudioCache broadcasts that it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase
{
    static final String EXTRA = "com.fennelio.pikat1.extra.";
    static final String ACTION = "com.fennelio.pikat1.AudioCache.action.";
    static final String BROADCAST = "com.fennelio.pikat1.AudioCache.broadcast.";

    /**
     * The Robolectric application, so the recorder and LocalBroadcastManager share one context
     * with the service.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder in arrival order and read by received; it is never cleared within a test.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    /**
     * Intents drained from the shadow application but not yet claimed by nextStarted, so draining
     * while looking for one type does not lose intents of another.
     */
    private final List<Intent> started = new ArrayList<>();
    ServiceController<AudioCacheService> serviceController;
    AudioCacheService service;

    /** Path to {content type, body} served by the test's own HTTP server on 127.0.0.1. */
    final Map<String, Object[]> served = new ConcurrentHashMap<>();
    /** When set, a served body longer than 8 KiB waits after its first 8 KiB until it is released. */
    volatile CountDownLatch hold;
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startAudioCacheService() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(BROADCAST + name);
        filter.addAction("com.fennelio.pikat1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);

        newService();

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] reply = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets a 404 with no body.
            byte[] body = reply != null ? (byte[]) reply[1] : new byte[0];
            if (reply != null)
                exchange.getResponseHeaders().add("Content-Type", (String) reply[0]);
            // In HttpServer a length of -1 means no body follows, while 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(reply != null ? 200 : 404, body.length > 0 ? body.length : -1);
            // Read once, so the latch that is tested is the same one that is awaited even if a
            // test replaces hold meanwhile.
            CountDownLatch latch = hold;
            try (OutputStream out = exchange.getResponseBody())
            {
                // Example: a 20000-byte body with hold set writes 8192 bytes, flushes, waits, then
                // writes the remaining 11808. Without hold, or with 8192 bytes or fewer,
                // everything is written at once and the second write has length zero.
                int first = latch != null && body.length > 8192 ? 8192 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (first < body.length)
                    latch.await();
                out.write(body, first, body.length - first);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the try block still closes the stream.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    void newService()
    {
        // Only create runs here; onStartCommand runs later through start.
        serviceController = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(serviceController);
        service = serviceController.get();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A deterministic pattern, so bodies can be compared byte for byte and different seeds give
     * different bodies; for example, bytes(3, 9) gives 9, 40, 71.
     */
    static byte[] bytes(int length, int seed)
    {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++)
            body[i] = (byte) (i * 31 + seed);
        return body;
    }

    @After
    public void stopServices()
    {
        for (ServiceController<? extends Service> controller : controllers)
            controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // Releases any response still paused on the latch so that its handler thread can finish.
        if (hold != null)
            hold.countDown();
        server.stop(0);
    }

    /** Delivers an intent to AudioCacheService as the system does for startService(). */
    void start(String action, Object... extras)
    {
        Intent intent = new Intent(ACTION + action);
        // Extras are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a value that is not a Boolean or Parcelable is cast to String, so other types throw
        // ClassCastException.
        for (int i = 0; i < extras.length; i += 2)
        {
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof Parcelable)
                intent.putExtra(EXTRA + extras[i], (Parcelable) extras[i + 1]);
            else
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        // Every command gets start id 1.
        serviceController.withIntent(intent).startCommand(0, 1);
        // Runs the work that the command posted to the main looper.
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void idleUntil(Callable<Boolean> condition) throws Exception
    {
        // Ten-second deadline; the sleep gives worker threads time between idles.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(5);
            idle();
        }
    }

    /** The recorded AudioCache broadcasts of that name, or those of a full action name. */
    List<Intent> received(String name)
    {
        // "DOWNLOADED" becomes the AudioCache broadcast action, while a name containing a dot,
        // such as the loader's FILE_NOT_FOUND action, is used as given.
        String action = name.contains(".") ? name : BROADCAST + name;
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    void awaitBroadcast(final String name) throws Exception
    {
        idleUntil(() -> !received(name).isEmpty());
    }

    /** Runs the next FileDownloader that the code started; the controller stops it. */
    ServiceController<FileDownloader> runDownloader()
    {
        Intent intent = nextStarted(FileDownloader.class);
        if (intent == null)
            fail("no FileDownloader was started");
        // Built with the queued intent so that startCommand delivers it to the downloader.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent);
        controllers.add(downloader);
        // Not destroyed here; stopServices destroys it with the others.
        return downloader.create().startCommand(0, 1);
    }

    /** The first service intent of that type that the code started and no test ran yet, or null. */
    Intent nextStarted(Class<? extends Service> type)
    {
        Intent intent;
        // Drains every queued intent into started before searching.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            started.add(intent);
        for (Intent each : started)
            if (each.getComponent().getClassName().equals(type.getName()))
            {
                // Removing during the loop is fine because the method returns at once.
                started.remove(each);
                return each;
            }
        return null;
    }

    /** Waits until the code has started the given IntentService, then runs that intent. */
    void runNext(Class<? extends IntentService> type) throws Exception
    {
        final Intent[] intent = new Intent[1];
        // The array lets the lambda hand the found intent back out.
        idleUntil(() -> (intent[0] = nextStarted(type)) != null);
        // handleIntent runs onHandleIntent synchronously, and idle then delivers whatever it
        // posted or broadcast.
        Robolectric.buildIntentService(type, intent[0]).create().handleIntent().destroy();
        idle();
    }

    /** Puts a downloaded item in the current map as a finished download leaves it. */
    void cache(String url, String path)
    {
        service.cacheMap.setPath(url, path);
        service.setItemFlag(url, true);
        service.setStatus(url, CacheItem.Status.DOWNLOADED);
    }
}
