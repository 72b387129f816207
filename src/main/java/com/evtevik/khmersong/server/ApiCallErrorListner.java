/*
 * Callback that lets the HTTP layer report a request that failed because the device has no
 * internet connection.
 */
package com.evtevik.khmersong.server;

public interface ApiCallErrorListner {
	
	public void onNoInternet();
}
