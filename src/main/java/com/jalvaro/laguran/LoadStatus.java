/*
 * Steps grouped by phase: loading, expanding and saving, each with its outcomes.
 */
package com.jalvaro.laguran;

/**
 * Status of the playlist service's last step, stored by name in its shared preferences.
 */
public enum LoadStatus {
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
