/*
 * Stand-in for Amazon GameCircle's Achievement (not served by any registry): an achievement's progress.
 */
package com.amazon.ags.api.achievements;

public class Achievement {
    private final String id;
    private final float progress;

    public Achievement(String id, float progress) {
        this.id = id;
        this.progress = progress;
    }

    public String getId() {
        return id;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isUnlocked() {
        return progress >= 100f;
    }
}
