// Stand-in for Play Games achievements (com.google.android.gms.games.achievement.Achievements):
// keeps the unlocked achievement ids in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

public class Achievements {
    public final Set<String> unlocked = new LinkedHashSet<String>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }
}
