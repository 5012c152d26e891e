/*
 * Stand-in for Amazon GameCircle's RequestResponse (not served by any registry).
 */
package com.amazon.ags.api;

public class RequestResponse {
    private final boolean error;

    public RequestResponse(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
