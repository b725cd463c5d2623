/*
 * Caches connectivity in one static flag shared by every instance and updated on each connectivity
 * broadcast.
 */
package com.jalvaro.laguran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE and keeps whether the active network is connected.
 * Until a change arrives it counts as connected.
 */
public class NetworkChecker extends BroadcastReceiver {
	/**
	 * Volatile, as it is written in onReceive and may be read on other threads.
	 */
	private static volatile boolean connected = true;

	public static boolean isConnected() {
		return connected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		// No connectivity service or no active network counts as disconnected.
		connected = network != null && network.isConnected();
	}
}
