/*
 * Simpler load callback in which completion is reported as a single boolean telling whether any
 * data came back.
 */
package com.evtevik.khmersong.server;

public interface ApiCallListnerV1 {
	
	public void onLoadStart();

	public void onError(String message);
	
	public void onErrorNoIntenet();

	public void onLoadFinish(boolean isLoadFinishWithData);
	
}
