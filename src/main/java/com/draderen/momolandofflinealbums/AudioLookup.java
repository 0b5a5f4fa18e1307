package com.draderen.momolandofflinealbums;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags on a worker thread.
 */
final class AudioLookup {
    interface ItemCallback {
        void onResult(AudioResult result);

        /** Code -3: the file is missing; -1: it can't be read; -2: the lookup was cancelled. */
        void onError(String message, int code);
    }

    /**
     * A null path (a track not downloaded) gives a result without tags. A failed lookup reports
     * its error, then a null result; a cancelled one reports only that.
     */
    static void lookup(final String path, final Cancellation cancellation, final ItemCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExpandResult tags = null;
                String error = null;
                int code = 0;
                if (path != null && !new File(path).exists()) {
                    error = path;
                    code = -3;
                } else if (path != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        tags = new ExpandResult(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    } catch (RuntimeException e) {
                        error = e.getMessage();
                        code = -1;
                    } finally {
                        try {
                            retriever.release();
                        } catch (IOException ignored) {
                        }
                    }
                }
                if (cancellation.isCancelled())
                    callback.onError(null, -2);
                else if (code != 0) {
                    callback.onError(error, code);
                    callback.onResult(null);
                } else
                    callback.onResult(new AudioResult(tags));
            }
        }).start();
    }
}
