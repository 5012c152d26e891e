/*
 * Stand-in for Amazon GameCircle's SubmitScoreResponse (not served by any registry).
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
    private final boolean improved;

    public SubmitScoreResponse(boolean improved) {
        super(false);
        this.improved = improved;
    }

    /** Whether the score beat the player's best. */
    public boolean getNewRank() {
        return improved;
    }
}
