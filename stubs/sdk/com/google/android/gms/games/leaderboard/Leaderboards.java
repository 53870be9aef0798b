// Stand-in for Play Games leaderboards (com.google.android.gms.games.leaderboard.Leaderboards):
// keeps each leaderboard's best submitted score in memory.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    public final Map<String, Long> scores = new HashMap<String, Long>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        // A higher score always wins here, though Play Games leaderboards may rank lower scores
        // first.
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
