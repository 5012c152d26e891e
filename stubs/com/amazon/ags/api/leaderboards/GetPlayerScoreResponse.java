/*
 * Stand-in for Amazon GameCircle's GetPlayerScoreResponse (not served by any registry): the local
 * player's best score and rank (-1 with no score).
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
    private final long score;
    private final int rank;

    public GetPlayerScoreResponse(long score, int rank) {
        super(false);
        this.score = score;
        this.rank = rank;
    }

    public long getScoreValue() {
        return score;
    }

    public int getRank() {
        return rank;
    }
}
