/*
 * Posts only market_game_id, with the access-token flag set, to the push-get URL and parses the
 * reply as GetPushResult.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.GetPushResult;

public class GetPushLoader extends PlatformLoader<GetPushResult> {
    public GetPushLoader(Context context, OnLoadListener<GetPushResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_PUSH_GET, GetPushResult.class, true, onLoadListener);
    }
}
