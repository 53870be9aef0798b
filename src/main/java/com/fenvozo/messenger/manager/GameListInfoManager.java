/*
 * Loads the platform's game catalog over HTTP into two in-memory maps and answers lookups from
 * them. Until initGameList has succeeded the lookups return null. Later loads add to the maps
 * without clearing them, so entries the server no longer lists stay.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.WorkResultListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform's game list: market game id to game id, and game id to game name.
 */
public class GameListInfoManager {
    private static GameListInfoManager gameListInfoManager;
    /**
     * Keyed by market game id and also by game id, each mapping to the game id.
     */
    private final HashMap<String, String> mMarketIdToGameId = new HashMap<String, String>();
    private final HashMap<String, String> mGameIdToGameName = new HashMap<String, String>();

    public static synchronized GameListInfoManager getInstance() {
        if (gameListInfoManager == null) {
            gameListInfoManager = new GameListInfoManager();
        }
        return gameListInfoManager;
    }

    /**
     * GET GAME_LIST_URL; each entry of "game_list" is {game_id, game_name, market_game_id}. The
     * listener is called on the main thread.
     */
    public void initGameList(Context context, final WorkResultListener<Boolean> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Define.GAME_LIST_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray gameList = response.optJSONArray("game_list");
                // A missing return_code reads as -1; on failure the maps are left as they were and
                // the server's code and message go to onFail.
                if (response.optInt("return_code", -1) != 0 || gameList == null) {
                    listener.onFail(response.optInt("return_code", -1), response.optString("return_message"));
                    return;
                }
                // Same monitor as the synchronized lookups, so a reader waits until the whole list
                // is merged.
                synchronized (GameListInfoManager.this) {
                    for (int i = 0; i < gameList.length(); i++) {
                        JSONObject game = gameList.optJSONObject(i);
                        String gameId = game.optString("game_id");
                        // Example: {game_id "g1", market_game_id "m9"} adds "m9"→"g1" and
                        // "g1"→"g1".
                        mMarketIdToGameId.put(game.optString("market_game_id"), gameId);
                        // A game id given where a market id is expected maps to itself.
                        mMarketIdToGameId.put(gameId, gameId);
                        mGameIdToGameName.put(gameId, game.optString("game_name"));
                    }
                }
                listener.onResult(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage may be null; String.valueOf turns it into the text "null".
                listener.onFail(-1, String.valueOf(error.getMessage()));
            }
        });
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Null for an unknown id or before the list has loaded.
     */
    public synchronized String marketIdToGameId(String marketGameId) {
        return mMarketIdToGameId.get(marketGameId);
    }

    public synchronized String getGameIdToGameName(String gameId) {
        return mGameIdToGameName.get(gameId);
    }
}
