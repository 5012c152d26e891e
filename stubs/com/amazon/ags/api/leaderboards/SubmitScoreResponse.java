/*
 * Stand-in for Amazon GameCircle's SubmitScoreResponse (not served by any registry).
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
    public SubmitScoreResponse() {
        super(false);
    }
}
