package com.ralnevel.android.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of worker threads running submitted jobs in order of submission.
 */
public class ThreadPool {

    private final ExecutorService executor;

    private ThreadPool(int size) {
        executor = Executors.newFixedThreadPool(size);
    }

    public static ThreadPool getNewIntance(int size) {
        return new ThreadPool(size);
    }

    /** Queues the job; jobs given after shutdown are dropped. */
    public void execute(Runnable runnable) {
        if (!executor.isShutdown()) {
            executor.execute(runnable);
        }
    }

    /** Lets the queued jobs finish and accepts no new ones. */
    public void shutdown() {
        executor.shutdown();
    }
}
