package com.fenvozo.stovesdkcore.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.models.LogoutModel;
import com.fenvozo.stovesdkcore.utils.StoveLogger;

/**
 * Keeps the session alive: every HEART_BEAT_TIME ms it refreshes the access token. A start with
 * EXTRA:service_running false (the game in the background) pauses the beat. When the platform
 * rejects the session, the session is dropped and the game gets a LogoutModel.
 */
public class HeartbeatService extends Service {
    private static final String TAG = "HeartbeatService";
    public static int HEART_BEAT_TIME = 30 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            StoveCore.refreshAccessToken(HeartbeatService.this, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                @Override
                public void onComplete(int return_code, String return_message, String access_token) {
                    StoveLogger.d(TAG, "beat : " + return_code + " " + return_message);
                    // A network failure (39001) only waits for the next beat.
                    if (return_code == 0 || return_code == 39001) {
                        handler.postDelayed(beat, HEART_BEAT_TIME);
                    } else {
                        Stove.logoutWithHeartBeat(HeartbeatService.this);
                        StoveNotifier.notifyLogout(new LogoutModel(TAG, return_code, return_message));
                    }
                }
            });
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(beat);
        if (intent == null || intent.getBooleanExtra("EXTRA:service_running", true))
            handler.postDelayed(beat, HEART_BEAT_TIME);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(beat);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
