package com.mivorio.dev920356.app1063314;

/**
 * Where a playlist manager is with its last request. The managers keep its name in their
 * preferences and send it in their broadcasts.
 */
public enum LoadStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, FRESH, STALE, NOT_FOUND, EXPANDED,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
