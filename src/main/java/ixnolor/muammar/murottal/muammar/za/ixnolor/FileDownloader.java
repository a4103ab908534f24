/*
 * A started service that downloads files in request order on a single worker thread and reports
 * through broadcasts carrying the source url. onStartCommand counts pending requests on the main
 * thread and stops the service once the count falls to zero. A cancel only sets a volatile flag,
 * and only when its url matches the download in progress; the copy loop checks that flag between
 * reads. download writes to a .part file and renames it into place before sending DOWNLOADED. Any
 * IOException deletes the part file and sends ERROR.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a url to a file and reports each step as a broadcast: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. Requests (no action) run one at a time on a worker thread. The
 * CANCEL action is handled at once in onStartCommand, so it reaches the download that is running.
 */
public class FileDownloader extends Service
{
    /**
     * Senders and receivers must use these exact action and extra strings.
     */
    private static final String ACTION_CANCEL = "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE";

    /** PROGRESS is sent each time this many more bytes have arrived, and once at the end. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * A single thread, so requests run strictly one after another in the order they arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts the pending decrement back to the main thread, where onStartCommand also changes the
     * count, so the count needs no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Requests queued or running; touched on the main thread only. */
    private int pending;
    /**
     * Volatile because the worker writes currentUri and reads cancelled, while onStartCommand
     * reads currentUri and sets cancelled on the main thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // intent is used without a null check; with START_NOT_STICKY the system does not restart
        // the service with a null intent.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a url that is queued but not yet started is dropped. It does not match
            // currentUri, and download clears cancelled when it begins.
            if ((uri != null) && uri.equals(this.currentUri))
                this.cancelled = true;
            // stopSelf(startId) stops the service only if no newer start has arrived since this
            // cancel.
            if (this.pending == 0)
                this.stopSelf(startId);
        }
        else {
            // Incremented before queueing, so the count stays above zero for as long as the
            // request is queued or running.
            this.pending++;
            this.worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The last request to finish stops the service. If new requests came
                            // in meanwhile, the count stays above zero.
                            if (--pending == 0)
                                stopSelf();
                        }
                    });
                }
            });
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The file is written under a temporary name and renamed when complete, so a file at TO_PATH
     * is always whole. Without OVERWRITE an existing file counts as downloaded.
     */
    private void download(final Intent intent) {
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File file = new File(toPath);
        final File partFile = new File(toPath + ".part");
        // currentUri is set first, so any cancel from now on matches. cancelled is cleared, so an
        // earlier cancel does not stop this download.
        this.currentUri = uri;
        this.cancelled = false;

        final Intent downloading = this.createBroadcast(ACTION_DOWNLOADING, uri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        this.sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            // Example: with OVERWRITE false and a file already at toPath, the network is skipped
            // and DOWNLOADED is sent at once.
            if (intent.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists()) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // Allows 15 s to connect and 30 s per read; a timeout is an IOException and ends
                // in ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                final int code = connection.getResponseCode();
                // Any status other than 200 becomes an IOException carrying the code and the
                // server's message.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException(this.getString(R.string.download_http_error, code, connection.getResponseMessage()));
                // A page sent in place of audio, e.g. a login or error page, is refused
                final String type = connection.getContentType();
                // Parameters after ";" are dropped and the type is lowercased, e.g. "Text/HTML;
                // charset=UTF-8" gives "text/html" for the comparison. A missing header gives "".
                final String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if ((refused != null) && refused.contains(mimeType))
                    throw new IOException(this.getString(R.string.download_refused_type, mimeType));

                // getContentLength is -1 when the length is unknown or beyond int range; clamping
                // it to 0 lets receivers read 0 as "no total".
                final long total = Math.max(connection.getContentLength(), 0);
                long received = 0;
                long reported = 0;
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more buffer, or once a blocked read returns or times out.
                    while (!this.cancelled && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        received += count;
                        // Example: with full 8192-byte reads, PROGRESS goes out after the eighth
                        // buffer (65536 bytes), then at 131072, and so on. Shorter reads only
                        // delay it until the step is reached.
                        if (received - reported >= PROGRESS_STEP) {
                            this.broadcastProgress(uri, received, total);
                            reported = received;
                        }
                    }
                }
                finally {
                    // Both streams are closed before the part file is deleted or renamed below.
                    out.close();
                    in.close();
                }

                // A cancelled download leaves no file: the part file is deleted and CANCELLED is
                // sent instead of DOWNLOADED.
                if (this.cancelled) {
                    partFile.delete();
                    this.sendBroadcast(this.createBroadcast(ACTION_CANCELLED, uri));
                    return;
                }
                // The final PROGRESS always carries the full count, even when the last step was
                // not reached.
                this.broadcastProgress(uri, received, total);
                // renameTo reports failure by returning false rather than throwing, so the failure
                // is turned into an IOException here and the catch deletes the part file.
                if (!partFile.renameTo(file))
                    throw new IOException(this.getString(R.string.download_not_saved, toPath));
            }

            final Intent downloaded = this.createBroadcast(ACTION_DOWNLOADED, uri);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            // AUTOPLAY is only passed on to receivers; this service does nothing else with it.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            this.sendBroadcast(downloaded);
        }
        catch (IOException e) {
            // Every failure, a refused type or HTTP status included, removes the partial file.
            partFile.delete();
            final Intent error = this.createBroadcast(ACTION_ERROR, uri);
            // getMessage can be null; toString then gives at least the exception's class name.
            error.putExtra(EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
            this.sendBroadcast(error);
        }
        finally {
            if (connection != null)
                connection.disconnect();
            // Cleared after each request, so a cancel that arrives after the download has ended
            // matches nothing.
            this.currentUri = null;
        }
    }

    private Intent createBroadcast(final String action, final String uri) {
        final Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        return intent;
    }

    private void broadcastProgress(final String uri, final long received, final long total) {
        final Intent intent = this.createBroadcast(ACTION_PROGRESS, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, received);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        this.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Setting cancelled ends a running copy loop at its next check. shutdownNow drops queued
        // requests and interrupts the worker.
        this.cancelled = true;
        this.worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
