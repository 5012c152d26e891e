/*
 * Stand-in for Amazon GameCircle's LeaderboardsClient (not served by any registry): scores are kept in
 * GameCircleRecord (the local player's best per leaderboard) and read back from it; the overlay is not
 * drawn.
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleRecord;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.StandInHandle;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardsClient {
    public AGResponseHandle<RequestResponse> showLeaderboardsOverlay() {
        return new StandInHandle<RequestResponse>(new RequestResponse(false));
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score) {
        GameCircleRecord.submitScore(leaderboardId, score);
        return new StandInHandle<SubmitScoreResponse>(new SubmitScoreResponse());
    }

    /** The scores ranked startRank.. (only the local player's is kept here). */
    public AGResponseHandle<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter, int startRank, int count) {
        List<Score> scores = new ArrayList<Score>();
        Long best = GameCircleRecord.bestScore(leaderboardId);
        if (best != null && startRank <= 1 && count > 0)
            scores.add(new Score(best, 1, new Player(GameCircleRecord.PLAYER_ID)));
        return new StandInHandle<GetScoresResponse>(new GetScoresResponse(scores));
    }

    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId, LeaderboardFilter filter) {
        Long best = GameCircleRecord.bestScore(leaderboardId);
        return new StandInHandle<GetPlayerScoreResponse>(best == null ? new GetPlayerScoreResponse(-1, -1) : new GetPlayerScoreResponse(best, 1));
    }
}
