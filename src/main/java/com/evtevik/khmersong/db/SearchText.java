package com.evtevik.khmersong.db;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

/**
 * Row type for the "search_text" table: one suggested search keyword from the server.
 */
@Table(name = "search_text")
public class SearchText {

	@Column(name="id")
	Long id;

	/**
	 * The keyword itself; the only field read back, through getText.
	 */
	@Column(name="text")
	String text;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
