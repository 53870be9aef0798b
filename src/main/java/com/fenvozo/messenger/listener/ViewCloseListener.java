/*
 * Callbacks for closing a view or going back from it.
 */
package com.fenvozo.messenger.listener;

import android.view.View;

public interface ViewCloseListener {
    void onClose(View view);

    void onBack(View view);
}
