package com.evtevik.khmersong.server;

import java.util.List;

/**
 * Wrapper for the get_singer reply; like Response, Gson fills it by field name.
 */
public class ResponseGetSinger {

	int code;
	List<Singer> data;

	public int getCode() {
		return code;
	}

	public List<Singer> getData() {
		return data;
	}

	public class Singer{
		/**
		 * Named like the server's JSON keys, underscores included, since Gson matches fields by
		 * name.
		 */
		String singer_id;
		String singer_name;
		String image_profile;

		public String getSinger_id() {
			return singer_id;
		}

		public String getSinger_name() {
			return singer_name;
		}

		public String getImage_profile() {
			return image_profile;
		}
	}
}
