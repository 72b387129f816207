/*
 * Gson target for the search-text endpoint: a status code plus a list of Text entries, each
 * holding one keyword string.
 */
package com.evtevik.khmersong.server;

import java.util.List;

public class ResponseGetSearchText {
	
	int code;
	/**
	 * Null when the response lacks a data key.
	 */
	List<Text> data;
	
	
	public int getCode() {
		return code;
	}


	public void setCode(int code) {
		this.code = code;
	}


	public List<Text> getData() {
		return data;
	}


	public void setData(List<Text> data) {
		this.data = data;
	}


	public class Text{
		String keyword;

		public String getKeyword() {
			return keyword;
		}

		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}
	}
}
