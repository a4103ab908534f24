/*
 * IntentService that persists an AudioCacheMap. onHandleIntent takes the FILENAME and AUDIO_CACHE
 * extras and writes, through AtomicFile, a count followed by each entry's url, saved flag, state
 * name, progress and path. It then broadcasts SAVED or ERROR in the default category with the file
 * name. Requests run one at a time on the worker thread, so two saves never interleave.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap it is given to a private file of the given name, one request at a time
 * on the IntentService worker thread, and answers SAVED or ERROR with the file name. The file is
 * replaced whole, so a failed save leaves the last good one in place.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME";
    private static final String ACTION_SAVED = "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Stays ERROR unless every step succeeds, including when either extra is missing.
        String action = ACTION_ERROR;

        if ((filename != null) && (cache != null)) {
            // startWrite keeps the old file as a backup. finishWrite commits the new contents, and
            // failWrite brings the previous file back.
            final AtomicFile file = new AtomicFile(this.getFileStreamPath(filename));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                // The format AudioCacheLoader reads: a count, then url, saved, state, progress
                // and path for each item
                final DataOutputStream out = new DataOutputStream(stream);
                // The count tells AudioCacheLoader how many entries to read.
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.saved);
                    // The state is stored by enum name, so renaming a CacheState constant makes
                    // older files fail to load.
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    out.writeUTF(item.path);
                }
                // Pushes the DataOutputStream's bytes into the file stream before finishWrite
                // syncs and closes it.
                out.flush();
                file.finishWrite(stream);
                action = ACTION_SAVED;
            }
            catch (IOException e) {
                // If startWrite itself threw, there is no stream to roll back.
                if (stream != null)
                    file.failWrite(stream);
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed, even when null, so the requester can match the reply to its file.
        result.putExtra(EXTRA_FILENAME, filename);
        this.sendBroadcast(result);
    }
}
