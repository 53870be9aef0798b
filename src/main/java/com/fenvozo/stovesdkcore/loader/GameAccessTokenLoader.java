/*
 * Posts only market_game_id, with the access-token flag set, to the game access-token URL and
 * parses the reply as GameAccessTokenResult.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.GameAccessTokenResult;

public class GameAccessTokenLoader extends PlatformLoader<GameAccessTokenResult> {
    public GameAccessTokenLoader(Context context, OnLoadListener<GameAccessTokenResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_AUTH_GAME_ACCESSTOKEN, GameAccessTokenResult.class, true, onLoadListener);
    }
}
