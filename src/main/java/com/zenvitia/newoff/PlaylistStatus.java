/*
 * Enumerates job states: loading with fresh, stale, not-found, error or cancelled results, then
 * expanding and saving stages.
 */
package com.zenvitia.newoff;

/**
 * Where Audio435513_PlaylistManager stands with its current job.
 */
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
