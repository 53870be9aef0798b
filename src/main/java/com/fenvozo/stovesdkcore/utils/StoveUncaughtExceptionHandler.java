/*
 * Builds an AnalysisUnCaughtEntity from the exception class, message, stack trace, thread name,
 * time and app version, and stores its Gson JSON. It then passes the same thread and throwable to
 * the earlier default handler, when there is one.
 */
package com.fenvozo.stovesdkcore.utils;

import android.content.Context;
import android.util.Log;

import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.AnalysisUnCaughtEntity;

/**
 * Saves a crash through StoveShare (sent on the next initialize), then hands it to the handler
 * that was the default before this one.
 */
public class StoveUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public StoveUncaughtExceptionHandler(Context context) {
        // Keeps the application context, since the handler lives as long as the process rather
        // than any activity.
        this.context = context.getApplicationContext();
        // Captures whichever handler is the default at construction, so build this before
        // installing it as the default; otherwise it would capture and call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AnalysisUnCaughtEntity entity = new AnalysisUnCaughtEntity();
        entity.setException(ex.getClass().getName());
        entity.setMessage(ex.getMessage());
        entity.setStack_trace(Log.getStackTraceString(ex));
        entity.setThread(thread.getName());
        entity.setOccurred_at(System.currentTimeMillis());
        entity.setGame_version(StoveUtils.getAppVersion(context));
        StoveShare.setUncaughtInfo(context, StoveGson.gson.toJson(entity));
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
    }
}
