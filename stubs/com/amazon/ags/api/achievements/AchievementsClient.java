/*
 * Stand-in for Amazon GameCircle's AchievementsClient (not served by any registry): only the call the
 * game makes.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

public interface AchievementsClient {
    AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete);
}
