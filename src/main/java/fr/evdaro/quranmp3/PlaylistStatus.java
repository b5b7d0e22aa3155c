package fr.evdaro.quranmp3;

/**
 * What the playlist manager is doing, or how its last load, expansion or save ended.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	/**
	 * LOADING, EXPANDING and SAVING each have their own outcome values.
	 */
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
