/*
 * Sticky Android service that holds the messenger's process-wide active state in a static field
 * and opens the chat connection through ConnectionManager on every start command; other code reads
 * or replaces that state through the static accessors, and binding yields no binder.
 */
package com.fenvozo.messenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.state.ActiveState;

// Keeps the chat connection: each start sets the state passed in "extra_active_status" and connects.
public class MessengerService extends Service {
    /**
     * Starts as Close until a start command or setActiveState replaces it; being static, it is
     * shared by every caller in the process.
     */
    private static ActiveState activeState = ActiveState.Close;

    public static ActiveState getActiveState() {
        return activeState;
    }

    public static void setActiveState(ActiveState state) {
        activeState = state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra yields Active (number 0), while an unknown number gives null from
            // ActiveState.get and leaves the current state unchanged.
            ActiveState state = ActiveState.get(intent.getIntExtra("extra_active_status", ActiveState.Active.getNumber()));
            if (state != null)
                activeState = state;
        }
        ConnectionManager.getInstance(this).connect();
        // START_STICKY has the system recreate the service after it is killed; the intent is then
        // null, so the state is kept and only connect runs.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
