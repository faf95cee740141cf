// Stand-in for Google Play Games, whose records live on Google's servers: it keeps the player's
// records while the app runs.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {

    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    private Games() {
    }

    public static final class Achievements {
        public static final Set<String> unlocked = new HashSet<>();
        public static final Map<String, Integer> steps = new HashMap<>();

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }

        /**
         * No total caps the count here, unlike real incremental achievements.
         */
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Integer done = steps.get(id);
            steps.put(id, (done == null ? 0 : done) + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        // The best score of each leaderboard: its scores are times, and the lowest is the best
        public static final Map<String, Long> best = new HashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long old = best.get(leaderboardId);
            if (old == null || score < old) {
                best.put(leaderboardId, score);
            }
        }
    }
}
