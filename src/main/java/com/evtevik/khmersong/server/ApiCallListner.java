/*
 * Callback contract for a song load: start, a general error, a no-internet error, and a finish
 * that carries mapped Song objects, raw server Song records, or no data.
 */
package com.evtevik.khmersong.server;

import com.evtevik.khmersong.db.Song;

import java.util.List;

public interface ApiCallListner {
	
	public void onLoadStart();

	public void onError(String message);
	
	public void onErrorNoIntenet();

	/**
	 * call when return list song object
	 * @param songs
	 */
	public void onLoadFinishWithData(List<Song> songs);

	public void onLoadFinishWithoutData();

	public void onLoadFinishWithRawData(List<Response.Song> songs);

	
}
