package com.fenvozo.stovesdk.api;

import com.fenvozo.stovesdkcore.core.StoveCore;

/**
 * The SDK as the game uses it: one StoveCore whose screen broadcasts open StoveActivity.
 */
public class StoveSdk extends StoveCore {
    private static StoveSdk instance;

    private StoveSdk() {
        super(new PalmpleReceiver());
    }

    public static synchronized StoveSdk getInstance() {
        if (instance == null)
            instance = new StoveSdk();
        return instance;
    }
}
