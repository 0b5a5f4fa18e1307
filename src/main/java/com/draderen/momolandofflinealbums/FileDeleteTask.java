package com.draderen.momolandofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths)
            allDeleted &= new File(path).delete();
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onFinished(allDeleted);
    }
}
