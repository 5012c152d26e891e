/*
 * Stand-in for Amazon GameCircle's AmazonGamesStatus (not served by any registry): why the service is not
 * ready.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    NOT_AUTHENTICATED,
    NOT_AUTHORIZED,
    CANNOT_INITIALIZE
}
