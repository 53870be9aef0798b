package com.fenvozo.stovesdkcore.loader;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Starts loaders from any thread (posted to the main looper) and keeps the running ones, so that
 * cancel() can stop them and drop their callbacks.
 */
public class LoadManager {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ArrayList<LoadTask<?>> tasks = new ArrayList<>();

    public static void startLoad(final LoadTask<?> task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!task.isCancelled())
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    public static void cancel() {
        synchronized (tasks) {
            for (LoadTask<?> task : tasks)
                task.cancel(true);
            tasks.clear();
        }
    }

    static void remove(LoadTask<?> task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }
}
