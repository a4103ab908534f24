/*
 * IntentService that restores the audio cache from a private file. onHandleIntent reads the
 * FILENAME extra, parses the file with read on the worker thread, and broadcasts the outcome in
 * the default category. The file name is echoed back so that receivers can match replies to
 * requests. Reading goes through AtomicFile, the same wrapper that AudioCacheSaver writes with.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the private file that AudioCacheSaver wrote and answers LOADED with
 * the file name and the map, or ERROR with the file name. A file that does not exist yet loads as
 * an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME";
    private static final String ACTION_LOADED = "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_ERROR = "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;

        // Without a file name nothing is read, and ERROR goes out with a null FILENAME.
        if (filename != null) {
            try {
                cache = this.read(filename);
            }
            catch (FileNotFoundException e) {
                // A missing file means nothing was saved yet, not a failure. It becomes an empty
                // map and still reports LOADED.
                cache = new AudioCacheMap();
            }
            catch (IOException | IllegalArgumentException e) {
                // A damaged file or an unknown state: ERROR
            }
        }

        // Any other failure leaves cache null, so a partly read map is discarded instead of being
        // sent.
        final Intent result = new Intent((cache != null) ? ACTION_LOADED : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        if (cache != null)
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        this.sendBroadcast(result);
    }

    /**
     * The format AudioCacheSaver writes: a count, then url, saved, state, progress and path for
     * each item.
     */
    private AudioCacheMap read(final String filename) throws IOException {
        final AudioCacheMap cache = new AudioCacheMap();
        // AtomicFile.openRead falls back to the backup file left by an interrupted write, so a
        // crash during a save still loads the previous contents.
        final DataInputStream in = new DataInputStream(new AtomicFile(this.getFileStreamPath(filename)).openRead());
        try {
            // The count leads the file, and a count of zero or less reads no items. The field
            // order must match AudioCacheSaver exactly, or every later field is misread.
            for (int i = in.readInt(); i > 0; --i) {
                final String url = in.readUTF();
                final CacheItem item = new CacheItem();
                item.saved = in.readBoolean();
                // valueOf throws IllegalArgumentException for a state name the enum lacks, and
                // onHandleIntent reports that as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.path = in.readUTF();
                cache.items.put(url, item);
            }
        }
        finally {
            // The stream is closed even when a read throws, before the exception reaches
            // onHandleIntent.
            in.close();
        }
        return cache;
    }
}
