/*
 * Stand-in for Amazon GameCircle's AmazonGamesFeature (not served by any registry): the features a game
 * asks for when it initialises the client.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements,
    Leaderboards
}
