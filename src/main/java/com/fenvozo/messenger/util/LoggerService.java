/*
 * Singleton funnel-event buffer: putLog appends JSON records under the object's lock, send
 * snapshots them into one request body and uploads it on a new thread, and clear discards
 * everything. A success response removes exactly the snapshotted records, so records added during
 * the upload stay queued for the next send, and after a failure the snapshot stays to be posted
 * again. The isSent flag links the two sides: send raises it, and the next putLog then draws a
 * fresh transaction id.
 */
package com.fenvozo.messenger.util;

import android.content.Context;
import android.os.Build;

import com.fenvozo.messenger.Define;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps funnel log records in memory and posts them in one body to SOCIAL_LOGGER_URL on send().
 * The records put between two sends share one transaction id.
 */
public class LoggerService {
    private static final String TAG = "LoggerService";
    /**
     * Created lazily by getInstance and given the application context, so no Activity is held by
     * the singleton.
     */
    private static LoggerService loggerService;
    private Context mContext;
    /**
     * Guarded by this object's monitor; putLog, send's snapshot, clear and the upload thread's
     * removal all lock it.
     */
    private final ArrayList<JSONObject> mLogs = new ArrayList<JSONObject>();
    /**
     * Null until the first record or getTranID call, and set back to null by clear.
     */
    private String mTranID;
    /**
     * True once send has taken a snapshot; cleared when putLog opens the next transaction.
     */
    private boolean isSent = false;

    public static synchronized LoggerService getInstance(Context context) {
        if (loggerService == null) {
            loggerService = new LoggerService();
            loggerService.mContext = context.getApplicationContext();
        }
        return loggerService;
    }

    public synchronized void putLog(String memberNo, String marketGameId, String funnelCode, String resultCode, boolean isFirst) {
        // The first record after a send starts a new transaction.
        if (mTranID == null || isSent) {
            // E.g. three puts share id A; after send, the next put draws id B, and any of the
            // three the server has not accepted go out in a later body labelled B.
            mTranID = UUID.randomUUID().toString();
            isSent = false;
        }
        JSONObject log = new JSONObject();
        // A JSONException is only printed, and the record is still added with whatever fields were
        // put before it.
        try {
            log.put("member_no", memberNo);
            log.put("market_game_id", marketGameId);
            log.put("funnel_code", funnelCode);
            log.put("result_code", resultCode);
            log.put("is_first", isFirst ? "Y" : "N");
            // Epoch milliseconds taken when the record is queued, not when it is sent.
            log.put("log_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLogs.add(log);
    }

    /**
     * Posts the records kept so far on a worker thread; those records are dropped once the server
     * has taken them.
     */
    public void send() {
        final ArrayList<JSONObject> logs;
        final JSONObject body = new JSONObject();
        synchronized (this) {
            if (mLogs.isEmpty()) {
                return;
            }
            // The copy is taken under the lock so the worker thread works on a fixed list while
            // putLog keeps appending to mLogs.
            logs = new ArrayList<JSONObject>(mLogs);
            isSent = true;
            try {
                // getTranID is synchronized as well, but the monitor is re-entrant, so calling it
                // inside this block does not block.
                body.put("tran_id", getTranID());
                body.put("analysis_ver", Define.ANALYSIS_VER);
                // Any failure here, such as a missing package entry, is caught and the body is
                // still sent with the fields put so far.
                body.put("game_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                body.put("device_model", Build.MODEL);
                body.put("os_version", Build.VERSION.RELEASE);
                // The array wraps the same record objects held in the snapshot, so the uploaded
                // records are the ones removed on success.
                body.put("logs", new JSONArray(logs));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(Define.SOCIAL_LOGGER_URL).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Only HTTP 200 counts as accepted; any other code or an exception keeps the
                    // records for a later send.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        synchronized (LoggerService.this) {
                            // Removes the snapshotted records only, leaving any queued while the
                            // upload ran.
                            mLogs.removeAll(logs);
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, "send failed : " + e);
                }
            }
        }).start();
    }

    public synchronized void clear() {
        mLogs.clear();
        // With the id gone, the next putLog or getTranID starts a new transaction.
        mTranID = null;
    }

    public synchronized String getTranID() {
        // Lazily creates an id so a caller gets one even before any record has been queued.
        if (mTranID == null) {
            mTranID = UUID.randomUUID().toString();
        }
        return mTranID;
    }
}
