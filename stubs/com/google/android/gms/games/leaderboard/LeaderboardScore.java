/*
 * Stand-in for Google Play Games' LeaderboardScore (not served by any registry).
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * Holds only rank, raw score and holder, without the real score's display strings.
 */
public class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final Player scoreHolder;

    public LeaderboardScore(long rank, long rawScore, Player scoreHolder) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.scoreHolder = scoreHolder;
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }
}
