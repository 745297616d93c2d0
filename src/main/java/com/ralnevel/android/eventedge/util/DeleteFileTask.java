package com.ralnevel.android.eventedge.util;

import java.io.File;

/**
 * Deletes a temporary file, either directly (delete) or as a job on a thread pool.
 */
public class DeleteFileTask implements Runnable {

    private final String path;

    public DeleteFileTask() {
        this(null);
    }

    public DeleteFileTask(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        delete(path);
    }

    /** Deletes the file when it exists; returns whether it is gone. */
    public boolean delete(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return !file.exists() || file.delete();
    }
}
