/*
 * Stand-in for Amazon GameCircle's UpdateProgressResponse (not served by any registry).
 */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
    private final boolean error;

    public UpdateProgressResponse(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
