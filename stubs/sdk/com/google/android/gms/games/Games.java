// Stand-in for Play Games' entry point (com.google.android.gms.games.Games).
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Api<?> API = new Api<Object>();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    /**
     * These are in-memory objects here; Play Games exposes service-backed interfaces.
     */
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
}
