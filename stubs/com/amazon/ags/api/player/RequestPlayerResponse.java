/*
 * Stand-in for Amazon GameCircle's RequestPlayerResponse (not served by any registry).
 */
package com.amazon.ags.api.player;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse {
    private final Player player;

    public RequestPlayerResponse(Player player) {
        super(false);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
