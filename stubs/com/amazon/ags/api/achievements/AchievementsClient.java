/*
 * Stand-in for Amazon GameCircle's AchievementsClient (not served by any registry): only the call the
 * game makes.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleRecord;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.StandInHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface AchievementsClient {
    AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete);

    /** The achievements the game has made progress on, as GameCircleRecord keeps them. */
    default AGResponseHandle<GetAchievementsResponse> getAchievements() {
        List<Achievement> list = new ArrayList<Achievement>();
        for (Map.Entry<String, Float> e : GameCircleRecord.progress().entrySet())
            list.add(new Achievement(e.getKey(), e.getValue()));
        return new StandInHandle<GetAchievementsResponse>(new GetAchievementsResponse(list));
    }

    /** The overlay is not drawn; the request answers without error. */
    default AGResponseHandle<RequestResponse> showAchievementsOverlay() {
        return new StandInHandle<RequestResponse>(new RequestResponse(false));
    }
}
