package com.fenvozo.stovesdkcore.loader;

import android.os.AsyncTask;

/**
 * A platform request run by onTask on a worker thread. On the main thread the listener gets
 * onLoadFail when loadFail was called, else onLoadSuccess with the result, null included.
 */
public abstract class LoadTask<T> extends AsyncTask<Void, Void, T> {
    private OnLoadListener<T> listener;
    private boolean isFail;
    private int failCode;
    private String failMessage;

    public LoadTask(OnLoadListener<T> onLoadListener) {
        listener = onLoadListener;
    }

    public abstract T onTask();

    /**
     * Called from onTask; only records the failure.
     */
    protected void loadFail(int code, String message) {
        isFail = true;
        failCode = code;
        failMessage = message;
    }

    @Override
    protected T doInBackground(Void... params) {
        return onTask();
    }

    @Override
    protected void onPostExecute(T result) {
        LoadManager.remove(this);
        if (isFail)
            listener.onLoadFail(failCode, failMessage);
        else
            listener.onLoadSuccess(result);
    }

    @Override
    protected void onCancelled() {
        LoadManager.remove(this);
    }

    public interface OnLoadListener<T> {
        void onLoadSuccess(T result);

        void onLoadFail(int return_code, String return_message);
    }
}
