/*
 * Stand-in for Amazon GameCircle's Player (not served by any registry).
 */
package com.amazon.ags.api.player;

public class Player {
    private final String playerId;

    public Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
