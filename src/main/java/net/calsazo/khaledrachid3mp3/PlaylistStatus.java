/*
 * Lists the states a playlist manager can be in, grouped by step (loading, expanding, saving),
 * each with its outcomes.
 */
package net.calsazo.khaledrachid3mp3;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences by name
 * and send it with their error and not-loaded broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
