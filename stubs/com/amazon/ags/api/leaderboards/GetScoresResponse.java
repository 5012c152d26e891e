/*
 * Stand-in for Amazon GameCircle's GetScoresResponse (not served by any registry).
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

import java.util.List;

public class GetScoresResponse extends RequestResponse {
    private final List<Score> scores;

    public GetScoresResponse(List<Score> scores) {
        super(false);
        this.scores = scores;
    }

    public List<Score> getScores() {
        return scores;
    }
}
