/*
 * Stand-in for Amazon GameCircle's AGResponseHandle (not served by any registry): the pending answer of
 * a GameCircle call.
 */
package com.amazon.ags.api;

public interface AGResponseHandle<T> {
    void setCallback(AGResponseCallback<T> callback);
}
