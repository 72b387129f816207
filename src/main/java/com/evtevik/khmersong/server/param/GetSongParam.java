package com.evtevik.khmersong.server.param;

/**
 * The get_new_song request as an object; Gson writes the fields under the same names as the form
 * keys.
 */
public class GetSongParam {

	String Limit;
	String Option;
	String Offset;

	public GetSongParam(String limit, String option, String offset) {
		Limit = limit;
		Option = option;
		Offset = offset;
	}
}
