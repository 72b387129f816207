/*
 * Endpoint constants: the song, singer and search paths are relative to SERVER and are resolved
 * against it by the REST client, while the log URL and the IP lookup used by HttpInterceptor as a
 * connectivity probe are full URLs.
 */
package com.evtevik.khmersong.server;

public class ConstantURL {

	public static final String SERVER = "http://203.0.113.10/ws_music/";
	public static final String API_SONG = "service/song/";
	public static final String API_SINGER = "service/singer/";
	public static final String URL_GET_LOG = SERVER + API_SONG + "get_log";
	public static final String URL_GET_IP = "https://api.ipify.org/";
	public static final String URL_SEARCH_SONG = API_SONG + "search_song_android";
	public static final String URL_GET_SONG = API_SONG + "get_new_song";
	public static final String URL_GET_SINGER = API_SINGER + "get_singer";
	public static final String URL_GET_SEARCH_TEXT = API_SONG + "get_search_text";
}
