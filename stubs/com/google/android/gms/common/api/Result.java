/*
 * Stand-in for Google Play services' Result (not served by any registry): an answer with its status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
