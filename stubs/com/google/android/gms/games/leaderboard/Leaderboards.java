/*
 * Stand-in for Google Play Games' Leaderboards API (not served by any registry): submitted scores are
 * kept in PlayGamesRecord (the player's best per leaderboard) and the score loads answer from it.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesRecord;

import java.util.ArrayList;
import java.util.List;

public class Leaderboards {
    public interface LoadScoresResult extends Result {
        List<LeaderboardScore> getScores();
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        PlayGamesRecord.checkConnected(client);
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms");
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        PlayGamesRecord.checkConnected(client);
        PlayGamesRecord.submitScore(leaderboardId, score);
    }

    /**
     * Span and collection are ignored in this stub, unlike the real API, which filters scores by
     * time span and by public or social collection.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
        return scores(client, leaderboardId, maxResults);
    }

    /**
     * Answers just as loadTopScores does here, not centred on the player.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
        return scores(client, leaderboardId, maxResults);
    }

    /** Only this device's player is known here, ranked first with the best score. */
    private static PendingResult<LoadScoresResult> scores(GoogleApiClient client, String leaderboardId, int maxResults) {
        PlayGamesRecord.checkConnected(client);
        final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        Long best = PlayGamesRecord.bestScore(leaderboardId);
        if (best != null && maxResults > 0)
            scores.add(new LeaderboardScore(1, best, PlayGamesRecord.player(client.getContext())));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public List<LeaderboardScore> getScores() {
                return scores;
            }
        });
    }
}
