package com.jalvaro.laguran;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs each event.
 */
final class Analytics {
	private Analytics() {
	}

	static void trackEvent(String category, String action, String label) {
		Log.i("Analytics", category + " / " + action + " / " + label);
	}
}
