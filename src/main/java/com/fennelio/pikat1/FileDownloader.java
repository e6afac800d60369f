/*
 * A started, unbound service that runs each start command on a new thread, so several downloads
 * proceed at once. running counts those threads, and the one that brings it to zero stops the
 * service. Cancellation is cooperative: onDestroy sets stopped, and the copy loop checks that flag
 * between reads. Every reply copies the request's extras, so each broadcast carries FROM_URI and
 * TO_PATH back to the client that started the download.
 */
package com.fennelio.pikat1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH, each request on a thread of its own, sending ACCEPT_HEADER as the
 * Accept header. It replies through LocalBroadcastManager as
 * com.fennelio.pikat1.FileDownloader.broadcast.X with the request's extras: DOWNLOADING when the
 * transfer starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) while it runs, DOWNLOADED when the file
 * is complete, ERROR (ERROR_MESSAGE) on an HTTP error status, an unacceptable Content-Type or an
 * I/O failure, and CANCELLED when the service is stopped during the transfer. A failed or
 * cancelled transfer leaves no file behind. The service stops itself when no download is left.
 */
public class FileDownloader extends Service
{
    /**
     * Milliseconds between PROGRESS broadcasts, so there is at most one every half second however
     * many reads occur.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Incremented on the main thread before the worker starts and decremented in finally, so a
     * download that fails or returns early still counts down.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Volatile so that worker threads see the flag that onDestroy sets on the main thread.
     */
    private volatile boolean stopped;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        running.incrementAndGet();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    download(intent);
                }
                finally
                {
                    // A stopSelf call with a startId has no effect when a newer start command has
                    // arrived since then, so a request that comes in late is not cut short.
                    if (running.decrementAndGet() == 0)
                        stopSelf(startId);
                }
            }
        }, "FileDownloader").start();

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redo the downloads.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound, and results arrive only
        // as broadcasts.
        return null;
    }

    private Intent reply(Intent request, String what)
    {
        Intent i = new Intent("com.fennelio.pikat1.FileDownloader.broadcast." + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    private void send(Intent reply)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void sendError(Intent request, String message)
    {
        send(reply(request, "ERROR").putExtra("com.fennelio.pikat1.extra.ERROR_MESSAGE", message));
    }

    private void download(Intent request)
    {
        String from = request.getStringExtra("com.fennelio.pikat1.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.fennelio.pikat1.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.fennelio.pikat1.extra.ACCEPT_HEADER");
            // Without ACCEPT_HEADER, the connection keeps its default Accept header.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error; for example 404 gives 404 / 100 = 4. No
            // output file has been opened yet, so there is nothing to delete.
            if (code / 100 != 2)
            {
                sendError(request, getString(R.string.download_http_error, code, from));
                return;
            }

            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.fennelio.pikat1.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" parameter is compared, trimmed and lower-cased,
            // so "text/html; charset=utf-8" is checked as "text/html". A missing Content-Type or a
            // missing list lets the download go on.
            if (type != null && unacceptable != null &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                sendError(request, getString(R.string.download_unacceptable_type, type, from));
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long loaded = 0;
            // Starting at 0 makes the first chunk always send PROGRESS, because the clock is
            // already past 0.
            long nextProgress = 0;
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected
            // request never announces a start.
            send(reply(request, "DOWNLOADING"));

            // The output file is created only here. try-with-resources closes both streams before
            // the file is deleted or reported complete.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                // stopped is checked before each read, so a cancel takes effect after at most one
                // more 8192-byte buffer, once any blocked read returns.
                while (!stopped && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    loaded += count;

                    long now = System.currentTimeMillis();
                    // Example: for reads at 0, 200 and 600 ms after the first, PROGRESS goes out
                    // for the first and third only, so the final byte count may never appear in a
                    // PROGRESS broadcast before DOWNLOADED.
                    if (now >= nextProgress)
                    {
                        nextProgress = now + PROGRESS_INTERVAL;
                        send(reply(request, "PROGRESS")
                                .putExtra("com.fennelio.pikat1.extra.PROGRESS_BYTES", loaded)
                                .putExtra("com.fennelio.pikat1.extra.TOTAL_BYTES", total));
                    }
                }
            }

            // A loop ended by stopped leaves a partial file, which is removed before CANCELLED is
            // sent.
            if (stopped)
            {
                file.delete();
                send(reply(request, "CANCELLED"));
            }
            else
                send(reply(request, "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Any I/O failure, including a malformed URL, since MalformedURLException is an
            // IOException, removes whatever was written. e.toString() carries the exception class
            // and its message.
            file.delete();
            sendError(request, e.toString());
        }
        finally
        {
            // disconnect runs on every path, including the early returns after an error status or
            // an unacceptable type.
            if (connection != null)
                connection.disconnect();
        }
    }
}
