/*
 * Stand-in for Amazon GameCircle's GetAchievementsResponse (not served by any registry).
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

import java.util.List;

public class GetAchievementsResponse extends RequestResponse {
    private final List<Achievement> achievements;

    public GetAchievementsResponse(List<Achievement> achievements) {
        super(false);
        this.achievements = achievements;
    }

    public List<Achievement> getAchievementsList() {
        return achievements;
    }
}
