/*
 * The state of a playlist manager's last load, expansion or save, kept in its preferences by name.
 */
package com.Torravel.LaguDidiKempotPopuler;

public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
