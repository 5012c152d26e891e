/*
 * Stand-in for Google Play Games' Achievement (not served by any registry): an achievement and the
 * player's state of it.
 */
package com.google.android.gms.games.achievement;

import android.net.Uri;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    /**
     * Only unlocked and revealed exist in this stub; the real class also has a hidden state.
     */
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final String name;
    private final String description;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String id, String name, String description, int type, int state, int currentSteps, int totalSteps) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /** The game's achievement art is not served here. */
    public Uri getRevealedImageUri() {
        return null;
    }
}
