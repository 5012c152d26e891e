/*
 * Stand-in for Amazon GameCircle's AmazonGamesClient (not served by any registry): gives the achievements
 * client. The GameCircle service is not rebuilt.
 */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;

public class AmazonGamesClient {
    private final AchievementsClient achievementsClient;

    protected AmazonGamesClient(AchievementsClient achievementsClient) {
        this.achievementsClient = achievementsClient;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }
}
