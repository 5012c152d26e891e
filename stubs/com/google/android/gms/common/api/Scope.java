/*
 * Stand-in for Google Play services' Scope (not served by any registry): an OAuth scope the client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
