/*
 * Posts only market_game_id, with the access-token flag set, to the market game list URL and
 * parses the reply as GetMarketGameListResult.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.GetMarketGameListResult;

public class GetMarketGameListLoader extends PlatformLoader<GetMarketGameListResult> {
    public GetMarketGameListLoader(Context context, OnLoadListener<GetMarketGameListResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_GAME_MARKET_GAME_LIST, GetMarketGameListResult.class, true, onLoadListener);
    }
}
