/*
 * Part of the Amazon GameCircle stand-in (not served by any registry): what the game sent the service on
 * this device (achievements' progress, each leaderboard's best score), from which its loads answer. The
 * GameCircle service is not rebuilt.
 */
package com.amazon.ags.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameCircleRecord {
    /** The device's signed-in GameCircle player. */
    public static final String PLAYER_ID = "local-player";

    static final Map<String, Float> progress = new LinkedHashMap<String, Float>();
    static final Map<String, Long> bestScores = new LinkedHashMap<String, Long>();

    private GameCircleRecord() {
    }

    /** Progress only goes up, as the service keeps it. */
    public static synchronized void updateProgress(String achievementId, float percentComplete) {
        Float old = progress.get(achievementId);
        progress.put(achievementId, Math.min(100f, Math.max(old == null ? 0f : old, percentComplete)));
    }

    public static synchronized Map<String, Float> progress() {
        return new LinkedHashMap<String, Float>(progress);
    }

    /** A higher score replaces the kept best. */
    public static synchronized void submitScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || best < score)
            bestScores.put(leaderboardId, score);
    }

    public static synchronized Long bestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }
}
