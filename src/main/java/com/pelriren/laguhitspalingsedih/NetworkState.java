/*
 * Answers whether the device has an active connection, and whether it is Wi-Fi, from
 * ConnectivityManager's active network.
 */
package com.pelriren.laguhitspalingsedih;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache: any connection, or a Wi-Fi connection
 */
public final class NetworkState
{
	/**
	 * Must be set before use: while it is null, activeNetwork returns null and both checks answer
	 * false.
	 */
	static Context context;

	private static NetworkInfo activeNetwork()
	{
		if (context == null) {
			return null;
		}
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isConnected()
	{
		final NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected()
	{
		final NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
