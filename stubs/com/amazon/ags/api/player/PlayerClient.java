/*
 * Stand-in for Amazon GameCircle's PlayerClient (not served by any registry): the device's signed-in
 * player.
 */
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleRecord;
import com.amazon.ags.api.StandInHandle;

public class PlayerClient {
    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer() {
        return new StandInHandle<RequestPlayerResponse>(new RequestPlayerResponse(new Player(GameCircleRecord.PLAYER_ID)));
    }
}
