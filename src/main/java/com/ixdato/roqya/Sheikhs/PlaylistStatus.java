/*
 * Status values a PlaylistManager moves through while loading, expanding and saving a playlist,
 * with error outcomes and cancelled outcomes.
 */
package com.ixdato.roqya.Sheikhs;

/** Where a PlaylistManager's current job stands; stored by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
