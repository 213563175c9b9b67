package com.tallarix.wardamusic;

/**
 * What Audio558958_PlaylistManager last did with the playlist. The names are stored in shared
 * preferences, so they must not be renamed.
 */
enum PlaylistStatus {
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
